/*
 * Lists eleven screens, visible only inside this file, with ordinals following declaration order
 * from LANDING.
 */
package fr.valmeza.mobile.ui

private enum class Screen { LANDING, SERVERS, LOGIN, HOME, DASHBOARD, SCANNER, SCANNED, MENU, USERS, CONTAINER_TYPES, LABELS }
