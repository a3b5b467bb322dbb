/*
 * Sends an archive to the current server to stage a restore, then passes stageRestore's result to
 * done on success or an error message on failure.
 */
package fr.valmeza.mobile.ui

import androidx.compose.runtime.MutableState

import fr.valmeza.mobile.data.HttpValmeZaApi
import fr.valmeza.mobile.domain.ServerProfile

internal suspend fun restoreBackupAction(
    api: HttpValmeZaApi,
    archive: ByteArray,
    server: MutableState<ServerProfile?>,
    token: MutableState<String?>,
    done: (String?) -> Unit,
) {
    // A missing server or token fails here with requireNotNull's message, not the fallback text.
    runCatching {
        val profile = requireNotNull(server.value)
        api.stageRestore(
            profile.baseUrl,
            requireNotNull(token.value),
            archive,
        )
    }.onSuccess { done(it) }.onFailure { done(it.message ?: "Restauration impossible") }
}
