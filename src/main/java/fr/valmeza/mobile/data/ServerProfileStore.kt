/*
 * Persists the server profile list and the selected profile id as JSON strings in the preferences
 * DataStore, and builds new profiles from a base URL. Both flows read the same DataStore, while
 * save, select and remove each rewrite the list inside one edit transaction. Reads prefer the list
 * entry and fall back to the older single-profile entry; save writes a list and deletes that older
 * entry.
 */
package fr.valmeza.mobile.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import fr.valmeza.mobile.domain.InstanceInfo
import fr.valmeza.mobile.domain.ServerProfile
import java.net.URI
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import org.json.JSONArray
import org.json.JSONObject

class ServerProfileStore(private val context: Context) {
    private val profileKey = stringPreferencesKey("default_server")
    private val profilesKey = stringPreferencesKey("servers")
    private val selectedKey = stringPreferencesKey("selected_server")

    // Falls back to the legacy single-profile entry when no list is stored.
    val servers: Flow<List<ServerProfile>> = context.dataStore.data.map { preferences ->
        val saved = preferences[profilesKey]?.let(::decodeList)
            ?: preferences[profileKey]?.let { listOf(decode(it)) }
            .orEmpty()
        // Most recently opened comes first; entries decoded without a timestamp get 0 and sort
        // last.
        saved.sortedByDescending { it.lastOpenedAt }
    }

    val selectedServerId: Flow<String?> = context.dataStore.data.map { preferences -> preferences[selectedKey] }

    suspend fun save(profile: ServerProfile) {
        context.dataStore.edit { preferences ->
            val current = preferences[profilesKey]?.let(::decodeList)
                ?: preferences[profileKey]?.let { listOf(decode(it)) }
            .orEmpty()
            val saved = profile.copy(lastOpenedAt = System.currentTimeMillis())
            // A stored profile matching either the instance id or the local id is replaced, so
            // re-saving a server leaves one entry; drafts all carry an empty instance id and so
            // replace one another.
            val updated = current.filterNot { it.instanceId == profile.instanceId || it.localId == profile.localId } + saved
            preferences[profilesKey] = encodeList(updated)
            preferences[selectedKey] = profile.localId
            // Once folded into the list, the single-profile entry is dropped so the list is the
            // only source for later reads.
            preferences.remove(profileKey)
        }
    }

    /**
     * The id is stored even if no profile has it; only a matching profile gets a new lastOpenedAt.
     */
    suspend fun select(localId: String) = context.dataStore.edit { preferences ->
        preferences[selectedKey] = localId
        val current = preferences[profilesKey]?.let(::decodeList)
            ?: preferences[profileKey]?.let { listOf(decode(it)) }
            .orEmpty()
        preferences[profilesKey] = encodeList(
            current.map { server ->
                if (server.localId == localId) server.copy(lastOpenedAt = System.currentTimeMillis()) else server
            },
        )
    }

    suspend fun remove(localId: String) = context.dataStore.edit { preferences ->
        val current = preferences[profilesKey]?.let(::decodeList).orEmpty()
        val updated = current.filterNot { it.localId == localId }
        preferences[profilesKey] = encodeList(updated)
        if (preferences[selectedKey] == localId) {
            // Selection moves to the first remaining profile in stored order, not the sorted order
            // of servers, or is cleared when none remain.
            updated.firstOrNull()?.localId?.let { preferences[selectedKey] = it } ?: preferences.remove(selectedKey)
        }
    }

    fun draft(baseUrl: String) = ServerProfile(
        localId = UUID.randomUUID().toString(),
        displayName = URI(baseUrl).host ?: baseUrl,
        baseUrl = baseUrl.trimEnd('/'),
        instanceId = "",
        instanceName = "",
        serverVersion = "",
    )

    fun create(baseUrl: String, info: InstanceInfo, localId: String = UUID.randomUUID().toString()) = ServerProfile(
        localId = localId,
        displayName = info.name,
        baseUrl = baseUrl.trimEnd('/'),
        instanceId = info.instanceId,
        instanceName = info.name,
        serverVersion = info.serverVersion,
    )

    private fun encode(value: ServerProfile) = JSONObject()
        .put("localId", value.localId)
        .put("displayName", value.displayName)
        .put("baseUrl", value.baseUrl)
        .put("instanceId", value.instanceId)
        .put("instanceName", value.instanceName)
        .put("serverVersion", value.serverVersion)
        .put("lastOpenedAt", value.lastOpenedAt)
        .toString()

    /**
     * Each profile is encoded to text and parsed back into an object so the array holds nested
     * objects rather than quoted strings.
     */
    private fun encodeList(values: List<ServerProfile>) = JSONArray().also { array ->
        values.forEach { array.put(JSONObject(encode(it))) }
    }.toString()

    private fun decodeList(raw: String) = JSONArray(raw).let { array ->
        List(array.length()) { decode(array.getJSONObject(it).toString()) }
    }

    /**
     * A missing string field makes getString throw, which propagates out of the flow or edit; only
     * lastOpenedAt is optional.
     */
    private fun decode(raw: String) = JSONObject(raw).let { value ->
        ServerProfile(
            localId = value.getString("localId"),
            displayName = value.getString("displayName"),
            baseUrl = value.getString("baseUrl"),
            instanceId = value.getString("instanceId"),
            instanceName = value.getString("instanceName"),
            serverVersion = value.getString("serverVersion"),
            lastOpenedAt = value.optLong("lastOpenedAt", 0L),
        )
    }
}
