/*
 * Screens that later work fills.
 */
package fr.valmeza.mobile.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable internal fun MenuScreen(app: AppState) = ScreenFrame(app, "Menu") { }
@Composable internal fun UsersScreen(app: AppState) = ScreenFrame(app, "Utilisateurs") { }
@Composable internal fun ContainerTypesScreen(app: AppState) = ScreenFrame(app, "Types de contenants") { }
@Composable internal fun LabelsScreen(app: AppState) = ScreenFrame(app, "Étiquettes") { }
