/*
 * Calls the HTTP client directly against the stub, without the UI. Refusals must reach the caller
 * with their status and the server's message, byte downloads must keep to their size cap, and the
 * JSON parsers must accept missing or null optional fields and fill in defaults. refused is given
 * the expected status, null when there is none, and the message; the first test ends by stopping
 * the server to check the unreachable case.
 */
package fr.valmeza.mobile

import fr.valmeza.mobile.domain.ContainerItem
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HttpValmeZaApiTest : StubTest() {
    @Test fun refusalsReachTheCallerWithStatusAndMessage() {
        refused(401, "Identifiants invalides.") { login(base, "admin", "wrong") }
        refused(401, "Session expirée ou invalide.") { containers(base, "not-a-token") }
        val user = call { createUser(base, admin, "lea", "Léa", "motdepasse", "USER") }
        // A plain USER session, for the 403 check.
        val member = call { login(base, user.username, "motdepasse") }
        refused(403, "Action réservée aux administrateurs.") { users(base, member) }
        refused(404, "Contenant introuvable.") { containerItems(base, admin, "c-404") }
        // A name of spaces counts as missing.
        refused(400, "Le nom est obligatoire.") { createLocation(base, admin, "  ", "", null, "") }
        val box = container()
        // box still holds its old version after this update, so the next update made with it is
        // stale.
        call { updateContainer(base, admin, box, "Carton B", box.typeId, box.locationId, "") }
        refused(409, "Version périmée : « Carton B » a été modifié entre-temps.") {
            updateContainer(base, admin, box, "Carton C", box.typeId, box.locationId, "")
        }
        // removeItem passes the version from before the quantity update, so the refusal names the
        // item.
        refused(409, "Version périmée : « Vis » a été modifié entre-temps.") {
            val item = addItem(base, admin, box.id, "Vis", 3, "")
            updateItemQuantity(base, admin, item, 5.0)
            removeItem(base, admin, item.id, item.version)
        }
        // Stops the stub with no delay, so the next call cannot connect.
        server.stop(0)
        val unreachable = runCatching { call { instance(base) } }.exceptionOrNull()!!
        assertTrue(unreachable.message!!.startsWith("Serveur injoignable"))
    }

    @Test fun byteCallsReturnTheBodyWithinTheirCap() {
        val box = container()
        // Begins with FF D8, the JPEG start marker; the rest is filler.
        val jpeg = byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 1, 2, 3, 4)
        val photo = call { addContainerPhoto(base, admin, box.id, jpeg) }
        assertArrayEquals(jpeg, call { photoBytes(base, admin, photo.url) })
        val url = "${base}/api/v1/export?format=json"
        // A 1 000 000-byte cap leaves room for the whole export.
        val export = call { requestBytes(url, admin, 1_000_000) }
        assertEquals("valmeza-export", JSONObject(String(export)).getString("format"))
        // With a 100-byte cap the same export fails with no HTTP status: the message comes from
        // the cap, not from the server.
        refused(null, "Réponse trop volumineuse (plus de 100 octets).") { requestBytes(url, admin, 100) }
    }

    @Test fun parsersTakeMissingAndNullOptionalFields() {
        val item = api.parseContainerItem(JSONObject("""{"id":"i1","name":"Vis","quantity":null,"position":null,"version":2}"""))
        // The explicit nulls and the missing notes field all become null.
        assertEquals(ContainerItem("i1", "Vis", null, null, null, 2), item)
        assertEquals(2.5, api.parseContainerItem(JSONObject("""{"id":"i","name":"n","quantity":2.5,"notes":"x","version":1}""")).quantity!!, 0.0)
        // A missing code gives null and a missing active flag gives true.
        val location = api.parseLocation(JSONObject("""{"id":"l1","parent_id":null,"name":"Garage"}"""))
        assertNull(location.parentId)
        assertNull(location.code)
        assertTrue(location.active)
        // Without sort_order or active, a type gets 0 and true.
        val type = api.parseContainerType(JSONObject("""{"id":"t1","name":"Carton"}"""))
        assertEquals(0, type.sortOrder)
        assertTrue(type.active)
        // Missing photo id and item count give null and 0; an explicit null description stays
        // null.
        val container = api.parseContainer(JSONObject(
            """{"id":"c1","reference":"C-0001","name":"A","container_type_id":"t1","location_id":"l1","version":1,"description":null}""",
        ))
        assertNull(container.description)
        assertNull(container.primaryPhotoId)
        assertEquals(0, container.itemCount)
    }
}
