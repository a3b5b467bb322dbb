/*
 * One photo of a container; url is the server path that photoBytes downloads.
 */
package fr.valmeza.mobile.domain

data class ContainerPhoto(val id: String, val url: String)
