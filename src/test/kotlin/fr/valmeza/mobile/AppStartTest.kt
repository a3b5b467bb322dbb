/*
 * Runs the app's launch once from emptied preferences and saves what the first screen shows as a
 * PNG. It clears the data store, sets up the phone, optionally stores a server profile with a
 * session token got from a real login, then launches MainActivity with or without a deep link.
 * After waiting for the UI to settle, it draws the window's decor view into a bitmap and writes it
 * to disk.
 */
package fr.valmeza.mobile

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import fr.valmeza.mobile.data.HttpValmeZaApi
import fr.valmeza.mobile.data.SecureSessionStore
import fr.valmeza.mobile.data.ServerProfileStore
import fr.valmeza.mobile.data.dataStore
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.runBlocking
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start: MainActivity in Robolectric, with -Dvalmeza.link=valmeza://... as the launch
 * intent's data when given; writes what it shows to -Dvalmeza.screenshot (target/screen.png).
 * With -Dvalmeza.server=https://localhost:8443 (and valmeza.user / valmeza.password, admin /
 * admin-pass by default) that server is saved and signed in first, as after an earlier use.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun startsOnItsFirstScreen() {
        // Blank property values count as absent, so an empty -D flag acts as if it were not given.
        val link = System.getProperty("valmeza.link")?.ifBlank { null }
        val server = System.getProperty("valmeza.server")?.ifBlank { null }
        // Clearing preferences first keeps a server saved by an earlier run from changing the
        // start screen.
        runBlocking { ApplicationProvider.getApplicationContext<android.content.Context>().dataStore.edit { it.clear() } }
        startAsAPhone(ApplicationProvider.getApplicationContext())
        if (server != null) runBlocking {
            val api = HttpValmeZaApi()
            val profiles = ServerProfileStore(ApplicationProvider.getApplicationContext())
            // The profile is built from the server's instance answer; its instanceId is the key
            // under which the token is saved below.
            val profile = profiles.create(server, api.instance(server))
            profiles.save(profile)
            val token = api.login(server, System.getProperty("valmeza.user", "admin"), System.getProperty("valmeza.password", "admin-pass"))
            SecureSessionStore(ApplicationProvider.getApplicationContext()).save(profile.instanceId, token)
        }
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        if (link != null) intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(link))
        // use closes the scenario when the block ends, even if the assertion fails.
        ActivityScenario.launch<MainActivity>(intent).use { scenario ->
            if (link == null && server == null) rule.onNodeWithText("Ajouter un serveur").assertIsDisplayed()
            // A fixed 1.5 s sleep between two idle waits leaves time for content still loading to
            // appear before the screen is drawn.
            rule.waitForIdle()
            Thread.sleep(1500)
            rule.waitForIdle()
            scenario.onActivity { activity ->
                val root = activity.window.decorView
                // The bitmap takes the decor view's size, so it covers the whole window.
                val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                root.draw(Canvas(bitmap))
                val file = File(System.getProperty("valmeza.screenshot") ?: "target/screen.png")
                // absoluteFile gives even a bare file name a parent folder, which mkdirs creates
                // when missing.
                file.absoluteFile.parentFile.mkdirs()
                // PNG is lossless, so the quality value 100 has no effect.
                file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
        }
    }
}
