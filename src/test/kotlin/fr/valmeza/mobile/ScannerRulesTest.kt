/*
 * Plain JUnit checks of three pure scanner rules: whether a detected code's box is centred in the
 * preview, how a pinch scale moves the linear zoom (kept within 0 to 1, NaN ignored), and how
 * label text parses into an instance and a token.
 */
package fr.valmeza.mobile

import fr.valmeza.mobile.domain.QrParseResult
import fr.valmeza.mobile.domain.ValmeZaQr
import fr.valmeza.mobile.ui.adjustLinearZoom
import fr.valmeza.mobile.ui.isBarcodeCentered
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ScannerRulesTest {
    @Test fun onlyACodeWhoseCentreLiesInTheCentralSquareCounts() {
        assertTrue(isBarcodeCentered(400, 800, 700, 1100, 1080, 1920))
        assertFalse(isBarcodeCentered(0, 0, 200, 200, 1080, 1920))
        // A one-pixel box centred at (151.5, 571.5) in a 1080 × 1920 frame counts; a box whose
        // right edge lies left of its left edge, or a frame of width 0, does not.
        assertTrue(isBarcodeCentered(151, 571, 152, 572, 1080, 1920))
        assertFalse(isBarcodeCentered(700, 800, 400, 1100, 1080, 1920))
        assertFalse(isBarcodeCentered(400, 800, 700, 1100, 0, 1920))
    }

    @Test fun pinchMovesTheLinearZoomWithinItsRange() {
        assertEquals(0.465f, adjustLinearZoom(0.4f, 1.1f), 1e-5f)
        assertEquals(1f, adjustLinearZoom(0.4f, 3f), 0f)
        assertEquals(0f, adjustLinearZoom(0.1f, 0.5f), 0f)
        assertEquals(0.4f, adjustLinearZoom(0.4f, Float.NaN), 0f)
        assertEquals(1f, adjustLinearZoom(1.5f, -2f), 0f)
    }

    @Test fun labelTextsParseIntoInstanceAndToken() {
        // Parsing trims spaces, accepts an upper-case scheme and a trailing slash; another scheme
        // or kind, or a missing or empty part, is Invalid.
        assertEquals(QrParseResult.Valid(ValmeZaQr("inst", "tok")), ValmeZaQr.parse(" VALMEZA://container/inst/tok/ "))
        listOf("https://example.org", "valmeza://container/inst", "valmeza://box/inst/tok", "valmeza://container//tok").forEach {
            assertTrue(it, ValmeZaQr.parse(it) is QrParseResult.Invalid)
        }
    }
}
