/*
 * The screen history: navigateTo pushes the current screen, resetTo forgets the history, and
 * replaceWith swaps the current screen without touching the history. goBack pops one screen.
 */
package fr.valmeza.mobile.ui

import androidx.compose.runtime.MutableState

internal fun navigateTo(screen: MutableState<Screen>, history: MutableState<List<Screen>>, target: Screen) {
    if (screen.value == target) return
    history.value = history.value + screen.value
    screen.value = target
}

internal fun MutableState<List<Screen>>.resetTo(screen: MutableState<Screen>, target: Screen) {
    value = emptyList()
    screen.value = target
}

internal fun replaceWith(screen: MutableState<Screen>, target: Screen) {
    screen.value = target
}

internal fun goBack(screen: MutableState<Screen>, history: MutableState<List<Screen>>): Boolean {
    val previous = history.value.lastOrNull() ?: return false
    history.value = history.value.dropLast(1)
    screen.value = previous
    return true
}
