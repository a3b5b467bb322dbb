/*
 * Robolectric UI tests for scanning labels, opening a container from its label link, and managing
 * a container's items, all run against the in-memory InventoryStub. Each test first shapes the
 * server data through the HTTP client, then drives the app by visible text and content
 * descriptions. It then compares what the screen shows with what the server holds, reading that
 * back through the client with items. Activities are closed and relaunched with a link so that
 * cold starts are tested both with and without a stored session.
 */
package fr.valmeza.mobile

import android.Manifest
import android.app.Application
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import fr.valmeza.mobile.data.SecureSessionStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScannedTest : AppTest() {
    private fun link(name: String) = stub.qrText(stub.containers.first { it.name == name })

    /**
     * List entries read "<reference> · <name>", hence the prefix; waiting for the "objet(s)" count
     * line makes later steps act on a loaded list.
     */
    private fun open(name: String) {
        start()
        click("Contenants")
        click("· $name")
        see("objet(s)")
    }

    private fun items(name: String) = call { containerItems(base, admin, stub.containers.first { it.name == name }.id) }

    @Test fun scannerAsksForTheCameraThenShowsTheLiveScanner() {
        start()
        click("Scanner")
        see("L’accès à la caméra est nécessaire pour scanner une étiquette.")
        // The permission is granted on the Robolectric shadow before the button is pressed, so
        // that afterwards the camera permission is held and the live scanner shows.
        shadowOf(context as Application).grantPermissions(Manifest.permission.CAMERA)
        click("Autoriser la caméra")
        see("Placez le QR code dans le cadre")
        see("−"); see("+")
        // Polls up to 10 s for the torch button; pressing it must flip its description from
        // "Allumer" to "Éteindre".
        rule.waitUntil(10_000) { rule.onAllNodes(hasContentDescription("Allumer la lampe")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("Allumer la lampe").performClick()
        rule.onNodeWithContentDescription("Éteindre la lampe").assertExists()
    }

    @Test fun linkOpensTheContainerOrWaitsForTheLogin() {
        container("Carton cuisine").also { call { addItem(base, admin, it.id, "Fouet", null, "") } }
        start()
        scenario!!.close()
        launch(link("Carton cuisine"))
        see("Fouet")
        scenario!!.close()
        // With no stored session the link must survive sign-in: after signIn the same container
        // and its item appear.
        runBlocking { SecureSessionStore(context).remove(stub.instanceId) }
        launch(link("Carton cuisine"))
        signIn()
        see("Fouet")
        see("Carton cuisine")
    }

    @Test fun linksThatCannotBeResolvedSayWhy() {
        container("Carton")
        start()
        scenario!!.close()
        // A link with an instance but no token cannot be parsed, and a link with an unknown
        // instance matches no saved server. A known instance with an unknown token reaches the
        // stub, whose GET /qr/{}/{} answers 404 with exactly the third message.
        launch("valmeza://container/${stub.instanceId}")
        see("Étiquette ValmeZa illisible.")
        scenario!!.close()
        launch("valmeza://container/other-instance/abc")
        see("Aucun serveur enregistré ne correspond à cette étiquette.")
        scenario!!.close()
        launch("valmeza://container/${stub.instanceId}/unknown")
        see("Aucun contenant ne porte cette étiquette sur ce serveur.")
    }

    @Test fun itemsShowTheirQuantityPositionAndNotes() {
        container("Boîte", "Atelier").also {
            call { addItem(base, admin, it.id, "Fusible", 2, "10 A") }
            call { updateItemQuantity(base, admin, addItem(base, admin, it.id, "Câble", 1, ""), 2.5) }
        }
        open("Boîte")
        // The stub names the first container C-0001: it formats containers.size + 1 as C-%04d and
        // skips references already in use.
        see("C-0001")
        see("2 exemplaires")
        see("2.5 exemplaires")
        see("10 A")
    }

    @Test fun addSeveralItemsMergingADuplicate() {
        container("Boîte")
        open("Boîte")
        click("Ajouter des objets")
        type("Nom", "Vis")
        type("Quantité", "3")
        click("Ajouter")
        see("3 exemplaires")
        click("Ajouter des objets")
        click("Ajouter plusieurs objets")
        type("Nom", "Écrou")
        click("Ajouter")
        see("« Écrou » a bien été ajouté.")
        // Lower-case "vis" repeats the existing "Vis". After "Augmenter la quantité" the server
        // must hold a single "Vis" with 3 + 2 = 5, as the final map checks.
        type("Nom", "vis")
        type("Quantité", "2")
        click("Ajouter")
        click("Augmenter la quantité")
        see("2 exemplaires de « vis » ajoutés.")
        type("Nom", "Clou")
        click("Ajouter et terminer")
        gone("Ajouter plusieurs objets")
        assertEquals(mapOf("Vis" to 5.0, "Écrou" to null, "Clou" to null), items("Boîte").associate { it.name to it.quantity })
    }

    @Test fun moveThenReduceThenRemoveWithTheRefusalShown() {
        container("Étagère")
        container("Boîte").also { call { addItem(base, admin, it.id, "Vis", 5, "") }; call { addItem(base, admin, it.id, "Colle", null, "") } }
        open("Boîte")
        see("Colle")
        nodes("Déplacer")[1].performClick()
        click("C-0001 · Étagère")
        click("Déplacer")
        gone("Colle")
        assertEquals(listOf("Colle"), items("Étagère").map { it.name })
        click("Retirer")
        type("Quantité à retirer", "abc")
        click("Retirer")
        count("Quantité invalide.", 1)
        assertEquals(5.0, items("Boîte").single().quantity)
        type("Quantité à retirer", "2")
        click("Retirer")
        see("3 exemplaires")
        // Changing the quantity directly raises the stub item's version, so the app's next removal
        // gets the stub's 409, whose detail contains the expected text; after Annuler the list
        // shows the fresh 2.5.
        call { updateItemQuantity(base, admin, items("Boîte").single(), 2.5) }
        click("Retirer")
        click("Retirer")
        see("Cet objet a été modifié entre-temps")
        click("Annuler")
        see("2.5 exemplaires")
        click("Retirer")
        click("Retirer")
        see("0 objet(s)")
        assertEquals(emptyList<Any>(), items("Boîte"))
    }

    @Test fun selectionModeMovesThenRemovesTheTickedItems() {
        container("Étagère")
        container("Boîte").also { box -> listOf("Vis", "Clou", "Colle", "Ruban").forEach { call { addItem(base, admin, box.id, it, 1, "") } } }
        open("Boîte")
        see("Colle")
        click("Sélectionner")
        click("Vis")
        // With "Vis" ticked by its name, the second toggle ticks "Clou", as the set checked after
        // the move shows.
        rule.onAllNodes(isToggleable())[1].performClick()
        see("2 sélectionné(s)")
        click("Tout déplacer")
        click("C-0001 · Étagère")
        click("Déplacer")
        gone("Déplacer 2 objet(s)")
        see("2 objet(s)")
        assertEquals(setOf("Vis", "Clou"), items("Étagère").map { it.name }.toSet())
        click("Sélectionner")
        click("Colle")
        click("Tout retirer")
        click("Retirer")
        gone("Retirer 1 objet(s) ?")
        see("1 objet(s)")
        click("Sélectionner")
        click("Ruban")
        // Deleting the selected Ruban on the server makes the group move meet the stub's 404
        // "Objet introuvable."; the app must report a partial failure, keep one selection and drop
        // Ruban from the list.
        call { removeItem(base, admin, items("Boîte").single().id, 1) }
        click("Tout déplacer")
        click("C-0001 · Étagère")
        click("Déplacer")
        see("Le déplacement groupé est incomplet : Objet introuvable.")
        see("1 sélectionné(s)")
        gone("Ruban")
    }
}
