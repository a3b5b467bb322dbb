/*
 * Checks that buildHttpsServerUrl turns a host field and a port field into a bare https URL, and
 * refuses bad input with one French message per fault; refused returns the message of the thrown
 * IllegalArgumentException.
 */
package fr.valmeza.mobile

import fr.valmeza.mobile.domain.buildHttpsServerUrl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class ServerAddressTest {
    private fun refused(host: String, port: String) =
        assertThrows(IllegalArgumentException::class.java) { buildHttpsServerUrl(host, port) }.message

    @Test fun schemePathAndDefaultPortAreDropped() {
        // Any scheme and path are dropped and https forced; port 443 is left out, and a port typed
        // in the host field gives way to the port field.
        assertEquals("https://inventaire.example.org", buildHttpsServerUrl(" http://inventaire.example.org/app/ ", "443"))
        assertEquals("https://localhost:8443", buildHttpsServerUrl("HTTPS://localhost:9999", "8443"))
    }

    @Test fun eachInputErrorHasItsMessage() {
        assertEquals("Indiquez le nom d’hôte du serveur.", refused("  ", "443"))
        assertEquals("Indiquez le nom d’hôte du serveur.", refused("https:///path", "443"))
        assertEquals("Le nom d’hôte est invalide.", refused("user@example.org", "443"))
        assertEquals("Le nom d’hôte est invalide.", refused("exa mple.org", "443"))
        listOf("0", "65536", "", "https").forEach {
            assertEquals("Le port doit être compris entre 1 et 65535.", refused("example.org", it))
        }
        assertEquals("https://example.org:65535", buildHttpsServerUrl("example.org", "65535"))
        assertEquals("https://example.org:1", buildHttpsServerUrl("example.org", " 1 "))
    }
}
