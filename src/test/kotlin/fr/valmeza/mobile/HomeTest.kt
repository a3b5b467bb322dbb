/*
 * Checks the home search and the container and location screens end to end. Data is seeded on the
 * stub with call and container, the app is started and signed in with start, and each test acts on
 * visible texts, then reads the server back to confirm what was saved. Server refusals, a stale
 * version or a location still holding others, must show once as messages in the app.
 */
package fr.valmeza.mobile

import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeTest : AppTest() {
    @Test fun searchFindsItemsWithTheirPlaceAndOpensTheContainer() {
        // Seeds C-0001 in Garage, so the result line below shows reference, name and place.
        val box = container("Carton atelier", "Garage")
        call { addItem(base, admin, box.id, "Vis inox", 12, "") }
        start()
        type("Rechercher", "zzz")
        click("Chercher")
        see("Aucun résultat.")
        type("Rechercher", "vis")
        click("Chercher")
        see("12 × Vis inox")
        // Clicking the result's line opens the container and clears the result list.
        click("C-0001 · Carton atelier · Garage")
        gone("12 × Vis inox")
        see("Carton atelier")
    }

    @Test fun createAndEditContainersShowingServerRefusals() {
        container("Existant")
        start()
        click("Contenants")
        click("Nouveau contenant")
        click("Enregistrer")
        see("Le nom est obligatoire.")
        // count after see checks the required-name message is not shown twice.
        count("Le nom est obligatoire.", 1)
        type("Nom", "Bac bleu")
        // Picks the type and location that container seeded; the new container becomes C-0002.
        click("Carton")
        click("Garage")
        type("Description", "Câbles")
        click("Enregistrer")
        see("C-0002 · Bac bleu")
        gone("Le nom est obligatoire.")
        val record = call { containers(base, admin) }.first { it.name == "Existant" }
        // Changes Existant on the server so the app's copy is one version behind; saving that copy
        // then gives the stale version refusal.
        call { updateContainer(base, admin, record, "Existant 2", record.typeId, record.locationId, "") }
        // Rows follow reference order: index 0 is Existant, index 1 is Bac bleu.
        nodes("Modifier")[0].performClick()
        type("Nom", "Renommé")
        click("Enregistrer")
        see("Version périmée")
        click("Annuler")
        gone("Version périmée")
        nodes("Modifier")[1].performClick()
        type("Nom", "Bac rouge")
        click("Enregistrer")
        see("C-0002 · Bac rouge")
        // Editing only the name must keep the description typed at creation.
        assertEquals("Câbles", call { containers(base, admin) }.first { it.name == "Bac rouge" }.description)
    }

    @Test fun deleteForGoodOnceTheReferenceIsTyped() {
        container("À jeter")
        start()
        click("Contenants")
        click("Supprimer")
        // A wrong reference leaves the dialog open with its Référence field, and nothing is
        // deleted.
        type("Référence", "C-9999")
        click("Supprimer définitivement")
        see("Référence")
        type("Référence", "C-0001")
        click("Supprimer définitivement")
        see("Aucun contenant.")
        assertEquals(emptyList<Any>(), call { containers(base, admin) })
    }

    @Test fun locationsAreCreatedEditedAndDeletedUnlessInUse() {
        container("Carton", "Garage")
        start()
        click("Localisations")
        click("Nouvelle localisation")
        type("Nom", "Cave")
        click("Enregistrer")
        // Two lines read à la racine: Garage and the new Cave, which has no parent.
        count("à la racine", 2)
        assertEquals(null, call { locations(base, admin) }.first { it.name == "Cave" }.parentId)
        // Index 1 is Cave, the second location.
        nodes("Supprimer")[1].performClick()
        see("Supprimer Cave ?")
        click("Supprimer")
        gone("Cave")
        click("Nouvelle localisation")
        type("Nom", "Étagère")
        type("Code", "E1")
        // Choosing Garage as parent makes Étagère its child, shown as dans Garage.
        click("Garage")
        click("Enregistrer")
        see("Étagère (E1)")
        see("dans Garage")
        nodes("Modifier")[1].performClick()
        type("Nom", "Cellier")
        click("Enregistrer")
        see("Cellier (E1)")
        // Garage now holds Cellier, so its deletion is refused with this message.
        nodes("Supprimer")[0].performClick()
        click("Supprimer")
        see("Cette localisation contient d’autres localisations.")
        count("Cette localisation contient d’autres localisations.", 1)
    }
}
