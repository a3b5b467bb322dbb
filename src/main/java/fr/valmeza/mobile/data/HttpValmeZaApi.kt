/*
 * The ValmeZaApi implementation over HTTPS: JSON bodies, a bearer token, and ApiException with the
 * HTTP status and the server's message for every refused call. Calls that have an extension file
 * of their own go through it.
 */
package fr.valmeza.mobile.data

import fr.valmeza.mobile.domain.ContainerItem
import fr.valmeza.mobile.domain.ContainerPhoto
import fr.valmeza.mobile.domain.ContainerRecord
import fr.valmeza.mobile.domain.ContainerSummary
import fr.valmeza.mobile.domain.ContainerTypeRecord
import fr.valmeza.mobile.domain.CurrentUser
import fr.valmeza.mobile.domain.Dashboard
import fr.valmeza.mobile.domain.ImportChangeSet
import fr.valmeza.mobile.domain.ImportPreview
import fr.valmeza.mobile.domain.ImportResult
import fr.valmeza.mobile.domain.InstanceInfo
import fr.valmeza.mobile.domain.ItemSearchResult
import fr.valmeza.mobile.domain.LabelPrintItem
import fr.valmeza.mobile.domain.LocationRecord
import fr.valmeza.mobile.domain.LocationSearchResult
import fr.valmeza.mobile.domain.RecentChange
import fr.valmeza.mobile.domain.ScannedContainer
import fr.valmeza.mobile.domain.SearchResult
import fr.valmeza.mobile.domain.UserRecord
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.ProtocolException
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Every endpoint method builds its URL from api(baseUrl), hands it to request, requestBytes or
 * send, and turns the JSON text into domain records with the parse helpers below. The class has no
 * fields, only the companion size limits, so nothing carries over from one call to the next.
 */
class HttpValmeZaApi : ValmeZaApi {
    fun normalize(baseUrl: String) = baseUrl.trim().trimEnd('/')

    /**
     * URLEncoder encodes for HTML forms, where a space becomes "+". Replacing that with "%20"
     * makes the text fit a path segment or a query value. A literal plus sign is already "%2B" at
     * that point, so only spaces change: "Boîte A" gives "Bo%C3%AEte%20A".
     */
    fun encode(segment: String): String = URLEncoder.encode(segment, "UTF-8").replace("+", "%20")

    /**
     * The JSON text path. Kotlin's toByteArray and String(bytes) both use UTF-8, so the body is
     * sent as UTF-8 and the reply is read as UTF-8. The reply is capped at MAX_JSON_BYTES.
     */
    suspend fun request(url: String, method: String = "GET", body: String? = null, token: String? = null): String =
        String(send(url, method, token, body?.toByteArray(), "application/json", MAX_JSON_BYTES))

    /**
     * The binary path for downloads. A token is required, and the caller sets the size cap, such
     * as MAX_FILE_BYTES for exports, backups and photos.
     */
    suspend fun requestBytes(url: String, token: String, maxBytes: Int, method: String = "GET", body: String? = null): ByteArray =
        send(url, method, token, body?.toByteArray(), "application/json", maxBytes)

