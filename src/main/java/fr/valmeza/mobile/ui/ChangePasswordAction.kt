/*
 * Changes the account password on the current server and, on success, signs the user out locally
 * before calling done(null). Any failure from the API call passes its message, or a fallback, to
 * done.
 */
package fr.valmeza.mobile.ui

import androidx.compose.runtime.MutableState

import fr.valmeza.mobile.data.HttpValmeZaApi
import fr.valmeza.mobile.data.SecureSessionStore
import fr.valmeza.mobile.domain.CurrentUser
import fr.valmeza.mobile.domain.ServerProfile

internal suspend fun changePasswordAction(
    server: MutableState<ServerProfile?>,
    token: MutableState<String?>,
    api: HttpValmeZaApi,
    current: String,
    new: String,
    sessions: SecureSessionStore,
    done: (String?) -> Unit,
    currentUser: MutableState<CurrentUser?>,
    navigationHistory: MutableState<List<Screen>>,
    screen: MutableState<Screen>,
) {
    // These checks run outside runCatching, so a missing server or token throws to the caller and
    // done is never called.
    val profile = requireNotNull(server.value)
    val sessionToken = requireNotNull(token.value)

    runCatching {
        api.changePassword(profile.baseUrl, sessionToken, current, new)
    }.onSuccess {
            // The password change ends the session: drop it and go back to login.
            sessions.remove(profile.instanceId)
            // The session store entry is removed first, then token and user state are cleared, so
            // no screen keeps a stale session.
            token.value = null
            currentUser.value = null
            navigationHistory.resetTo(screen, Screen.LOGIN)
            done(null)
        }.onFailure { done(it.message ?: "Modification impossible") }
}
