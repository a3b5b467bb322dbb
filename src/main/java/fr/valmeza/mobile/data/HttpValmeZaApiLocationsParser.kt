/*
 * Exposes parseLocation as a function value, so callers can map JSON objects to LocationRecord.
 */
package fr.valmeza.mobile.data

import fr.valmeza.mobile.domain.LocationRecord
import org.json.JSONObject

internal fun HttpValmeZaApi.locationParser(): (JSONObject) -> LocationRecord = ::parseLocation
