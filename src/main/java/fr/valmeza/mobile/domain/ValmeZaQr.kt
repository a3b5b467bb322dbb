/*
 * A label's QR text, valmeza://container/<instance id>/<QR token>, and its parser.
 */
package fr.valmeza.mobile.domain

data class ValmeZaQr(val instanceId: String, val qrToken: String) {
    companion object {
        fun parse(text: String): QrParseResult {
            val value = text.trim()
            // The scheme check ignores case, but the "container" segment below must match exactly.
            if (!value.startsWith("valmeza://", ignoreCase = true)) {
                return QrParseResult.Invalid("Ce QR code n’est pas une étiquette ValmeZa.")
            }
            val parts = value.substring("valmeza://".length).trimEnd('/').split('/')
            if (parts.size != 3 || parts[0] != "container" || parts[1].isBlank() || parts[2].isBlank()) {
                return QrParseResult.Invalid("Étiquette ValmeZa illisible.")
            }
            return QrParseResult.Valid(ValmeZaQr(parts[1], parts[2]))
        }
    }
}
