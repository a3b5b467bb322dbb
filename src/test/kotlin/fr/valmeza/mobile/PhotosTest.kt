/*
 * Tests the container photo gallery end to end. Photos are seeded through the API as small JPEGs,
 * the box is opened in the app, and thumbnails are counted by their content descriptions. Pictures
 * are added through pick, and each result is checked on the stub: what was stored, which photo is
 * primary, how many remain.
 */
package fr.valmeza.mobile

import android.graphics.Bitmap
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotosTest : AppTest() {
    /**
     * A 40 × 30 bitmap filled with one colour, compressed to JPEG at quality 90.
     */
    private fun jpeg(color: Int) = ByteArrayOutputStream().also {
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.JPEG, 90, it)
    }.toByteArray()

    private fun photos() = call { containerPhotos(base, admin, stub.containers.single().id) }

    private fun openBoxWithPhotos(count: Int) {
        val box = container("Boîte")
        repeat(count) { call { addContainerPhoto(base, admin, box.id, jpeg(android.graphics.Color.RED)) } }
        start()
        click("Contenants")
        click("· Boîte")
        // Waits for every seeded photo to show before the test acts on them.
        if (count > 0) rule.waitUntil(10_000) { photoCount() == count }
    }

    /**
     * Counts nodes whose content description contains Photo followed by a space, as the thumbnails
     * Photo 1 and Photo 2 do.
     */
    private fun photoCount() = rule.onAllNodes(androidx.compose.ui.test.hasContentDescription("Photo ", substring = true)).fetchSemanticsNodes().size

    @Test fun imagesPickedInQuickSuccessionAreSentAsJpegAndListed() {
        openBoxWithPhotos(1)
        // A PNG, which the app must send as JPEG: the check at the end finds the FF D8 marker at
        // the start of what the server stored.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        // The stub answers nothing until both are picked: the second upload's reload cancels the first's.
        synchronized(stub) {
            click("Ajouter une photo")
            pick(png)
            click("Ajouter une photo")
            pick(png)
        }
        // One seeded photo plus two picked gives 3.
        rule.waitUntil(10_000) { photoCount() == 3 }
        // No text containing coroutine is shown, so the cancelled upload shows no error.
        assertEquals(0, nodes("coroutine").fetchSemanticsNodes().size)
        val sent = call { photoBytes(base, admin, photos().last().url) }
        assertEquals(listOf(0xFF.toByte(), 0xD8.toByte()), sent.take(2))
    }

    @Test fun viewZoomAndMakeAnotherPhotoPrimary() {
        openBoxWithPhotos(2)
        val second = photos()[1]
        // Opens the second photo full screen; the double tap zooms it.
        rule.onNodeWithContentDescription("Photo 2").performClick()
        rule.onNodeWithContentDescription("Photo en plein écran").performTouchInput { doubleClick() }
        click("Photo principale")
        // The button goes once the photo is primary, and the stub must record it.
        gone("Photo principale")
        rule.waitUntil(10_000) { stub.containers.single().primaryPhotoId == second.id }
        rule.onNodeWithContentDescription("Photo 1").performClick()
        see("Supprimer la photo")
        assertEquals(0, nodes("Photo principale").fetchSemanticsNodes().size)
    }

    @Test fun deleteAfterAskingAndShowTheRefusal() {
        openBoxWithPhotos(2)
        click("Ajouter une photo")
        // Three bytes are no image, so the app shows this message.
        pick(byteArrayOf(1, 2, 3))
        see("Cette image est illisible.")
        rule.onNodeWithContentDescription("Photo 2").performClick()
        // The message still shows once after another photo is opened.
        count("Cette image est illisible.", 1)
        click("Supprimer la photo")
        click("Supprimer")
        // After the confirmation one photo is left, in the app and on the server.
        rule.waitUntil(10_000) { photoCount() == 1 }
        assertEquals(1, photos().size)
        rule.onNodeWithContentDescription("Photo 1").performClick()
        // Deletes the remaining photo on the server first, so the app's delete gets the not-found
        // refusal.
        call { deleteContainerPhoto(base, admin, stub.containers.single().id, photos().single().id) }
        click("Supprimer la photo")
        click("Supprimer")
        see("Photo introuvable.")
        count("Photo introuvable.", 1)
    }
}
