/*
 * Releases a barcode scanner and its executor together when Compose disposes the owning effect.
 */
package fr.valmeza.mobile.ui

import androidx.compose.runtime.DisposableEffectResult

import com.google.mlkit.vision.barcode.BarcodeScanner

import java.util.concurrent.ExecutorService

class QrScannerDisposable(
    private val scanner: BarcodeScanner,
    private val executor: ExecutorService,
) : DisposableEffectResult {
    override fun dispose() {
        scanner.close()
        // Orderly shutdown: tasks already submitted still run, and new ones are rejected.
        executor.shutdown()
    }
}
