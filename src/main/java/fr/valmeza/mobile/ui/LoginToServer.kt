/*
 * Logs in to the current server, fetches the user and instance info, saves the completed profile
 * and its session token, and updates the UI state. A QR code that was waiting from before login is
 * resolved next; otherwise the saved post-login screen replaces the current one.
 */
package fr.valmeza.mobile.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import fr.valmeza.mobile.data.HttpValmeZaApi
import fr.valmeza.mobile.data.SecureSessionStore
import fr.valmeza.mobile.data.ServerProfileStore
import fr.valmeza.mobile.domain.CurrentUser
import fr.valmeza.mobile.domain.ScannedContainer
import fr.valmeza.mobile.domain.ServerProfile

import kotlinx.coroutines.CoroutineScope

internal suspend fun loginToServer(
  scope: CoroutineScope,
  serverState: MutableState<ServerProfile?>,
  api: HttpValmeZaApi,
  username: String,
  password: String,
  profiles: ServerProfileStore,
  sessions: SecureSessionStore,
  done: (String?) -> Unit,
  tokenState: MutableState<String?>,
  currentUserState: MutableState<CurrentUser?>,
  pendingQrState: MutableState<String?>,
  globalErrorState: MutableState<String?>,
  serversState: State<List<ServerProfile>>,
  screenState: MutableState<Screen>,
  scannedState: MutableState<ScannedContainer?>,
  afterLoginScreenState: MutableState<Screen>,
) {
  // A server must already be selected. A null server throws here, outside runCatching, so done is
  // never called.
  val target = requireNotNull(serverState.value)
  val result = runCatching {
    val token = api.login(target.baseUrl, username, password)
    // The login token is needed by me, so these calls run in order. Any failure stops the rest and
    // skips all saving.
    Triple(token, api.me(target.baseUrl, token), api.instance(target.baseUrl))
  }
  result.onSuccess { (token, user, info) ->
    val profile = profiles.create(target.baseUrl, info, target.localId)
    profiles.save(profile)
    sessions.save(profile.instanceId, token)
    serverState.value = profile
    tokenState.value = token
    currentUserState.value = user
    done(null)
    val qr = pendingQrState.value
    if (qr != null) {
      resolveQr(scope, globalErrorState, profiles, sessions, serversState, screenState, serverState, pendingQrState, api, tokenState, currentUserState, scannedState, qr)
    } else replaceWith(screenState, afterLoginScreenState.value)
  }
  // Failures reach done with their message, or a fixed fallback text when the message is null.
  result.exceptionOrNull()?.let { error -> done(error.message ?: "Connexion impossible") }
}
