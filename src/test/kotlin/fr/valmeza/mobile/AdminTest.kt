/*
 * Drives the administration screens reached from the menu (users, container types, labels) through
 * the UI against the stub, then reads the server back through direct API calls to check what was
 * saved. Each test seeds data with call or container, opens its screen with open, and waits on
 * visible texts. The helpers match text by substring, so count(..., 1) checks that a refusal shows
 * exactly once and gone checks that it has cleared.
 */
package fr.valmeza.mobile

import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.geometry.Offset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdminTest : AppTest() {
    /**
     * start must run first: it launches the app, adds the stub server and signs in as admin, so
     * the menu button is on screen.
     */
    private fun open(screen: String) {
        start()
        click("Menu")
        click(screen)
    }

    @Test fun usersAreListedCreatedAndTheTakenNameRefused() {
        call { createUser(base, admin, "lea", "Léa", "motdepasse", "USER") }
        open("Utilisateurs")
        see("Utilisez Mon compte")
        see("lea · USER · Actif")
        click("Nouvel utilisateur")
        type("Nom d’utilisateur", "lea")
        type("Nom affiché", "Autre Léa")
        type("Mot de passe", "motdepasse")
        click("Créer")
        count("Ce nom d’utilisateur est déjà pris.", 1)
        // Only the username is retyped, so the display name and password must have kept their
        // values after the refusal.
        type("Nom d’utilisateur", "marc")
        click("Administrateur")
        click("Créer")
        // The dialog's closing is seen through its field label disappearing.
        gone("Nom affiché")
        gone("Ce nom d’utilisateur est déjà pris.")
        // Clicking Administrateur before Créer must store the ADMIN role on the server.
        assertEquals("ADMIN", call { users(base, admin) }.single { it.username == "marc" }.role)
    }

    @Test fun usersAreDeactivatedResetAndDeleted() {
        call { createUser(base, admin, "lea", "Léa", "motdepasse", "USER") }
        open("Utilisateurs")
        click("Désactiver")
        see("lea · USER · Désactivé")
        click("Activer")
        see("lea · USER · Actif")
        click("Mot de passe")
        type("Nouveau mot de passe", "court")
        click("Enregistrer")
        count("Le mot de passe doit contenir au moins 8 caractères.", 1)
        type("Nouveau mot de passe", "nouveau-pass")
        click("Enregistrer")
        gone("Nouveau mot de passe")
        gone("Le mot de passe doit contenir")
        // Logging in with the new password checks that the reset reached the server.
        call { login(base, "lea", "nouveau-pass") }
        click("Supprimer")
        // The confirmation dialog also has a Supprimer button, and see prefers the dialog's node,
        // so the next click confirms.
        see("Supprimer lea ?")
        click("Supprimer")
        gone("Léa")
        assertEquals(listOf("admin"), call { users(base, admin) }.map { it.username })
    }

    @Test fun typesAreCreatedRenamedDeactivatedAndRemovedUnlessInUse() {
        container("Carton", "Garage")
        open("Types de contenants")
        click("Nouveau type")
        type("Nom", "Carton")
        click("Enregistrer")
        count("Le type « Carton » existe déjà.", 1)
        type("Nom", "Bac")
        click("Enregistrer")
        // Two rows, Carton and the new Bac, each have a Modifier button; index 1 is Bac, renamed
        // below.
        count("Modifier", 2)
        gone("existe déjà")
        nodes("Modifier")[1].performClick()
        type("Nom", "Bac bleu")
        click("Enregistrer")
        gone("Renommer Bac")
        see("Bac bleu")
        nodes("Désactiver")[1].performClick()
        see("Désactivé")
        // The deactivated type drops out of containerTypes, so only Carton is left there.
        assertEquals(listOf("Carton"), call { containerTypes(base, admin) }.map { it.name })
        // Carton is used by the container seeded above, so its removal is refused and the dialog
        // is cancelled.
        nodes("Retirer")[0].performClick()
        click("Retirer")
        count("Le type « Carton » est utilisé par des contenants.", 1)
        click("Annuler")
        nodes("Retirer")[1].performClick()
        click("Retirer")
        gone("Bac bleu")
        gone("est utilisé")
    }

    @Test fun dragReordersTheTypesOnTheServer() {
        // Sort orders 0, 10 and 20 list the types as Carton, Bac, Malle.
        listOf("Carton", "Bac", "Malle").forEachIndexed { index, name -> call { createContainerType(base, admin, "", name, index * 10) } }
        open("Types de contenants")
        see("Malle")
        // A 1 s long press on Carton's handle, then 12 moves of 5 px (60 px down) in 20 ms steps,
        // drags it below Bac.
        nodes("☰")[0].performTouchInput {
            down(center)
            advanceEventTime(1_000)
            repeat(12) { moveBy(Offset(0f, 5f)); advanceEventTime(20) }
            up()
        }
        // Polls the server until the order read by sortOrder has Carton and Bac swapped.
        rule.waitUntil(10_000) { call { adminContainerTypes(base, admin) }.sortedBy { it.sortOrder }.map { it.name } == listOf("Bac", "Carton", "Malle") }
    }

    @Test fun labelsPdfHasOneLabelPerCopyAndNeedsAContainer() {
        // References follow creation order, C-0001 then C-0002.
        container("Carton A")
        container("Carton B")
        open("Étiquettes")
        click("Créer le PDF")
        see("Choisissez au moins un contenant.")
        click("C-0001 · Carton A")
        click("C-0002 · Carton B")
        click("Grande · 100 × 50 mm")
        click("Portrait")
        type("Copies par contenant", "2")
        click("Créer le PDF")
        val pdf = shared("PDF des étiquettes partagé.")
        // ISO-8859-1 maps each byte to one char, so the binary PDF turns into searchable text
        // without loss.
        val text = String(pdf, Charsets.ISO_8859_1)
        assertTrue(text.startsWith("%PDF-"))
        // Two containers × two copies gives four pages; the trailing space keeps /Type /Pages from
        // matching.
        assertEquals(4, Regex("/Type /Page ").findAll(text).count())
        assertTrue(text.contains("(C-0002) Tj") && text.contains("(${stub.qrText(stub.containers[0])}) Tj"))
        // 141.73 × 283.46 pt is 50 × 100 mm at about 2.8346 pt per mm: the large label in
        // portrait.
        assertTrue(text.contains("/MediaBox [0 0 141.73 283.46]"))
    }
}