    /**
     * The single transport that request, requestBytes and the photo and restore uploads all share.
     * The blocking connection work runs on Dispatchers.IO so that callers on the main dispatcher
     * do not block.
     */
    private suspend fun send(
        url: String,
        method: String,
        token: String?,
        body: ByteArray?,
        contentType: String,
        maxBytes: Int,
    ): ByteArray = withContext(Dispatchers.IO) {
        // Any failure to parse or open the URL, for example a base URL without a scheme, becomes
        // an ApiException with no HTTP status.
        val connection = try {
            URL(url).openConnection() as HttpURLConnection
        } catch (error: Exception) {
            throw ApiException("Adresse de serveur invalide : $url")
        }
        try {
            try {
                connection.requestMethod = method
            } catch (unsupported: ProtocolException) {
                // The JVM's HttpURLConnection knows no PATCH (Android's does): tunnel it through POST.
                connection.requestMethod = "POST"
                connection.setRequestProperty("X-HTTP-Method-Override", method)
            }
            // The connect limit is 15 s. The 60 s read limit applies to each blocking read, not to
            // the whole transfer, so a slow but steady download can run longer.
            connection.connectTimeout = 15_000
            connection.readTimeout = 60_000
            connection.setRequestProperty("Accept", "application/json")
            // The Authorization header is added only when a token is given. The instance call
            // passes none.
            token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
            // Output is enabled only when there is a body. GET and DELETE calls pass null, so they
            // send no Content-Type and no body.
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", contentType)
                connection.outputStream.use { it.write(body) }
            }
            // Reading responseCode sends the request, including any body written above, and waits
            // for the headers. An IOException here is reported as "Serveur injoignable".
            val status = connection.responseCode
            if (status !in 200..299) {
                // errorStream can be null when the server sent no body. orEmpty then gives "", and
                // the next line's parse of that fails.
                val text = connection.errorStream?.use { String(it.readBytes()) }.orEmpty()
                // An empty or non-JSON body (an HTML proxy page, for example) makes JSONObject
                // throw, and runCatching turns that into null. A JSON body without "detail" gives
                // "".
                val message = runCatching { JSONObject(text).optString("detail") }.getOrNull()
                // Either case falls back to the generic text with the status, for example "Erreur
                // du serveur (HTTP 502)". The status is kept on the exception so callers such as
                // friendlyItemError can branch on 404 or 409.
                throw ApiException(message?.ifBlank { null } ?: "Erreur du serveur (HTTP $status)", status)
            }
            connection.inputStream.use { input ->
                val out = ByteArrayOutputStream()
                // The body is read in 16 KiB chunks into a growing in-memory buffer.
                val buffer = ByteArray(16 * 1024)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    // The check comes before the write, so the buffer never holds more than
                    // maxBytes. A reply of exactly maxBytes passes, and one byte more is refused.
                    if (out.size() + read > maxBytes) throw ApiException("Réponse trop volumineuse (plus de $maxBytes octets).")
                    out.write(buffer, 0, read)
                }
                out.toByteArray()
            }
        } catch (error: IOException) {
            // Connection, write and read failures (refused connection, timeout, TLS error) all get
            // this text. When the exception has no message, its simple class name is used instead,
            // for example SocketTimeoutException.
            throw ApiException("Serveur injoignable : ${error.message ?: error.javaClass.simpleName}")
        } finally {
            // Runs on success and on every failure, so the connection is released whichever
            // exception leaves the block.
            connection.disconnect()
        }
    }

    /**
     * org.json's isNull is true both for a missing key and for an explicit JSON null, and both
     * give Kotlin null here. getString turns a number into its text, so 12 becomes "12".
     */
    private fun JSONObject.text(key: String): String? = if (isNull(key)) null else getString(key)

    /**
     * Parses a JSON array of objects into a list in the same order. An element that is not an
     * object makes getJSONObject throw a JSONException.
     */
    private fun <T> list(raw: String, parse: (JSONObject) -> T): List<T> =
        JSONArray(raw).let { array -> List(array.length()) { parse(array.getJSONObject(it)) } }

    /**
     * A missing array gives an empty list. The !! is reached only when the length is above zero,
     * so the array is never null there.
     */
    private fun strings(array: JSONArray?): List<String> = List(array?.length() ?: 0) { array!!.getString(it) }

    /**
     * id, reference, name, type, location and version are required, and getString or getInt throws
     * if one is missing. status defaults to "active" and item_count to 0.
     */
    fun parseContainer(json: JSONObject) = ContainerRecord(
        id = json.getString("id"),
        reference = json.getString("reference"),
        name = json.getString("name"),
        typeId = json.getString("container_type_id"),
        locationId = json.getString("location_id"),
        description = json.text("description"),
        status = json.optString("status", "active"),
        version = json.getInt("version"),
        itemCount = json.optInt("item_count"),
        primaryPhotoId = json.text("primary_photo_id"),
    )

    /**
     * quantity is null when it is absent or JSON null. Otherwise it is read as a Double, so 3
     * arrives as 3.0.
     */
    fun parseContainerItem(json: JSONObject) = ContainerItem(
        id = json.getString("id"),
        name = json.getString("name"),
        quantity = if (json.isNull("quantity")) null else json.getDouble("quantity"),
        position = json.text("position"),
        notes = json.text("notes"),
        version = json.getInt("version"),
    )

    /**
     * A missing code gives "", sort_order gives 0, and is_active defaults to true.
     */
    fun parseContainerType(json: JSONObject) = ContainerTypeRecord(
        id = json.getString("id"),
        code = json.optString("code"),
        name = json.getString("name"),
        sortOrder = json.optInt("sort_order"),
        active = json.optBoolean("is_active", true),
    )

    /**
     * parent_id, code and description may be missing or null. A null parentId marks a root
     * location.
     */
    fun parseLocation(json: JSONObject) = LocationRecord(
        id = json.getString("id"),
        parentId = json.text("parent_id"),
        name = json.getString("name"),
        code = json.text("code"),
        description = json.text("description"),
        active = json.optBoolean("is_active", true),
    )

    /**
     * display_name defaults to "". role and username are required.
     */
    fun parseUser(json: JSONObject) = UserRecord(
        id = json.getString("id"),
        username = json.getString("username"),
        displayName = json.optString("display_name"),
        role = json.getString("role"),
        active = json.optBoolean("is_active", true),
    )

    fun parsePhoto(json: JSONObject) = ContainerPhoto(json.getString("id"), json.getString("url"))

    /**
     * Keeps the subset of container fields that the scan result screen uses.
     */
    private fun parseScanned(json: JSONObject) = ScannedContainer(
        id = json.getString("id"),
        reference = json.getString("reference"),
        name = json.getString("name"),
        description = json.text("description"),
        itemCount = json.optInt("item_count"),
        primaryPhotoId = json.text("primary_photo_id"),
    )

    /**
     * A missing count reads as 0.
     */
    private fun changeSet(json: JSONObject) = ImportChangeSet(json.optInt("create"), json.optInt("existing"))

    private fun api(baseUrl: String) = "${normalize(baseUrl)}/api/v1"

    /**
     * This call sends no token, so it can identify a server before anyone signs in. Missing
     * version fields come back as "".
     */
    override suspend fun instance(baseUrl: String): InstanceInfo =
        JSONObject(request("${api(baseUrl)}/instance")).let {
            InstanceInfo(it.getString("instance_id"), it.getString("name"), it.optString("server_version"), it.optString("api_version"))
        }

    override suspend fun login(baseUrl: String, username: String, password: String): String =
        loginRequest(username, password, baseUrl)

    override suspend fun me(baseUrl: String, token: String): CurrentUser? =
        JSONObject(request("${api(baseUrl)}/auth/me", token = token)).let {
            CurrentUser(it.getString("id"), it.getString("username"), it.optString("display_name"), it.getString("role"))
        }

    /**
     * Every counter is required and throws if missing. Storage sizes are read as Long because they
     * can exceed Int. The recent_changes array is turned back into text so that the shared list
     * helper can parse it.
     */
    override suspend fun dashboard(baseUrl: String, token: String): Dashboard =
        JSONObject(request("${api(baseUrl)}/dashboard", token = token)).let { json ->
            Dashboard(
                containerCount = json.getInt("container_count"),
                emptyContainerCount = json.getInt("empty_container_count"),
                objectCount = json.getInt("object_count"),
                containersWithoutLocation = json.getInt("containers_without_location"),
                containersWithoutPhoto = json.getInt("containers_without_photo"),
                photoCount = json.getInt("photo_count"),
                photoBytes = json.getLong("photo_bytes"),
                databaseBytes = json.getLong("database_bytes"),
                backupBytes = json.getLong("backup_bytes"),
                totalStorageBytes = json.getLong("total_storage_bytes"),
                recentChanges = list(json.getJSONArray("recent_changes").toString()) {
                    RecentChange(it.getString("actor_name"), it.getString("subject"), it.getString("entity_type"), it.getString("action"), it.getString("created_at"))
                },
            )
        }

    override suspend fun users(baseUrl: String, token: String): List<UserRecord> =
        list(request("${api(baseUrl)}/admin/users", token = token), ::parseUser)

    override suspend fun createUser(baseUrl: String, token: String, username: String, displayName: String, password: String, role: String): UserRecord =
        createUserRequest(username, displayName, password, role, baseUrl, token)

    /**
     * The reply body is ignored. A refusal still surfaces as an ApiException thrown by request.
     */
    override suspend fun resetUserPassword(baseUrl: String, token: String, userId: String, password: String) {
        request("${api(baseUrl)}/admin/users/${encode(userId)}/password", "POST", JSONObject().put("password", password).toString(), token)
    }

    /**
     * The PATCH body carries only is_active, and the record returned is the server's updated copy,
     * not the argument.
     */
    override suspend fun setUserActive(baseUrl: String, token: String, user: UserRecord, active: Boolean): UserRecord =
        parseUser(JSONObject(request("${api(baseUrl)}/admin/users/${encode(user.id)}", "PATCH", JSONObject().put("is_active", active).toString(), token)))

    override suspend fun deleteUser(baseUrl: String, token: String, userId: String) {
        request("${api(baseUrl)}/admin/users/${encode(userId)}", "DELETE", token = token)
    }

    override suspend fun locations(baseUrl: String, token: String): List<LocationRecord> =
        list(request("${api(baseUrl)}/locations", token = token), locationParser())

    override suspend fun createLocation(baseUrl: String, token: String, name: String, code: String, parentId: String?, description: String): LocationRecord =
        runCreateLocation(name, code, parentId, description, baseUrl, token)

    override suspend fun updateLocation(baseUrl: String, token: String, value: LocationRecord, name: String, code: String, parentId: String?, description: String): LocationRecord {
        // org.json's put with a Kotlin null removes the key. Blank fields are therefore mapped to
        // JSONObject.NULL so that the server receives an explicit null and clears the value. For
        // example, a code of "  " is trimmed to "", made null, and sent as "code": null.
        val body = JSONObject()
            .put("name", name.trim())
            .put("code", code.trim().ifBlank { null } ?: JSONObject.NULL)
            .put("parent_id", parentId ?: JSONObject.NULL)
            .put("description", description.trim().ifBlank { null } ?: JSONObject.NULL)
            .toString()
        // The reply is parsed into a fresh LocationRecord. Only value.id is read from the old
        // record.
        return parseLocation(JSONObject(request("${api(baseUrl)}/locations/${encode(value.id)}", "PATCH", body, token)))
    }

    override suspend fun deleteLocation(baseUrl: String, token: String, id: String) {
        request("${api(baseUrl)}/locations/${encode(id)}", "DELETE", token = token)
    }

    override suspend fun containers(baseUrl: String, token: String): List<ContainerRecord> =
        list(request("${api(baseUrl)}/containers", token = token), containerParser())

    override suspend fun createContainer(baseUrl: String, token: String, name: String, typeId: String, locationId: String, description: String): ContainerRecord =
        runCreateContainer(name, typeId, locationId, description, baseUrl, token)

    override suspend fun updateContainer(baseUrl: String, token: String, value: ContainerRecord, name: String, typeId: String, locationId: String, description: String): ContainerRecord =
        updateContainerRequest(name, typeId, locationId, description, value, baseUrl, token)

    override suspend fun containerTypes(baseUrl: String, token: String): List<ContainerTypeRecord> =
        list(request("${api(baseUrl)}/container-types", token = token), ::parseContainerType)

    override suspend fun adminContainerTypes(baseUrl: String, token: String): List<ContainerTypeRecord> =
        list(request("${api(baseUrl)}/admin/container-types", token = token), adminContainerTypeParser())

    override suspend fun createContainerType(baseUrl: String, token: String, code: String, name: String, sortOrder: Int): ContainerTypeRecord =
        runCreateContainerType(name, sortOrder, baseUrl, token)

    override suspend fun updateContainerType(baseUrl: String, token: String, value: ContainerTypeRecord, name: String, sortOrder: Int, active: Boolean): ContainerTypeRecord =
        updateContainerTypeRequest(name, sortOrder, active, baseUrl, value, token)

    override suspend fun deleteContainerType(baseUrl: String, token: String, id: String) {
        request("${api(baseUrl)}/admin/container-types/${encode(id)}", "DELETE", token = token)
    }

    override suspend fun containerItems(baseUrl: String, token: String, containerId: String): List<ContainerItem> =
        list(request("${api(baseUrl)}/containers/${encode(containerId)}/items", token = token), ::parseContainerItem)

    override suspend fun addItem(baseUrl: String, token: String, containerId: String, name: String, quantity: Int?, notes: String): ContainerItem =
        runAddItem(name, quantity, notes, baseUrl, containerId, token)

    override suspend fun removeItem(baseUrl: String, token: String, placementId: String, version: Int) {
        // The item's version travels as a query parameter so that the server can compare it with
        // its own counter before it deletes.
        request("${api(baseUrl)}/container-items/${encode(placementId)}?version=$version", "DELETE", token = token)
    }

    override suspend fun updateItemQuantity(baseUrl: String, token: String, item: ContainerItem, quantity: Double): ContainerItem =
        updateItemQuantityRequest(quantity, item, baseUrl, token)

    override suspend fun moveItem(baseUrl: String, token: String, item: ContainerItem, destinationId: String): ContainerItem =
        moveItemRequest(destinationId, item, baseUrl, token)

    override suspend fun search(baseUrl: String, token: String, query: String, locationId: String?, typeId: String?, empty: Boolean, photo: String?): SearchResult {
        // listOfNotNull drops the filters that are not set. q and empty are always sent, so
        // searching "vis" with no filters gives "q=vis&empty=false".
        val parameters = listOfNotNull(
            "q=${encode(query)}",
            locationId?.let { "location_id=${encode(it)}" },
            typeId?.let { "type_id=${encode(it)}" },
            "empty=$empty",
            photo?.let { "photo=${encode(it)}" },
        ).joinToString("&")
        val json = JSONObject(request("${api(baseUrl)}/search?$parameters", token = token))
        return SearchResult(
            containers = list(json.optJSONArray("containers")?.toString() ?: "[]") {
                ContainerSummary(it.getString("id"), it.getString("reference"), it.getString("name"), it.text("description"), it.getString("location_id"), it.optInt("item_count"), it.text("primary_photo_id"))
            },
            items = list(json.optJSONArray("items")?.toString() ?: "[]") {
                ItemSearchResult(
                    it.getString("id"), it.getString("name"), it.getString("container_id"), it.getString("container_reference"),
                    it.getString("container_name"), it.optString("location"), if (it.isNull("quantity")) null else it.getDouble("quantity"), it.text("position"),
                )
            },
            locations = list(json.optJSONArray("locations")?.toString() ?: "[]") {
                LocationSearchResult(it.getString("id"), it.text("parent_id"), it.getString("name"), it.text("code"))
            },
        )
    }

    /**
     * Both segments come from a parsed label and are encoded, so a slash inside a token cannot
     * split the path.
     */
    override suspend fun containerByQr(baseUrl: String, token: String, instanceId: String, qrToken: String): ScannedContainer =
        parseScanned(JSONObject(request("${api(baseUrl)}/qr/${encode(instanceId)}/${encode(qrToken)}", token = token)))

    override suspend fun labelsPDF(baseUrl: String, token: String, items: List<LabelPrintItem>): ByteArray =
        labelsPdfRequest(items, baseUrl, token)

    override suspend fun containerPhotos(baseUrl: String, token: String, containerId: String): List<ContainerPhoto> =
        list(request("${api(baseUrl)}/containers/${encode(containerId)}/photos", token = token), containerPhotoParser())

    override suspend fun addContainerPhoto(baseUrl: String, token: String, containerId: String, jpeg: ByteArray): ContainerPhoto =
        parsePhoto(JSONObject(String(send("${api(baseUrl)}/containers/${encode(containerId)}/photos", "POST", token, jpeg, "image/jpeg", MAX_JSON_BYTES))))

    override suspend fun photoBytes(baseUrl: String, token: String, url: String): ByteArray =
        requestBytes(if (url.startsWith("https://")) url else normalize(baseUrl) + url, token, MAX_FILE_BYTES)

    override suspend fun setPrimaryPhoto(baseUrl: String, token: String, containerId: String, photoId: String) {
        request("${api(baseUrl)}/containers/${encode(containerId)}/photos/${encode(photoId)}/primary", "POST", "{}", token)
    }

    override suspend fun deleteContainerPhoto(baseUrl: String, token: String, containerId: String, photoId: String) {
        request("${api(baseUrl)}/containers/${encode(containerId)}/photos/${encode(photoId)}", "DELETE", token = token)
    }

    override suspend fun deleteContainerPermanently(baseUrl: String, token: String, id: String, reference: String) {
        // The container's reference is repeated in the query next to its id, matching what the
        // user must type in the purge dialog.
        request("${api(baseUrl)}/containers/${encode(id)}/permanent?reference=${encode(reference)}", "DELETE", token = token)
    }

    override suspend fun previewImport(baseUrl: String, token: String, json: String): ImportPreview {
        // A malformed local file is refused here, before any network call, with its own message.
        val data = try { JSONObject(json) } catch (_: JSONException) { throw ApiException("Fichier JSON invalide.") }
        // The file's object is wrapped as {"data": ...} for the preview endpoint.
        val payload = JSONObject().put("data", data).toString()
        val result = JSONObject(request("${api(baseUrl)}/import/preview", "POST", payload, token))
        return ImportPreview(
            valid = result.getBoolean("valid"),
            locations = changeSet(result.getJSONObject("locations")),
            containers = changeSet(result.getJSONObject("containers")),
            items = changeSet(result.getJSONObject("items")),
            errors = strings(result.optJSONArray("errors")),
            warnings = strings(result.optJSONArray("warnings")),
        )
    }

    override suspend fun applyImport(baseUrl: String, token: String, json: String, policy: String): ImportResult =
        runApplyImport(json, policy, baseUrl, token)

    override suspend fun exportInventory(baseUrl: String, token: String, format: String): ByteArray =
        requestBytes("${api(baseUrl)}/export?format=${encode(format)}", token, MAX_FILE_BYTES)

    override suspend fun downloadBackup(baseUrl: String, token: String): ByteArray =
        requestBytes("${api(baseUrl)}/backup", token, MAX_FILE_BYTES)

    override suspend fun stageRestore(baseUrl: String, token: String, archive: ByteArray): String =
        JSONObject(String(send("${api(baseUrl)}/restore", "POST", token, archive, "application/zip", MAX_JSON_BYTES))).getString("message")

    override suspend fun changePassword(baseUrl: String, token: String, currentPassword: String, newPassword: String) =
        runChangePassword(currentPassword, newPassword, baseUrl, token)

    private companion object {
        // 8 MiB for JSON replies.
        const val MAX_JSON_BYTES = 8 * 1024 * 1024
        // 200 MiB for downloaded files such as photos, exports and backups.
        const val MAX_FILE_BYTES = 200 * 1024 * 1024
    }
}
