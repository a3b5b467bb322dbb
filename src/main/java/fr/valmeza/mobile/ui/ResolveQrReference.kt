/*
 * Wraps the app-level QR resolution as a function object. The constructor captures the coroutine
 * scope, the stores, the API client and every UI state that resolution touches. invoke forwards
 * all of them unchanged, together with the scanned text, to resolveQr.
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

// Binds the app state to resolveQr so it can be passed around as a (String) -> Unit callback.
internal class ResolveQrReference(
    private val scope: CoroutineScope,
    private val globalError: MutableState<String?>,
    private val profiles: ServerProfileStore,
    private val sessions: SecureSessionStore,
    private val servers: State<List<ServerProfile>>,
    private val screen: MutableState<Screen>,
    private val server: MutableState<ServerProfile?>,
    private val pendingQr: MutableState<String?>,
    private val api: HttpValmeZaApi,
    private val token: MutableState<String?>,
    private val currentUser: MutableState<CurrentUser?>,
    private val scanned: MutableState<ScannedContainer?>,
) : (String) -> Unit {
    /**
     * The same state holder objects are passed on every call. Any value the resolver assigns to
     * them is therefore seen by the rest of the UI that holds those objects.
     */
    override fun invoke(qr: String) {
        resolveQr(
            scope, globalError, profiles, sessions, servers, screen, server, pendingQr, api, token, currentUser,
            scanned, qr)
    }
}
