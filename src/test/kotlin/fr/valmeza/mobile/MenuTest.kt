/*
 * Exercises the menu screen signed in as admin or as a plain user: password change, which screens
 * are offered, JSON import with its preview, export and backup sharing. Files come in through
 * pick, which answers the app's file picker, and go out through shared, which reads the stream of
 * the share intent. Each test therefore presses the button that starts the picker or the share
 * before calling them.
 */
package fr.valmeza.mobile

import java.io.ByteArrayInputStream
import java.util.zip.ZipInputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MenuTest : AppTest() {
    private fun menu(user: String = "admin", password: String = "admin-pass") {
        start(user, password)
        click("Menu")
    }

    @Test fun changePasswordSignsOutUnlessTheCurrentOneIsWrong() {
        menu()
        see("Administrateur (admin) · ADMIN")
        type("Mot de passe actuel", "wrong")
        type("Nouveau mot de passe", "nouveau-secret")
        type("Confirmation", "nouveau-secret")
        click("Changer le mot de passe")
        // Only the current password is retyped next, so the new and confirmation fields must have
        // kept their values.
        see("Le mot de passe actuel est incorrect.")
        type("Mot de passe actuel", "admin-pass")
        click("Changer le mot de passe")
        // A successful change signs out, so the sign-in form comes back and the new password signs
        // in.
        signIn(password = "nouveau-secret")
        see("Recherche")
    }

    @Test fun menuOffersTheAdministrationScreensToAdministratorsOnly() {
        call { createUser(base, admin, "lea", "Léa", "motdepasse", "USER") }
        menu("lea", "motdepasse")
        see("Léa (lea) · USER")
        see("Étiquettes")
        // A plain user gets neither entry; nodes counts without waiting.
        assertEquals(0, nodes("Utilisateurs").fetchSemanticsNodes().size)
        assertEquals(0, nodes("Types de contenants").fetchSemanticsNodes().size)
    }

    @Test fun importPreviewsThenAppliesWithTheChosenPolicy() {
        container("Malle", "Grenier")
        // The export is edited as text: the container is renamed and one item is added to
        // container c-3, which the preview and import must pick up.
        val document = String(call { exportInventory(base, admin, "json") })
            .replace("\"Malle\"", "\"Malle bleue\"").replace("\"items\": []", "\"items\": [{\"id\": \"i-new\", \"name\": \"Draps\", \"container_id\": \"c-3\", \"quantity\": 4}]")
        menu()
        click("Choisir un fichier JSON")
        // Invalid JSON and a JSON whose format is not the export's are each rejected before
        // anything can be applied.
        pick("ceci".toByteArray())
        see("Fichier JSON invalide.")
        click("Choisir un fichier JSON")
        pick("""{"format": "autre"}""".toByteArray())
        see("Ce fichier n’est pas un export ValmeZa.")
        see("Rien à appliquer")
        click("Choisir un fichier JSON")
        pick(document.toByteArray())
        // The location already exists and the added item is new, as these preview counts show.
        see("Localisations : 0 à créer, 1 existantes")
        see("Objets : 1 à créer, 0 existants")
        // Remplacer l’existant makes existing records take the file's values, which renames the
        // container to Malle bleue.
        click("Remplacer l’existant")
        click("Appliquer l’import")
        see("Import terminé : 0 localisations, 0 contenants et 1 objets créés ; 1 localisations, 1 contenants et 0 objets mis à jour.")
        assertEquals("Malle bleue", stub.containers.single().name)
    }

    @Test fun exportIsSharedInTheChosenFormat() {
        container("Malle").also { call { addItem(base, admin, it.id, "Draps", 4, "") } }
        menu()
        // CSV is chosen before exporting; the header and first row use ; as separator, and
        // quantity 4 prints as 4.0.
        click("CSV")
        click("Exporter l’inventaire")
        val csv = String(shared("Export partagé."))
        assertTrue(csv, csv.startsWith("reference;contenant;localisation;objet;quantite;notes\nC-0001;Malle;Garage;Draps;4.0;"))
    }

    @Test fun backupIsSharedAndRestoreShowsTheServerAnswer() {
        container("Malle")
        menu()
        click("Sauvegarde complète")
        val archive = shared("Sauvegarde partagée.")
        // Reads entry names until nextEntry returns null; the archive must hold only data.json.
        val names = ZipInputStream(ByteArrayInputStream(archive)).use { zip -> generateSequence { zip.nextEntry?.name }.toList() }
        assertEquals(listOf("data.json"), names)
        click("Restaurer une sauvegarde")
        // Three bytes are no zip archive, so the restore is refused; the shared archive then
        // passes the check and its counts are shown.
        pick(byteArrayOf(1, 2, 3))
        see("Archive de sauvegarde invalide")
        click("Restaurer une sauvegarde")
        pick(archive)
        see("Sauvegarde vérifiée : 1 localisations, 1 contenants, 0 objets, 0 photos.")
    }
}
