/*
 * Stand-in for the inventory server, which can't be had here: a small working replacement written
 * from the app's HTTP client (HttpValmeZaApi and its extension files: the same paths, methods, JSON
 * keys and status codes). It serves HTTPS on localhost with the self-signed certificate of
 * stubs/tls and keeps one instance's data in memory: users, locations, container types,
 * containers, items, photos, recent changes, labels PDF, import, export, backup and restore
 * staging. One administrator is seeded: admin / admin-pass.
 * Start: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=fr.valmeza.stub.InventoryStubKt -Dvalmeza.stub.port=8443
 */
package fr.valmeza.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.time.Instant
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

class InventoryStub(val instanceId: String = UUID.randomUUID().toString(), val name: String = "Inventaire ValmeZa") {
    class Fail(val status: Int, message: String) : Exception(message)
    class Reply(val bytes: ByteArray, val type: String = "application/json", val status: Int = 200)

    class User(val id: String, var username: String, var displayName: String, var role: String, var active: Boolean, var password: String)
    class Location(val id: String, var parentId: String?, var name: String, var code: String?, var description: String?)
    class Type(val id: String, val code: String, var name: String, var sortOrder: Int, var active: Boolean)
    class Container(
        val id: String, var reference: String, var name: String, var typeId: String, var locationId: String?,
        var description: String?, var version: Int, var qrToken: String, var primaryPhotoId: String?,
    )
    class Item(val id: String, var containerId: String, var name: String, var quantity: Double?, var position: String?, var notes: String?, var version: Int)
    class Photo(val id: String, val containerId: String, val bytes: ByteArray)
    class Change(val actor: String, val subject: String, val entity: String, val action: String, val at: String)

    val users = mutableListOf(User("u-admin", "admin", "Administrateur", "ADMIN", true, "admin-pass"))
    val tokens = mutableMapOf<String, String>()
    val locations = mutableListOf<Location>()
    val types = mutableListOf<Type>()
    val containers = mutableListOf<Container>()
    val items = mutableListOf<Item>()
    val photos = mutableListOf<Photo>()
    val changes = mutableListOf<Change>()
    var backupBytes = 0L
    var stagedRestore: JSONObject? = null
    private var counter = 0

