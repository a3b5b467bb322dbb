/*
 * Resolves a scanned or linked valmeza:// text: finds the saved server of its instance and opens
 * the container (SCANNED) with that server's session. Without a usable session the text waits in
 * pendingQr and LOGIN opens; LoginToServer resolves it again once signed in.
 */
package fr.valmeza.mobile.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import fr.valmeza.mobile.data.ApiException
import fr.valmeza.mobile.data.HttpValmeZaApi
import fr.valmeza.mobile.data.SecureSessionStore
import fr.valmeza.mobile.data.ServerProfileStore
import fr.valmeza.mobile.domain.CurrentUser
import fr.valmeza.mobile.domain.QrParseResult
import fr.valmeza.mobile.domain.ScannedContainer
import fr.valmeza.mobile.domain.ServerProfile
import fr.valmeza.mobile.domain.ValmeZaQr
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Resolves a QR text in a coroutine on scope. pendingQr is cleared first, so a text is only kept
 * again if it fails for lack of a session. An invalid parse or an unknown instanceId goes to
 * globalError. The token in memory is reused only when the label's server is already open, matched
 * by localId; otherwise the stored session is used. The server is switched before the call. A
 * missing session makes requireNotNull throw, which is handled like a 401: the token is cleared,
 * the text kept, and LOGIN opens. Other failures show a message. Success opens SCANNED without
 * adding to the history.
 */
internal fun resolveQr(
    scope: CoroutineScope,
    globalError: MutableState<String?>,
    profiles: ServerProfileStore,
    sessions: SecureSessionStore,
    servers: State<List<ServerProfile>>,
    screen: MutableState<Screen>,
    server: MutableState<ServerProfile?>,
    pendingQr: MutableState<String?>,
    api: HttpValmeZaApi,
    token: MutableState<String?>,
    currentUser: MutableState<CurrentUser?>,
    scanned: MutableState<ScannedContainer?>,
    qr: String,
) {
    scope.launch {
        pendingQr.value = null
        val parsed = ValmeZaQr.parse(qr)
        if (parsed is QrParseResult.Invalid) {
            globalError.value = parsed.reason
            return@launch
        }
        val label = (parsed as QrParseResult.Valid).value
        val profile = servers.value.firstOrNull { it.instanceId == label.instanceId }
        if (profile == null) {
            globalError.value = "Aucun serveur enregistré ne correspond à cette étiquette."
            return@launch
        }
        val sameServer = server.value?.localId == profile.localId
        val session = token.value.takeIf { sameServer } ?: sessions.token(profile.instanceId)
        server.value = profile
        profiles.select(profile.localId)
        val result = runCatching {
            val container = api.containerByQr(profile.baseUrl, requireNotNull(session), label.instanceId, label.qrToken)
            val user = if (sameServer && currentUser.value != null) currentUser.value else api.me(profile.baseUrl, session)
            container to user
        }
        result.onSuccess { (container, user) ->
            token.value = session
            currentUser.value = user
            scanned.value = container
            replaceWith(screen, Screen.SCANNED)
        }.onFailure { error ->
            if (session == null || (error as? ApiException)?.status == 401) {
                token.value = null
                pendingQr.value = qr
                replaceWith(screen, Screen.LOGIN)
            } else {
                globalError.value = error.message ?: "Étiquette introuvable."
            }
        }
    }
}
