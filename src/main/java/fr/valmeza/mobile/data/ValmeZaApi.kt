/*
 * Declares the suspend operations the app performs against a server: instance info, sign-in,
 * users, locations, containers and their types, items, search, QR lookup, labels, photos, import,
 * export, backup and password change. No call holds state: each one takes the server base URL, and
 * every call except instance and login also takes a token string. Results are domain records or
 * lists of them, raw bytes for files, or nothing for deletions and resets.
 */
package fr.valmeza.mobile.data

import fr.valmeza.mobile.domain.ContainerItem
import fr.valmeza.mobile.domain.ContainerPhoto
import fr.valmeza.mobile.domain.ContainerRecord
import fr.valmeza.mobile.domain.ContainerTypeRecord
import fr.valmeza.mobile.domain.CurrentUser
import fr.valmeza.mobile.domain.Dashboard
import fr.valmeza.mobile.domain.ImportPreview
import fr.valmeza.mobile.domain.ImportResult
import fr.valmeza.mobile.domain.InstanceInfo
import fr.valmeza.mobile.domain.LabelPrintItem
import fr.valmeza.mobile.domain.LocationRecord
import fr.valmeza.mobile.domain.ScannedContainer
import fr.valmeza.mobile.domain.SearchResult
import fr.valmeza.mobile.domain.UserRecord

interface ValmeZaApi {
    /**
     * It needs no token, so it can run before any sign-in.
     */
    suspend fun instance(baseUrl: String): InstanceInfo
    /**
     * It takes credentials instead of a token and returns a plain String.
     */
    suspend fun login(baseUrl: String, username: String, password: String): String
    /**
     * The result is nullable, so callers must cope with getting no current user.
     */
    suspend fun me(baseUrl: String, token: String): CurrentUser?
    suspend fun dashboard(baseUrl: String, token: String): Dashboard
    suspend fun users(baseUrl: String, token: String): List<UserRecord>
    suspend fun createUser(
        baseUrl: String,
        token: String,
        username: String,
        displayName: String,
        password: String,
        role: String
    ): UserRecord
    suspend fun resetUserPassword(baseUrl: String, token: String, userId: String, password: String)
    /**
     * It takes the whole record rather than an id, and returns a UserRecord that callers can use
     * in its place.
     */
    suspend fun setUserActive(
        baseUrl: String,
        token: String,
        user: UserRecord,
        active: Boolean
    ): UserRecord
    suspend fun deleteUser(baseUrl: String, token: String, userId: String)
    suspend fun locations(baseUrl: String, token: String): List<LocationRecord>
    /**
     * A null parentId creates the location at the top.
     */
    suspend fun createLocation(
        baseUrl: String,
        token: String,
        name: String,
        code: String,
        parentId: String?,
        description: String
    ): LocationRecord
    /**
     * It receives the current record plus every new field value, not only the changed ones, and
     * returns the resulting record.
     */
    suspend fun updateLocation(
        baseUrl: String,
        token: String,
        value: LocationRecord,
        name: String,
        code: String,
        parentId: String?,
        description: String
    ): LocationRecord
    suspend fun deleteLocation(baseUrl: String, token: String, id: String)
    suspend fun containers(baseUrl: String, token: String): List<ContainerRecord>
    suspend fun createContainer(
        baseUrl: String,
        token: String,
        name: String,
        typeId: String,
        locationId: String,
        description: String
    ): ContainerRecord
    suspend fun updateContainer(
        baseUrl: String,
        token: String,
        value: ContainerRecord,
        name: String,
        typeId: String,
        locationId: String,
        description: String
    ): ContainerRecord
    /**
     * It has the same signature as adminContainerTypes; at this level the two differ only in name.
     */
    suspend fun containerTypes(baseUrl: String, token: String): List<ContainerTypeRecord>
    suspend fun adminContainerTypes(baseUrl: String, token: String): List<ContainerTypeRecord>
    suspend fun createContainerType(
        baseUrl: String,
        token: String,
        code: String,
        name: String,
        sortOrder: Int
    ): ContainerTypeRecord
    /**
     * It has no code parameter, so a type's code cannot be changed through this call.
     */
    suspend fun updateContainerType(
        baseUrl: String,
        token: String,
        value: ContainerTypeRecord,
        name: String,
        sortOrder: Int,
        active: Boolean
    ): ContainerTypeRecord
    suspend fun deleteContainerType(baseUrl: String, token: String, id: String)
    suspend fun containerItems(baseUrl: String, token: String, containerId: String): List<ContainerItem>
    /**
     * Quantity may be null here, while updateItemQuantity takes a non-null Double.
     */
    suspend fun addItem(
        baseUrl: String,
        token: String,
        containerId: String,
        name: String,
        quantity: Int?,
        notes: String
    ): ContainerItem
    /**
     * It needs a version number alongside the placement id instead of the ContainerItem itself.
     */
    suspend fun removeItem(baseUrl: String, token: String, placementId: String, version: Int)
    suspend fun updateItemQuantity(
        baseUrl: String,
        token: String,
        item: ContainerItem,
        quantity: Double
    ): ContainerItem
    suspend fun moveItem(
        baseUrl: String,
        token: String,
        item: ContainerItem,
        destinationId: String
    ): ContainerItem
    /**
     * Only query is required; with the defaults, no location, type or photo filter is passed and
     * empty is false.
     */
    suspend fun search(
        baseUrl: String,
        token: String,
        query: String,
        locationId: String? = null,
        typeId: String? = null,
        empty: Boolean = false,
        photo: String? = null
    ): SearchResult
    /**
     * It needs an instance id as well as the QR token to resolve a container.
     */
    suspend fun containerByQr(
        baseUrl: String,
        token: String,
        instanceId: String,
        qrToken: String
    ): ScannedContainer
    /**
     * It produces one byte array for the whole list of label items.
     */
    suspend fun labelsPDF(baseUrl: String, token: String, items: List<LabelPrintItem>): ByteArray
    suspend fun containerPhotos(baseUrl: String, token: String, containerId: String): List<ContainerPhoto>
    suspend fun addContainerPhoto(
        baseUrl: String,
        token: String,
        containerId: String,
        jpeg: ByteArray
    ): ContainerPhoto
    /**
     * It takes a URL rather than ids, but still with the base URL and token.
     */
    suspend fun photoBytes(baseUrl: String, token: String, url: String): ByteArray
    suspend fun setPrimaryPhoto(baseUrl: String, token: String, containerId: String, photoId: String)
    suspend fun deleteContainerPhoto(baseUrl: String, token: String, containerId: String, photoId: String)
    /**
     * It requires a reference string alongside the id.
     */
    suspend fun deleteContainerPermanently(
        baseUrl: String,
        token: String,
        id: String,
        reference: String
    )
    suspend fun previewImport(baseUrl: String, token: String, json: String): ImportPreview
    /**
     * It takes the same JSON string as previewImport plus a policy string.
     */
    suspend fun applyImport(baseUrl: String, token: String, json: String, policy: String): ImportResult
    suspend fun exportInventory(baseUrl: String, token: String, format: String): ByteArray
    suspend fun downloadBackup(baseUrl: String, token: String): ByteArray
    /**
     * It takes archive bytes, such as those downloadBackup returns, and yields a String.
     */
    suspend fun stageRestore(baseUrl: String, token: String, archive: ByteArray): String
    /**
     * It requires the current password along with the new one.
     */
    suspend fun changePassword(baseUrl: String, token: String, currentPassword: String, newPassword: String)
}
