/*
 * Exposes parseContainerType as a function value for callers that need a JSONObject parser.
 */
package fr.valmeza.mobile.data

import fr.valmeza.mobile.domain.ContainerTypeRecord
import org.json.JSONObject

fun HttpValmeZaApi.adminContainerTypeParser(): (JSONObject) -> ContainerTypeRecord = ::parseContainerType
