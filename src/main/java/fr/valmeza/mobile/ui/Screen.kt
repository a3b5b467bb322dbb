/*
 * Lists the eleven screens of the app, with ordinals following declaration order
 * from LANDING.
 */
package fr.valmeza.mobile.ui

internal enum class Screen { LANDING, SERVERS, LOGIN, HOME, DASHBOARD, SCANNER, SCANNED, MENU, USERS, CONTAINER_TYPES, LABELS }
