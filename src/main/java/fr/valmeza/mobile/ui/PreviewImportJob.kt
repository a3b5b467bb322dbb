/*
 * Sends the import JSON to the server for analysis and reports through done exactly one of the
 * two: the preview, or an error message.
 */
package fr.valmeza.mobile.ui

import androidx.compose.runtime.MutableState

import fr.valmeza.mobile.data.HttpValmeZaApi
import fr.valmeza.mobile.domain.ImportPreview
import fr.valmeza.mobile.domain.ServerProfile

internal class PreviewImportJob(
    private val api: HttpValmeZaApi,
    private val json: String,
    private val server: MutableState<ServerProfile?>,
    private val token: MutableState<String?>,
    private val done: (ImportPreview?, String?) -> Unit,
) {
    suspend fun run() {
        runCatching {
            // Server and token are read when run executes, not when the job is built. A null one
            // throws and reaches done as the error.
            api.previewImport(requireNotNull(server.value).baseUrl, requireNotNull(token.value), json)
        }.onSuccess { done(it, null) }.onFailure { done(null, it.message ?: "Analyse impossible") }
    }
}