    private class Call(val exchange: HttpExchange, val groups: List<String>, val user: User?) {
        val query: Map<String, String> = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.contains('=') }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val bytes: ByteArray = exchange.requestBody.readBytes()
        val json: JSONObject by lazy {
            runCatching { JSONObject(String(bytes)) }.getOrElse { throw Fail(400, "Corps de requête JSON invalide.") }
        }
        val me get() = user!!
    }

    private class Route(val method: String, val pattern: Regex, val auth: Boolean, val admin: Boolean, val handle: (Call) -> Any)

    private val routes = mutableListOf<Route>()

    private fun route(method: String, path: String, auth: Boolean = true, admin: Boolean = false, handle: (Call) -> Any) {
        routes += Route(method, Regex("/api/v1" + path.replace("{}", "([^/]+)")), auth, admin, handle)
    }

    private fun nextId(prefix: String) = "$prefix-${++counter}"

    private fun log(call: Call, entity: String, action: String, subject: String) {
        changes += Change(call.me.displayName, subject, entity, action, Instant.now().toString())
    }

    private fun JSONObject.text(key: String): String? = if (!has(key) || isNull(key)) null else getString(key).trim().ifEmpty { null }
    private fun JSONObject.required(key: String, what: String) = text(key) ?: throw Fail(400, "$what est obligatoire.")
    private fun <T> MutableList<T>.find(id: String, what: String, key: (T) -> String) = firstOrNull { key(it) == id } ?: throw Fail(404, "$what introuvable.")
    private fun container(id: String) = containers.find(id, "Contenant") { it.id }
    private fun checkVersion(given: Int?, current: Int, name: String) {
        if (given != null && given != current) throw Fail(409, "Version périmée : « $name » a été modifié entre-temps.")
    }

    fun userJson(u: User) = JSONObject().put("id", u.id).put("username", u.username).put("display_name", u.displayName)
        .put("role", u.role).put("is_active", u.active)
    fun locationJson(l: Location) = JSONObject().put("id", l.id).put("parent_id", l.parentId ?: JSONObject.NULL).put("name", l.name)
        .put("code", l.code ?: JSONObject.NULL).put("description", l.description ?: JSONObject.NULL).put("is_active", true)
    fun typeJson(t: Type) = JSONObject().put("id", t.id).put("code", t.code).put("name", t.name).put("sort_order", t.sortOrder).put("is_active", t.active)
    fun itemCount(c: Container) = items.count { it.containerId == c.id }
    fun containerJson(c: Container) = JSONObject().put("id", c.id).put("reference", c.reference).put("name", c.name)
        .put("container_type_id", c.typeId).put("location_id", c.locationId ?: "")
        .put("description", c.description ?: JSONObject.NULL).put("status", "active").put("version", c.version)
        .put("item_count", itemCount(c)).put("primary_photo_id", c.primaryPhotoId ?: JSONObject.NULL).put("qr_token", c.qrToken)
    fun itemJson(i: Item) = JSONObject().put("id", i.id).put("name", i.name).put("quantity", i.quantity ?: JSONObject.NULL)
        .put("position", i.position ?: JSONObject.NULL).put("notes", i.notes ?: JSONObject.NULL).put("version", i.version)
    fun photoJson(p: Photo) = JSONObject().put("id", p.id).put("url", "/api/v1/photos/${p.id}")
    fun qrText(c: Container) = "valmeza://container/$instanceId/${c.qrToken}"
    private fun array(values: List<JSONObject>) = JSONArray().also { a -> values.forEach { a.put(it) } }

    fun exportDocument(): JSONObject = JSONObject().put("format", "valmeza-export").put("version", 1).put("instance_id", instanceId)
        .put("locations", array(locations.map(::locationJson)))
        .put("container_types", array(types.map(::typeJson)))
        .put("containers", array(containers.map(::containerJson)))
        .put("items", array(items.map { itemJson(it).put("container_id", it.containerId) }))
        .put("photos", array(photos.map { JSONObject().put("id", it.id).put("container_id", it.containerId) }))

    init {
        route("GET", "/instance", auth = false) {
            JSONObject().put("instance_id", instanceId).put("name", name).put("server_version", "1.4.0-stub").put("api_version", "1")
        }
        route("POST", "/auth/login", auth = false) { call ->
            val user = users.firstOrNull { it.username == call.json.optString("username") && it.password == call.json.optString("password") }
                ?: throw Fail(401, "Identifiants invalides.")
            if (!user.active) throw Fail(403, "Ce compte est désactivé.")
            val token = UUID.randomUUID().toString()
            tokens[token] = user.id
            JSONObject().put("access_token", token).put("token_type", "bearer")
        }
        route("GET", "/auth/me") { userJson(it.me) }
        route("POST", "/auth/password") { call ->
            if (call.json.optString("current_password") != call.me.password) throw Fail(400, "Le mot de passe actuel est incorrect.")
            call.me.password = newPassword(call.json.optString("new_password"))
            tokens.values.removeAll { it == call.me.id }
            JSONObject()
        }
        route("GET", "/dashboard") {
            val photoBytes = photos.sumOf { it.bytes.size.toLong() }
            val database = exportDocument().toString().toByteArray().size.toLong()
            JSONObject().put("container_count", containers.size).put("empty_container_count", containers.count { itemCount(it) == 0 })
                .put("object_count", items.size).put("containers_without_location", containers.count { it.locationId == null })
                .put("containers_without_photo", containers.count { c -> photos.none { it.containerId == c.id } })
                .put("photo_count", photos.size).put("photo_bytes", photoBytes).put("database_bytes", database)
                .put("backup_bytes", backupBytes).put("total_storage_bytes", photoBytes + database + backupBytes)
                .put("recent_changes", array(changes.takeLast(20).reversed().map {
                    JSONObject().put("actor_name", it.actor).put("subject", it.subject).put("entity_type", it.entity)
                        .put("action", it.action).put("created_at", it.at)
                }))
        }
        userRoutes()
        locationRoutes()
        typeRoutes()
        containerRoutes()
        itemRoutes()
        photoRoutes()
        fileRoutes()
    }

    private fun newPassword(value: String): String {
        if (value.length < 8) throw Fail(400, "Le mot de passe doit contenir au moins 8 caractères.")
        return value
    }

    private fun userRoutes() {
        route("GET", "/admin/users", admin = true) { JSONArray(users.map(::userJson)) }
        route("POST", "/admin/users", admin = true) { call ->
            val username = call.json.required("username", "Le nom d’utilisateur")
            if (users.any { it.username.equals(username, ignoreCase = true) }) throw Fail(409, "Ce nom d’utilisateur est déjà pris.")
            val role = call.json.optString("role")
            if (role !in listOf("ADMIN", "USER")) throw Fail(400, "Rôle inconnu : $role.")
            val user = User(nextId("u"), username, call.json.text("display_name") ?: username, role, true, newPassword(call.json.optString("password")))
            users += user
            log(call, "utilisateur", "création", user.username)
            userJson(user)
        }
        route("PATCH", "/admin/users/{}", admin = true) { call ->
            val user = users.find(call.groups[0], "Utilisateur") { it.id }
            if (user.id == call.me.id) throw Fail(400, "Vous ne pouvez pas désactiver votre propre compte.")
            user.active = call.json.getBoolean("is_active")
            if (!user.active) tokens.values.removeAll { it == user.id }
            log(call, "utilisateur", if (user.active) "activation" else "désactivation", user.username)
            userJson(user)
        }
        route("POST", "/admin/users/{}/password", admin = true) { call ->
            val user = users.find(call.groups[0], "Utilisateur") { it.id }
            user.password = newPassword(call.json.optString("password"))
            tokens.values.removeAll { it == user.id }
            JSONObject()
        }
        route("DELETE", "/admin/users/{}", admin = true) { call ->
            val user = users.find(call.groups[0], "Utilisateur") { it.id }
            if (user.id == call.me.id) throw Fail(400, "Vous ne pouvez pas supprimer votre propre compte.")
            users -= user
            tokens.values.removeAll { it == user.id }
            log(call, "utilisateur", "suppression", user.username)
            JSONObject()
        }
    }

    private fun locationRoutes() {
        route("GET", "/locations") { JSONArray(locations.map(::locationJson)) }
        fun parent(call: Call, self: String?): String? {
            val parentId = call.json.text("parent_id") ?: return null
            var cursor: String? = parentId
            while (cursor != null) {
                if (cursor == self) throw Fail(400, "Une localisation ne peut pas être placée sous elle-même.")
                cursor = (locations.firstOrNull { it.id == cursor } ?: throw Fail(400, "Localisation parente inconnue.")).parentId
            }
            return parentId
        }
        route("POST", "/locations") { call ->
            val location = Location(nextId("l"), parent(call, null), call.json.required("name", "Le nom"), call.json.text("code"), call.json.text("description"))
            locations += location
            log(call, "localisation", "création", location.name)
            locationJson(location)
        }
        route("PATCH", "/locations/{}") { call ->
            val location = locations.find(call.groups[0], "Localisation") { it.id }
            val name = call.json.required("name", "Le nom")
            location.parentId = parent(call, location.id)
            location.name = name
            location.code = call.json.text("code")
            location.description = call.json.text("description")
            log(call, "localisation", "modification", location.name)
            locationJson(location)
        }
        route("DELETE", "/locations/{}") { call ->
            val location = locations.find(call.groups[0], "Localisation") { it.id }
            if (locations.any { it.parentId == location.id }) throw Fail(409, "Cette localisation contient d’autres localisations.")
            if (containers.any { it.locationId == location.id }) throw Fail(409, "Cette localisation contient des contenants.")
            locations -= location
            log(call, "localisation", "suppression", location.name)
            JSONObject()
        }
    }

    private fun typeRoutes() {
        route("GET", "/container-types") { JSONArray(types.filter { it.active }.sortedBy { it.sortOrder }.map(::typeJson)) }
        route("GET", "/admin/container-types", admin = true) { JSONArray(types.sortedBy { it.sortOrder }.map(::typeJson)) }
        fun name(call: Call, self: Type?): String {
            val name = call.json.required("name", "Le nom")
            if (types.any { it !== self && it.name.equals(name, ignoreCase = true) }) throw Fail(409, "Le type « $name » existe déjà.")
            return name
        }
        route("POST", "/admin/container-types", admin = true) { call ->
            val name = name(call, null)
            val code = call.json.text("code") ?: name.uppercase().replace(Regex("[^A-Z0-9]+"), "_").trim('_').ifEmpty { nextId("TYPE") }
            val type = Type(nextId("t"), code, name, call.json.optInt("sort_order"), true)
            types += type
            log(call, "type", "création", type.name)
            typeJson(type)
        }
        route("PATCH", "/admin/container-types/{}", admin = true) { call ->
            val type = types.find(call.groups[0], "Type de contenant") { it.id }
            type.name = name(call, type)
            type.sortOrder = call.json.optInt("sort_order", type.sortOrder)
            type.active = call.json.optBoolean("is_active", type.active)
            log(call, "type", "modification", type.name)
            typeJson(type)
        }
        route("DELETE", "/admin/container-types/{}", admin = true) { call ->
            val type = types.find(call.groups[0], "Type de contenant") { it.id }
            if (containers.any { it.typeId == type.id }) throw Fail(409, "Le type « ${type.name} » est utilisé par des contenants.")
            types -= type
            log(call, "type", "suppression", type.name)
            JSONObject()
        }
    }

    private fun containerRoutes() {
        route("GET", "/containers") { JSONArray(containers.map(::containerJson)) }
        fun fields(call: Call, c: Container) {
            val name = call.json.required("name", "Le nom")
            val type = types.firstOrNull { it.id == call.json.text("container_type_id") && it.active } ?: throw Fail(400, "Type de contenant inconnu.")
            val location = locations.firstOrNull { it.id == call.json.text("location_id") } ?: throw Fail(400, "Localisation inconnue.")
            c.name = name
            c.typeId = type.id
            c.locationId = location.id
            c.description = call.json.text("description")
        }
        route("POST", "/containers") { call ->
            val reference = generateSequence(containers.size + 1) { it + 1 }.map { "C-%04d".format(it) }.first { r -> containers.none { it.reference == r } }
            val container = Container(nextId("c"), reference, "", "", null, null, 1, UUID.randomUUID().toString().replace("-", ""), null)
            fields(call, container)
            containers += container
            log(call, "contenant", "création", container.name)
            containerJson(container)
        }
        route("PATCH", "/containers/{}") { call ->
            val container = container(call.groups[0])
            checkVersion(call.json.optInt("version"), container.version, container.name)
            fields(call, container)
            container.version++
            log(call, "contenant", "modification", container.name)
            containerJson(container)
        }
        route("DELETE", "/containers/{}/permanent") { call ->
            val container = container(call.groups[0])
            if (call.query["reference"] != container.reference) throw Fail(400, "La référence saisie ne correspond pas à ${container.reference}.")
            containers -= container
            items.removeAll { it.containerId == container.id }
            photos.removeAll { it.containerId == container.id }
            log(call, "contenant", "suppression", container.name)
            JSONObject()
        }
        route("GET", "/qr/{}/{}") { call ->
            val container = containers.firstOrNull { call.groups[0] == instanceId && it.qrToken == call.groups[1] }
                ?: throw Fail(404, "Aucun contenant ne porte cette étiquette sur ce serveur.")
            containerJson(container)
        }
        route("GET", "/search") { call ->
            val query = call.query["q"].orEmpty().trim().lowercase()
            fun hit(vararg texts: String?) = query.isEmpty() || texts.any { it?.lowercase()?.contains(query) == true }
            val found = containers.filter { c ->
                (call.query["location_id"]?.let { it == c.locationId } ?: true) &&
                    (call.query["type_id"]?.let { it == c.typeId } ?: true) &&
                    (call.query["empty"] != "true" || itemCount(c) == 0) &&
                    when (call.query["photo"]) {
                        "with" -> c.primaryPhotoId != null
                        "without" -> photos.none { it.containerId == c.id }
                        else -> true
                    }
            }
            val byId = found.associateBy { it.id }
            val text = query.isNotEmpty()
            JSONObject()
                .put("containers", array(found.filter { hit(it.name, it.reference, it.description) }.map(::containerJson)))
                .put("items", array(if (!text) emptyList() else items.filter { it.containerId in byId && hit(it.name, it.notes) }.map { i ->
                    val c = byId.getValue(i.containerId)
                    itemJson(i).put("container_id", c.id).put("container_reference", c.reference).put("container_name", c.name)
                        .put("location", locations.firstOrNull { it.id == c.locationId }?.name ?: "")
                }))
                .put("locations", array(if (!text) emptyList() else locations.filter { hit(it.name, it.code, it.description) }.map(::locationJson)))
        }
    }

    private fun itemRoutes() {
        route("GET", "/containers/{}/items") { call ->
            val container = container(call.groups[0])
            JSONArray(items.filter { it.containerId == container.id }.map(::itemJson))
        }
        route("POST", "/containers/{}/items") { call ->
            val container = container(call.groups[0])
            val quantity = if (call.json.isNull("quantity")) null else call.json.getDouble("quantity")
            if (quantity != null && quantity <= 0) throw Fail(400, "La quantité doit être positive.")
            val item = Item(nextId("i"), container.id, call.json.required("name", "Le nom"), quantity, call.json.text("position"), call.json.text("notes"), 1)
            items += item
            log(call, "objet", "ajout", "${item.name} → ${container.name}")
            itemJson(item)
        }
        route("PATCH", "/container-items/{}") { call ->
            val item = items.find(call.groups[0], "Objet") { it.id }
            checkVersion(if (call.json.has("version")) call.json.getInt("version") else null, item.version, item.name)
            if (call.json.has("quantity")) {
                val quantity = call.json.getDouble("quantity")
                if (quantity <= 0) throw Fail(400, "La quantité doit être positive.")
                item.quantity = quantity
            }
            call.json.text("container_id")?.let { destination ->
                val target = containers.firstOrNull { it.id == destination } ?: throw Fail(404, "Contenant de destination introuvable.")
                if (target.id == item.containerId) throw Fail(400, "L’objet est déjà dans ce contenant.")
                item.containerId = target.id
                log(call, "objet", "déplacement", "${item.name} → ${target.name}")
            }
            item.version++
            itemJson(item)
        }
        route("DELETE", "/container-items/{}") { call ->
            val item = items.find(call.groups[0], "Objet") { it.id }
            checkVersion(call.query["version"]?.toIntOrNull(), item.version, item.name)
            items -= item
            log(call, "objet", "retrait", item.name)
            JSONObject()
        }
    }

    private fun photoRoutes() {
        route("GET", "/containers/{}/photos") { call ->
            val container = container(call.groups[0])
            JSONArray(photos.filter { it.containerId == container.id }.map(::photoJson))
        }
        route("POST", "/containers/{}/photos") { call ->
            val container = container(call.groups[0])
            val bytes = call.bytes
            if (bytes.size < 4 || bytes[0] != 0xFF.toByte() || bytes[1] != 0xD8.toByte()) throw Fail(400, "Une image JPEG est attendue.")
            val photo = Photo(nextId("p"), container.id, bytes)
            photos += photo
            if (container.primaryPhotoId == null) container.primaryPhotoId = photo.id
            log(call, "photo", "ajout", container.name)
            photoJson(photo)
        }
        route("GET", "/photos/{}") { call -> Reply(photos.find(call.groups[0], "Photo") { it.id }.bytes, "image/jpeg") }
        route("POST", "/containers/{}/photos/{}/primary") { call ->
            val container = container(call.groups[0])
            val photo = photos.firstOrNull { it.id == call.groups[1] && it.containerId == container.id } ?: throw Fail(404, "Photo introuvable.")
            container.primaryPhotoId = photo.id
            log(call, "photo", "principale", container.name)
            JSONObject()
        }
        route("DELETE", "/containers/{}/photos/{}") { call ->
            val container = container(call.groups[0])
            val photo = photos.firstOrNull { it.id == call.groups[1] && it.containerId == container.id } ?: throw Fail(404, "Photo introuvable.")
            photos -= photo
            if (container.primaryPhotoId == photo.id) container.primaryPhotoId = photos.firstOrNull { it.containerId == container.id }?.id
            log(call, "photo", "suppression", container.name)
            JSONObject()
        }
    }

    private fun fileRoutes() {
        route("POST", "/labels/print.pdf") { call ->
            val requested = call.json.optJSONArray("items") ?: throw Fail(400, "Liste d’étiquettes attendue.")
            val pages = mutableListOf<Pair<Pair<Double, Double>, List<String>>>()
            for (index in 0 until requested.length()) {
                val entry = requested.getJSONObject(index)
                val container = container(entry.getString("container_id"))
                var width = entry.getDouble("width_mm")
                var height = entry.getDouble("height_mm")
                if (width <= 0 || height <= 0) throw Fail(400, "Format d’étiquette invalide.")
                val landscape = entry.optString("orientation") == "landscape"
                if (entry.optBoolean("allow_rotate", true) && landscape != (width > height)) width = height.also { height = width }
                repeat(entry.optInt("quantity", 1).coerceAtLeast(0)) {
                    pages += (width to height) to listOf(container.reference, container.name, qrText(container))
                }
            }
            if (pages.isEmpty()) throw Fail(400, "Aucune étiquette à imprimer.")
            Reply(LabelPdf.write(pages), "application/pdf")
        }
        route("GET", "/export") { call ->
            when (call.query["format"]) {
                "json" -> Reply(exportDocument().toString(2).toByteArray())
                "csv" -> Reply(buildString {
                    appendLine("reference;contenant;localisation;objet;quantite;notes")
                    items.forEach { i ->
                        val c = container(i.containerId)
                        val place = locations.firstOrNull { it.id == c.locationId }?.name.orEmpty()
                        appendLine(listOf(c.reference, c.name, place, i.name, i.quantity?.toString().orEmpty(), i.notes.orEmpty())
                            .joinToString(";") { it.replace(";", ",").replace("\n", " ") })
                    }
                }.toByteArray(), "text/csv")
                else -> throw Fail(400, "Format d’export inconnu : ${call.query["format"]}.")
            }
        }
        route("POST", "/import/preview") { call -> ImportRules(this, call.json.optJSONObject("data")).preview() }
        route("POST", "/import/apply") { call ->
            val policy = call.json.optString("conflict_policy")
            if (policy !in listOf("skip", "overwrite")) throw Fail(400, "Politique de conflit inconnue : $policy.")
            val rules = ImportRules(this, call.json.optJSONObject("data"))
            rules.errors.firstOrNull()?.let { throw Fail(400, "Import invalide : $it") }
            rules.apply(policy == "overwrite").also { log(call, "import", "application", "$policy") }
        }
        route("GET", "/backup", admin = true) {
            val out = ByteArrayOutputStream()
            ZipOutputStream(out).use { zip ->
                zip.putNextEntry(ZipEntry("data.json"))
                zip.write(exportDocument().toString().toByteArray())
                photos.forEach { photo ->
                    zip.putNextEntry(ZipEntry("photos/${photo.id}.jpg"))
                    zip.write(photo.bytes)
                }
            }
            backupBytes += out.size()
            Reply(out.toByteArray(), "application/zip")
        }
        route("POST", "/restore", admin = true) { call ->
            val entries = mutableMapOf<String, ByteArray>()
            runCatching {
                ZipInputStream(ByteArrayInputStream(call.bytes)).use { zip ->
                    generateSequence { zip.nextEntry }.forEach { entries[it.name] = zip.readBytes() }
                }
            }
            val data = entries["data.json"]?.let { runCatching { JSONObject(String(it)) }.getOrNull() }
                ?.takeIf { it.optString("format") == "valmeza-export" }
                ?: throw Fail(400, "Archive de sauvegarde invalide : data.json est absent ou illisible.")
            val photoList = data.optJSONArray("photos") ?: JSONArray()
            for (index in 0 until photoList.length()) {
                val id = photoList.getJSONObject(index).getString("id")
                if ("photos/$id.jpg" !in entries) throw Fail(400, "Archive de sauvegarde incomplète : la photo $id manque.")
            }
            stagedRestore = data
            fun count(key: String) = data.optJSONArray(key)?.length() ?: 0
            JSONObject().put("message", "Sauvegarde vérifiée : ${count("locations")} localisations, ${count("containers")} contenants, " +
                "${count("items")} objets, ${photoList.length()} photos. La restauration sera appliquée au prochain redémarrage du serveur.")
        }
    }

    private fun handle(exchange: HttpExchange) {
        val reply = try {
            synchronized(this) {
                val path = exchange.requestURI.rawPath
                val candidates = routes.filter { it.pattern.matches(path) }
                val method = exchange.requestHeaders.getFirst("X-HTTP-Method-Override") ?: exchange.requestMethod
                val route = candidates.firstOrNull { it.method == method }
                    ?: throw Fail(if (candidates.isEmpty()) 404 else 405, "Ressource inconnue : $method $path")
                val user = if (!route.auth) null else {
                    val header = exchange.requestHeaders.getFirst("Authorization") ?: throw Fail(401, "Authentification requise.")
                    users.firstOrNull { it.id == tokens[header.removePrefix("Bearer ")] && it.active } ?: throw Fail(401, "Session expirée ou invalide.")
                }
                if (route.admin && user?.role != "ADMIN") throw Fail(403, "Action réservée aux administrateurs.")
                val groups = route.pattern.matchEntire(path)!!.groupValues.drop(1).map { URLDecoder.decode(it, "UTF-8") }
                when (val result = route.handle(Call(exchange, groups, user))) {
                    is Reply -> result
                    else -> Reply(result.toString().toByteArray(), status = if (method == "POST") 201 else 200)
                }
            }
        } catch (fail: Fail) {
            Reply(JSONObject().put("detail", fail.message).toString().toByteArray(), status = fail.status)
        } catch (error: Exception) {
            Reply(JSONObject().put("detail", "Requête invalide : ${error.message}").toString().toByteArray(), status = 400)
        }
        exchange.responseHeaders.add("Content-Type", reply.type)
        exchange.sendResponseHeaders(reply.status, reply.bytes.size.toLong().takeIf { it > 0 } ?: -1)
        exchange.responseBody.use { it.write(reply.bytes) }
    }

    /** Starts serving https://localhost:port (0 picks a free port); stop() the returned server. */
    fun start(port: Int = 0, tls: File = File(System.getProperty("valmeza.stub.tls", "stubs/tls"))): HttpsServer {
        val password = "changeit".toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply { File(tls, "server.p12").inputStream().use { load(it, password) } }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }
        val context = SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) }
        return HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
            httpsConfigurator = HttpsConfigurator(context)
            createContext("/") { handle(it) }
            start()
        }
    }
}

fun main(args: Array<String>) {
    val port = (args.firstOrNull() ?: System.getProperty("valmeza.stub.port", "8443")).toInt()
    val stub = InventoryStub()
    stub.start(port)
    println("Inventory stub on https://localhost:$port (instance ${stub.instanceId}); sign in as admin / admin-pass")
}
