/*
 * Robolectric UI tests of adding a server, signing in, reopening with a stored session, managing
 * saved servers and reading the dashboard, all against the inventory stub. The checks look at the
 * screen and then at what ServerProfileStore or SecureSessionStore hold.
 */
package fr.valmeza.mobile

import fr.valmeza.mobile.data.SecureSessionStore
import fr.valmeza.mobile.data.ServerProfileStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ServersTest : AppTest() {
    private val profiles get() = ServerProfileStore(context)

    @Test fun addServerThenSignInSavesItAndOpensHome() {
        launch()
        // An empty host and then port 0 must show the messages buildHttpsServerUrl gives, before
        // addServer enters valid values.
        type("Nom d’hôte", "")
        click("Continuer")
        see("Indiquez le nom d’hôte du serveur.")
        type("Nom d’hôte", "localhost")
        type("Port", "0")
        click("Continuer")
        see("Le port doit être compris entre 1 et 65535.")
        addServer()
        signIn()
        see("Contenants")
        val saved = runBlocking { profiles.servers.first() }.single()
        assertEquals(stub.instanceId, saved.instanceId)
        assertEquals(stub.name, saved.displayName)
    }

    @Test fun wrongPasswordShowsTheServerMessageAndStays() {
        launch()
        addServer()
        signIn(password = "wrong")
        // The message is the detail of the stub's 401 for unknown credentials.
        see("Identifiants invalides.")
        see("Se connecter")
    }

    @Test fun reopenUsesTheStoredSessionUntilTheServerRefusesIt() {
        start()
        scenario!!.close()
        launch()
        see("Recherche")
        scenario!!.close()
        // The stub never issued this token, so authenticated calls get 401 and the app must return
        // to sign-in.
        runBlocking { SecureSessionStore(context).save(stub.instanceId, "stale") }
        launch()
        see("Se connecter")
    }

    @Test fun serversListUsesAndDeletesAProfile() {
        start()
        scenario!!.close()
        runBlocking { SecureSessionStore(context).remove(stub.instanceId) }
        launch()
        see("Se connecter")
        click("Retour")
        click("Mes serveurs")
        click("Utiliser")
        signIn()
        see("Recherche")
        click("Retour")
        see(stub.name)
        click("Supprimer")
        see("Supprimer ce serveur ?")
        click("Supprimer")
        gone(base)
        assertEquals(emptyList<Any>(), runBlocking { profiles.servers.first() })
    }

    @Test fun dashboardShowsTheFiguresAndOpensTheFilteredList() {
        // One container holding one item plus one empty container give the figures below; the stub
        // lists recent changes newest first, so the last creation shows.
        container("Carton plein").also { call { addItem(base, admin, it.id, "Vis", 4, "") } }
        container("Carton vide")
        start()
        click("Retour")
        click("Mes serveurs")
        click("Dashboard")
        see("Contenants : 2")
        see("Contenants vides : 1")
        see("Objets : 1")
        see("création contenant « Carton vide »")
        // The figure opens the list of empty containers only; Carton vide is C-0002, the second
        // container created.
        click("Contenants vides : 1")
        see("C-0002 · Carton vide")
        assertEquals(0, nodes("Carton plein").fetchSemanticsNodes().size)
        scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        see("Stockage total")
    }
}
