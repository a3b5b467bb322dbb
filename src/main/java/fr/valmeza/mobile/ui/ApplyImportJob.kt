/*
 * Applies the import JSON on the server under the given policy and hands done either the
 * ImportResult with a null message, or a null result with the error text.
 */
package fr.valmeza.mobile.ui

import androidx.compose.runtime.MutableState

import fr.valmeza.mobile.data.HttpValmeZaApi
import fr.valmeza.mobile.domain.ImportResult
import fr.valmeza.mobile.domain.ServerProfile

internal class ApplyImportJob(
    private val api: HttpValmeZaApi,
    private val json: String,
    private val policy: String,
    private val server: MutableState<ServerProfile?>,
    private val token: MutableState<String?>,
    private val done: (ImportResult?, String?) -> Unit,
) {
    suspend fun run() {
        runCatching {
            // Server and token are read at run time. A null one throws and is reported through
            // done like any server failure.
            api.applyImport(requireNotNull(server.value).baseUrl, requireNotNull(token.value), json, policy)
        }.onSuccess { done(it, null) }.onFailure { done(null, it.message ?: "Import impossible") }
    }
}
