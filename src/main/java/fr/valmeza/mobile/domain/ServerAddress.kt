/*
 * Turns typed host and port text into an https URL, throwing IllegalArgumentException with a
 * French message on empty, malformed or out-of-range input.
 */
package fr.valmeza.mobile.domain

import java.net.URI
import java.net.URISyntaxException

@Throws(URISyntaxException::class)
fun buildHttpsServerUrl(hostValue: String, portValue: String): String {
    val host = hostValue.trim()
    if (host.isEmpty()) {
        throw IllegalArgumentException("Indiquez le nom d’hôte du serveur.")
    }

    // Any http or https prefix is stripped, so http input still yields https.
    val withoutScheme = host.replace(Regex("^https?://", RegexOption.IGNORE_CASE), "")
    // Everything from the first slash on is dropped: example.org/app leaves example.org.
    val authority = withoutScheme.substringBefore('/').trim().trimEnd('/')
    if (authority.isEmpty()) {
        throw IllegalArgumentException("Indiquez le nom d’hôte du serveur.")
    }

    val serverUri = runCatching { URI("https://$authority") }.getOrNull()
        ?: throw IllegalArgumentException("Le nom d’hôte est invalide.")
    // Only the parsed host is kept; a port inside hostValue is replaced by portValue.
    if (
        serverUri.host.isNullOrBlank() ||
        serverUri.userInfo != null ||
        serverUri.query != null ||
        serverUri.fragment != null
    ) {
        throw IllegalArgumentException("Le nom d’hôte est invalide.")
    }

    val port = portValue.trim().toIntOrNull()
    if (port == null || port !in 1..65535) {
        throw IllegalArgumentException("Le port doit être compris entre 1 et 65535.")
    }

    // The default HTTPS port is left out of the URL.
    return URI(
        "https",
        null,
        serverUri.host,
        if (port == 443) -1 else port,
        null,
        null,
        null,
    ).toString()
}
