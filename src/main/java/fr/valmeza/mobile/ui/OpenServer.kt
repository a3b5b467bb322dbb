/*
 * Opens a saved server: selects it, then goes to the screen asked for with its stored session when
 * the server still accepts it, or to LOGIN.
 */
package fr.valmeza.mobile.ui

import androidx.compose.runtime.MutableState
import fr.valmeza.mobile.data.HttpValmeZaApi
import fr.valmeza.mobile.data.SecureSessionStore
import fr.valmeza.mobile.data.ServerProfileStore
import fr.valmeza.mobile.domain.CurrentUser
import fr.valmeza.mobile.domain.ServerProfile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Switches the app to a saved server in a coroutine on scope. The profile is marked selected and
 * made current before its session is checked, so it stays current even when sign-in is needed. The
 * stored token is looked up by instanceId and checked with api.me; any failure of that call counts
 * as no session. A working session sets token and user and goes to afterLoginScreen. Otherwise
 * both are cleared and LOGIN opens. Both moves push the current screen onto the history.
 */
internal fun openServer(
    scope: CoroutineScope,
    profiles: ServerProfileStore,
    sessions: SecureSessionStore,
    server: MutableState<ServerProfile?>,
    afterLoginScreen: MutableState<Screen>,
    api: HttpValmeZaApi,
    token: MutableState<String?>,
    currentUser: MutableState<CurrentUser?>,
    screen: MutableState<Screen>,
    navigationHistory: MutableState<List<Screen>>,
    profile: ServerProfile,
) {
    scope.launch {
        profiles.select(profile.localId)
        server.value = profile
        val stored = sessions.token(profile.instanceId)
        val user = stored?.let { runCatching { api.me(profile.baseUrl, it) }.getOrNull() }
        if (stored != null && user != null) {
            token.value = stored
            currentUser.value = user
            navigateTo(screen, navigationHistory, afterLoginScreen.value)
        } else {
            token.value = null
            currentUser.value = null
            navigateTo(screen, navigationHistory, Screen.LOGIN)
        }
    }
}
