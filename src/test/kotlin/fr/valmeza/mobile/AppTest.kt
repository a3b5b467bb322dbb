package fr.valmeza.mobile

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.core.content.FileProvider
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import fr.valmeza.mobile.data.dataStore
import com.google.mlkit.common.internal.MlKitInitProvider
import com.google.mlkit.common.sdkinternal.MlKitContext
import fr.valmeza.stub.PhoneCamera
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** What Android has set up before MainActivity starts: the manifest's providers, and the phone's camera. */
fun startAsAPhone(context: Context) {
    // Each test is a new process for the app, but ML Kit's context is static and outlives a test here.
    MlKitContext::class.java.declaredFields.single { it.type == MlKitContext::class.java }.apply { isAccessible = true }.set(null, null)
    Robolectric.setupContentProvider(MlKitInitProvider::class.java)
    PhoneCamera.register(context)
}

/** The app as a user runs it: MainActivity against a fresh stub, driven through its screen. */
abstract class AppTest : StubTest() {
    @get:Rule val rule = createEmptyComposeRule()
    val context: Context get() = ApplicationProvider.getApplicationContext()
    var scenario: ActivityScenario<MainActivity>? = null

    @Before fun clearStorage() {
        runBlocking { context.dataStore.edit { it.clear() } }
        // FileProvider keeps the first test's cache folder in a static map; each test has its own.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    @Before fun startAsAPhone() = startAsAPhone(context)

    @After fun closeApp() {
        scenario?.close()
    }

    fun launch(link: String? = null) {
        val intent = Intent(context, MainActivity::class.java)
        if (link != null) intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(link))
        scenario = ActivityScenario.launch(intent)
    }

    fun nodes(text: String) = rule.onAllNodesWithText(text, substring = true)

    /** Waits for a node that shows [text] and returns the last one, a dialog's if there is one. */
    fun see(text: String): SemanticsNodeInteraction {
        runCatching { rule.waitUntil(10_000) { nodes(text).fetchSemanticsNodes().isNotEmpty() } }
            .onFailure { println("Not found: $text in\n" + rule.onRoot().printToString(100)); throw it }
        val inDialog = rule.onAllNodes(hasText(text, substring = true) and hasAnyAncestor(isDialog()))
        return (if (inDialog.fetchSemanticsNodes().isEmpty()) nodes(text) else inDialog).let { it[it.fetchSemanticsNodes().size - 1] }
    }

    fun gone(text: String) = count(text, 0)

    fun count(text: String, n: Int) = rule.waitUntil(10_000) { nodes(text).fetchSemanticsNodes().size == n }

    fun click(text: String) = see(text).apply { runCatching { performScrollTo() } }.performClick()

    fun type(label: String, value: String) = see(label).apply { runCatching { performScrollTo() } }.performTextReplacement(value)

    /** Answers the file picker that the app just started with a file holding [bytes]. */
    fun pick(bytes: ByteArray, action: String = Intent.ACTION_GET_CONTENT) {
        val file = File.createTempFile("picked", ".bin", context.cacheDir).apply { writeBytes(bytes) }
        rule.waitForIdle()
        scenario!!.onActivity { activity ->
            val request = shadowOf(activity).nextStartedActivityForResult
            assertEquals(action, request.intent.action)
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
    }

    /** The bytes of the file that the app offered to share once it said [done]. */
    fun shared(done: String): ByteArray {
        see(done)
        var bytes: ByteArray? = null
        scenario!!.onActivity { activity ->
            @Suppress("DEPRECATION")
            val send = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            @Suppress("DEPRECATION")
            val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
            bytes = activity.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
        }
        return bytes!!
    }

    fun addServer() {
        type("Nom d’hôte", "localhost")
        type("Port", "${server.address.port}")
        click("Continuer")
    }

    fun signIn(user: String = "admin", password: String = "admin-pass") {
        type("Nom d’utilisateur", user)
        type("Mot de passe", password)
        click("Se connecter")
    }

    /** Launches the app, adds the stub as a server and signs in: HOME is shown. */
    fun start(user: String = "admin", password: String = "admin-pass") {
        launch()
        addServer()
        signIn(user, password)
        see("Recherche")
    }
}
