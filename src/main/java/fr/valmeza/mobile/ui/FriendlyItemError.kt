/*
 * A readable French text for a failed item call: a stale version or a missing item gets its own
 * explanation, anything else the server's message.
 */
package fr.valmeza.mobile.ui

import fr.valmeza.mobile.data.ApiException

internal fun friendlyItemError(t: Throwable): String = when ((t as? ApiException)?.status) {
    409 -> "Cet objet a été modifié entre-temps : vérifiez-le puis réessayez."
    404 -> "Cet objet n’existe plus dans ce contenant."
    else -> t.message ?: "L’opération sur l’objet a échoué."
}
