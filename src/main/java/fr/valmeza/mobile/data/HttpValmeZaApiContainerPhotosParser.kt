/*
 * Hands out parsePhoto as a function value that turns JSON into a ContainerPhoto.
 */
package fr.valmeza.mobile.data

import fr.valmeza.mobile.domain.ContainerPhoto
import org.json.JSONObject

fun HttpValmeZaApi.containerPhotoParser(): (JSONObject) -> ContainerPhoto = ::parsePhoto
