/*
 * An exception that carries a message and an optional numeric status.
 */
package fr.valmeza.mobile.data

class ApiException(
    message: String,
    val status: Int? = null
) : Exception(message)
