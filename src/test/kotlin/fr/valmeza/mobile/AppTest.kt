package fr.valmeza.mobile

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import fr.valmeza.mobile.data.dataStore
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule

/** The app as a user runs it: MainActivity against a fresh stub, driven through its screen. */
abstract class AppTest : StubTest() {
    @get:Rule val rule = createEmptyComposeRule()
    val context: Context get() = ApplicationProvider.getApplicationContext()
    var scenario: ActivityScenario<MainActivity>? = null

    @Before fun clearStorage() {
        runBlocking { context.dataStore.edit { it.clear() } }
    }

    @After fun closeApp() {
        scenario?.close()
    }

    fun launch(link: String? = null) {
        val intent = Intent(context, MainActivity::class.java)
        if (link != null) intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(link))
        scenario = ActivityScenario.launch(intent)
    }

    fun nodes(text: String) = rule.onAllNodesWithText(text, substring = true)

    /** Waits for a node that shows [text] and returns the last one (a dialog's, if open). */
    fun see(text: String): SemanticsNodeInteraction {
        rule.waitUntil(10_000) { nodes(text).fetchSemanticsNodes().isNotEmpty() }
        return nodes(text).let { it[it.fetchSemanticsNodes().size - 1] }
    }

    fun gone(text: String) = count(text, 0)

    fun count(text: String, n: Int) = rule.waitUntil(10_000) { nodes(text).fetchSemanticsNodes().size == n }

    fun click(text: String) = see(text).performClick()

    fun type(label: String, value: String) = see(label).performTextReplacement(value)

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
