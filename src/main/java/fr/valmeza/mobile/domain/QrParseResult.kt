/*
 * Sealed result: Valid wraps a ValmeZaQr, Invalid carries a reason.
 */
package fr.valmeza.mobile.domain

sealed interface QrParseResult {
    data class Valid(val value: ValmeZaQr) : QrParseResult
    data class Invalid(val reason: String) : QrParseResult
}
