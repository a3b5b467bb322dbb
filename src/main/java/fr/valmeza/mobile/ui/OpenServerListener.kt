/*
 * Builds the click handler for a server list entry: each chosen profile is forwarded, with the
 * captured scope, stores and UI state holders, to openServer.
 */
package fr.valmeza.mobile.ui

import androidx.compose.runtime.MutableState

import fr.valmeza.mobile.data.HttpValmeZaApi
import fr.valmeza.mobile.data.SecureSessionStore
import fr.valmeza.mobile.data.ServerProfileStore
import fr.valmeza.mobile.domain.CurrentUser
import fr.valmeza.mobile.domain.ServerProfile

import kotlinx.coroutines.CoroutineScope

/**
 * The lambda captures the same MutableState objects once, so every profile opened through it
 * reaches openServer with the same server, token, user, screen and history holders.
 */
internal fun openServerListener(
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
): (ServerProfile) -> Unit = { profile ->
    openServer(
        scope = scope,
        profiles = profiles,
        sessions = sessions,
        server = server,
        afterLoginScreen = afterLoginScreen,
        api = api,
        token = token,
        currentUser = currentUser,
        screen = screen,
        navigationHistory = navigationHistory,
        profile = profile,
    )
}
