/*
 * Hands out parseContainer as a function value that turns JSON into a ContainerRecord.
 */
package fr.valmeza.mobile.data

import fr.valmeza.mobile.domain.ContainerRecord
import org.json.JSONObject

fun HttpValmeZaApi.containerParser(): (JSONObject) -> ContainerRecord = ::parseContainer
