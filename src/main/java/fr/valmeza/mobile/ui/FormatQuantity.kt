/*
 * Quantity text: a whole number without decimals (2.0 gives "2"), any other with them (2.5).
 */
package fr.valmeza.mobile.ui

internal fun formatQuantity(quantity: Double): String =
    if (quantity % 1.0 == 0.0) quantity.toLong().toString() else quantity.toString()
