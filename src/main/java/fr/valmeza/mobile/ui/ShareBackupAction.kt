/*
 * Shares a complete backup of the current server from a UI action, then reports the outcome
 * through done: null on success, otherwise an error message.
 */
package fr.valmeza.mobile.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import fr.valmeza.mobile.data.HttpValmeZaApi
import fr.valmeza.mobile.domain.ServerProfile

internal suspend fun shareBackupAction(
    uiContext: Context,
    api: HttpValmeZaApi,
    server: MutableState<ServerProfile?>,
    token: MutableState<String?>,
    done: (String?) -> Unit,
) {
    // A missing server or token makes requireNotNull throw with its own message; runCatching
    // routes that to done, so the French fallback is used only for exceptions without a message.
    runCatching {
        val profile = requireNotNull(server.value)
        val sessionToken = requireNotNull(token.value)
        shareCompleteBackup(
            context = uiContext,
            profile = profile,
            token = sessionToken,
            api = api,
        )
    }.onSuccess { done(null) }.onFailure { done(it.message ?: "Sauvegarde impossible") }
}
