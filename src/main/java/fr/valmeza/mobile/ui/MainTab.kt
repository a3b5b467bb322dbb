/*
 * Lists the three main tabs, each carrying the display label given to its constructor.
 */
package fr.valmeza.mobile.ui

enum class MainTab(val label: String) {
    SEARCH("Recherche"),
    CONTAINERS("Contenants"),
    LOCATIONS("Localisations"),
}
