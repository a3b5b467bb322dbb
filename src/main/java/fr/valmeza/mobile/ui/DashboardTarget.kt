/*
 * Names the three dashboard targets, whose ordinals follow declaration order.
 */
package fr.valmeza.mobile.ui

enum class DashboardTarget {
    CONTAINERS,
    EMPTY_CONTAINERS,
    WITHOUT_PHOTO,
}
