/*
 * Downloads a file from the server, writes it to the cache and offers it to other apps through
 * the FileProvider of R.xml.file_paths.
 */
package fr.valmeza.mobile.ui

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import fr.valmeza.mobile.data.HttpValmeZaApi
import fr.valmeza.mobile.domain.ServerProfile
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The whole backup is downloaded into memory before being written and shared as a zip.
 */
internal suspend fun shareCompleteBackup(context: Context, profile: ServerProfile, token: String, api: HttpValmeZaApi) =
    shareFile(context, api.downloadBackup(profile.baseUrl, token), "valmeza-sauvegarde.zip", "application/zip")

/**
 * The format becomes the file extension. Any format other than "csv" is labelled application/json.
 */
internal suspend fun shareInventoryExport(context: Context, profile: ServerProfile, token: String, format: String, api: HttpValmeZaApi) =
    shareFile(
        context,
        api.exportInventory(profile.baseUrl, token, format),
        "valmeza-export.$format",
        if (format == "csv") "text/csv" else "application/json",
    )

internal suspend fun shareFile(context: Context, bytes: ByteArray, fileName: String, mimeType: String) {
    val file = withContext(Dispatchers.IO) {
        // The file goes under cacheDir/shared, and a file of the same name is overwritten.
        File(context.cacheDir, "shared").apply { mkdirs() }.resolve(fileName).apply { writeBytes(bytes) }
    }
    // The authority must match a FileProvider declared for the package, and the directory must be
    // covered by its paths. Otherwise getUriForFile throws IllegalArgumentException.
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
    val send = Intent(Intent.ACTION_SEND)
        .setType(mimeType)
        .putExtra(Intent.EXTRA_STREAM, uri)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    context.startActivity(Intent.createChooser(send, fileName))
}
