/*
 * Exports and shares the inventory in the given format, then calls done exactly once: with null on
 * success, or with the error message, using a fallback text when the error has none.
 */
package fr.valmeza.mobile.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import fr.valmeza.mobile.data.HttpValmeZaApi
import fr.valmeza.mobile.domain.ServerProfile

internal class ShareInventoryExportJob(
    private val uiContext: Context,
    private val format: String,
    private val api: HttpValmeZaApi,
    private val server: MutableState<ServerProfile?>,
    private val token: MutableState<String?>,
    private val done: (String?) -> Unit,
) {
    suspend fun run() {
        runCatching {
            // A missing server or token throws here and reaches done as an error, like any export
            // failure.
            shareInventoryExport(uiContext, requireNotNull(server.value), requireNotNull(token.value), format, api)
        }.onSuccess { done(null) }.onFailure { done(it.message ?: "Export impossible") }
    }
}
