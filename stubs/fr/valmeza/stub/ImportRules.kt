/*
 * Part of the inventory server stand-in: checks an import document (the JSON that its own export
 * writes), counts what it would create and what already exists, and applies it under a conflict
 * policy (skip keeps existing records, overwrite updates them).
 */
package fr.valmeza.stub

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class ImportRules(private val stub: InventoryStub, document: JSONObject?) {
    val errors = mutableListOf<String>()
    private val warnings = mutableListOf<String>()
    private val locations = list(document, "locations")
    private val types = list(document, "container_types")
    private val containers = list(document, "containers")
    private val items = list(document, "items")

    init {
        if (document == null || document.optString("format") != "valmeza-export") errors += "Ce fichier n’est pas un export ValmeZa."
        val locationIds = locations.map { it.optString("id") }.toSet() + stub.locations.map { it.id }
        val typeIds = types.map { it.optString("id") }.toSet() + stub.types.map { it.id }
        val containerIds = containers.map { it.optString("id") }.toSet() + stub.containers.map { it.id }
        locations.forEachIndexed { index, it -> if (it.optString("name").isBlank()) errors += "Localisation n° ${index + 1} sans nom." }
        types.forEachIndexed { index, it -> if (it.optString("name").isBlank()) errors += "Type n° ${index + 1} sans nom." }
        containers.forEachIndexed { index, it ->
            val name = it.optString("name")
            if (name.isBlank()) errors += "Contenant n° ${index + 1} sans nom."
            if (it.optString("container_type_id") !in typeIds) errors += "Contenant « $name » : type inconnu."
            val location = it.optString("location_id")
            if (location.isNotEmpty() && location != "null" && location !in locationIds) {
                warnings += "Contenant « $name » : localisation inconnue, il sera importé sans localisation."
            }
        }
        items.forEachIndexed { index, it ->
            val name = it.optString("name")
            if (name.isBlank()) errors += "Objet n° ${index + 1} sans nom."
            if (it.optString("container_id") !in containerIds) errors += "Objet « $name » : contenant inconnu."
            if (!it.isNull("quantity") && it.has("quantity") && it.optDouble("quantity", 0.0) <= 0) warnings += "Objet « $name » : quantité ignorée."
        }
    }

    private fun list(document: JSONObject?, key: String): List<JSONObject> {
        val array = document?.opt(key) ?: return emptyList<JSONObject>().also { if (document != null) errors += "La liste « $key » manque." }
        if (array !is JSONArray) return emptyList<JSONObject>().also { errors += "« $key » doit être une liste." }
        return List(array.length()) { array.optJSONObject(it) ?: JSONObject().also { errors += "« $key » contient une entrée invalide." } }
    }

    private fun existingContainer(json: JSONObject) =
        stub.containers.firstOrNull { it.id == json.optString("id") || it.reference == json.optString("reference") }

    private fun counts(create: Int, total: Int) = JSONObject().put("create", create).put("existing", total - create)

    fun preview(): JSONObject = JSONObject()
        .put("valid", errors.isEmpty())
        .put("locations", counts(locations.count { json -> stub.locations.none { it.id == json.optString("id") } }, locations.size))
        .put("containers", counts(containers.count { existingContainer(it) == null }, containers.size))
        .put("items", counts(items.count { json -> stub.items.none { it.id == json.optString("id") } }, items.size))
        .put("errors", JSONArray(errors))
        .put("warnings", JSONArray(warnings))

    private fun JSONObject.text(key: String): String? = if (!has(key) || isNull(key)) null else optString(key).ifBlank { null }
    private fun id(json: JSONObject, prefix: String) = json.text("id") ?: "$prefix-${UUID.randomUUID()}"

    fun apply(overwrite: Boolean): JSONObject {
        val result = JSONObject()
        fun <T> merge(kind: String, records: List<JSONObject>, find: (JSONObject) -> T?, create: (JSONObject) -> Unit, update: (T, JSONObject) -> Unit) {
            var created = 0
            var updated = 0
            records.forEach { json ->
                val existing = find(json)
                if (existing == null) { create(json); created++ } else if (overwrite) { update(existing, json); updated++ }
            }
            result.put("${kind}_created", created).put("${kind}_updated", updated)
        }
        types.filter { json -> stub.types.none { it.id == json.optString("id") } }.forEach {
            stub.types += InventoryStub.Type(id(it, "t"), it.optString("code", it.optString("name")), it.getString("name"), it.optInt("sort_order"), it.optBoolean("is_active", true))
        }
        merge("locations", locations, { json -> stub.locations.firstOrNull { it.id == json.optString("id") } },
            { stub.locations += InventoryStub.Location(id(it, "l"), it.text("parent_id"), it.getString("name"), it.text("code"), it.text("description")) },
            { location, json ->
                location.name = json.getString("name")
                location.code = json.text("code")
                location.description = json.text("description")
            })
        val locationIds = stub.locations.map { it.id }.toSet()
        val containerIds = mutableMapOf<String, String>()
        merge("containers", containers, { json -> existingContainer(json)?.also { containerIds[json.optString("id")] = it.id } },
            { json ->
                val reference = json.text("reference")?.takeIf { r -> stub.containers.none { it.reference == r } } ?: "C-${UUID.randomUUID().toString().take(8)}"
                stub.containers += InventoryStub.Container(
                    id(json, "c"), reference, json.getString("name"), json.getString("container_type_id"),
                    json.text("location_id")?.takeIf { it in locationIds }, json.text("description"), 1,
                    json.text("qr_token")?.takeIf { t -> stub.containers.none { it.qrToken == t } } ?: UUID.randomUUID().toString().replace("-", ""), null,
                )
            },
            { container, json ->
                container.name = json.getString("name")
                container.typeId = json.getString("container_type_id")
                container.locationId = json.text("location_id")?.takeIf { it in locationIds }
                container.description = json.text("description")
                container.version++
            })
        merge("items", items, { json -> stub.items.firstOrNull { it.id == json.optString("id") } },
            { json ->
                val container = json.optString("container_id").let { containerIds[it] ?: it }
                stub.items += InventoryStub.Item(id(json, "i"), container, json.getString("name"), json.optDouble("quantity").takeIf { it > 0 }, json.text("position"), json.text("notes"), 1)
            },
            { item, json ->
                item.name = json.getString("name")
                item.quantity = json.optDouble("quantity").takeIf { it > 0 }
                item.notes = json.text("notes")
                item.version++
            })
        return result
    }
}
