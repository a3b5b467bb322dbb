/*
 * HOME: the three MainTabs (search, containers, locations) of the signed-in server, and the ways
 * to SCANNER and MENU.
 */
package fr.valmeza.mobile.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import fr.valmeza.mobile.R
import fr.valmeza.mobile.domain.ContainerRecord
import fr.valmeza.mobile.domain.ContainerTypeRecord
import fr.valmeza.mobile.domain.LocationRecord
import fr.valmeza.mobile.domain.ScannedContainer
import fr.valmeza.mobile.domain.SearchResult
import fr.valmeza.mobile.domain.ServerProfile
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.launch

@Composable
internal fun HomeScreen(app: AppState) {
    // With no server or no token, for example right after sign-out, the screen draws nothing
    // instead of failing.
    val profile = app.server.value ?: return
    val token = app.token.value ?: return
    ScreenFrame(app, profile.displayName, actions = {
        TextButton(onClick = { app.go(Screen.SCANNER) }) { Text("Scanner") }
        TextButton(onClick = { app.go(Screen.MENU) }) { Text("Menu") }
    }) {
        // The selected index comes from the enum ordinal, and the tabs are emitted from
        // MainTab.entries in that same order, so index and tab stay aligned.
        TabRow(selectedTabIndex = app.homeTab.value.ordinal) {
            MainTab.entries.forEach { tab ->
                val icon = when (tab) {
                    MainTab.SEARCH -> R.drawable.ic_search
                    MainTab.CONTAINERS -> R.drawable.ic_container
                    MainTab.LOCATIONS -> R.drawable.ic_location
                }
                Tab(
                    selected = app.homeTab.value == tab,
                    onClick = { app.homeTab.value = tab },
                    text = { Text(tab.label, maxLines = 1, style = MaterialTheme.typography.labelSmall) },
                    icon = { Icon(painterResource(icon), contentDescription = null, tint = Color.Unspecified) },
                )
            }
        }
        // Only the chosen tab is composed. Its remembered state, such as the query, the results
        // and open dialogs, is lost when the user switches away.
        when (app.homeTab.value) {
            MainTab.SEARCH -> SearchTab(app, profile, token)
            MainTab.CONTAINERS -> ContainersTab(app, profile, token)
            MainTab.LOCATIONS -> LocationsTab(app, profile, token)
        }
    }
}

/** Opens the container of this id on SCANNED, from the server's current list. */
internal fun AppState.openContainer(profile: ServerProfile, token: String, id: String) {
    scope.launch {
        // The container is looked up in a fresh full list. If no container has that id, first
        // throws, and that message, or the fallback when there is none, goes to globalError.
        runCatching { api.containers(profile.baseUrl, token).first { it.id == id } }
            .onSuccess { record ->
                scanned.value = ScannedContainer(record.id, record.reference, record.name, record.description, record.itemCount, record.primaryPhotoId)
                go(Screen.SCANNED)
            }
            .onFailure { globalError.value = it.message ?: "Contenant introuvable." }
    }
}

@Composable
private fun Hit(title: String, detail: String, onClick: (() -> Unit)?) {
    // A row is clickable only when a handler is given. Location hits pass null, so they are plain
    // text.
    Column(
        Modifier.fillMaxWidth().then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier).padding(vertical = 6.dp),
    ) {
        Text(title, fontWeight = FontWeight.SemiBold)
        // A blank detail line is left out, for example for a location that has no code.
        if (detail.isNotBlank()) Text(detail, color = MaterialTheme.colorScheme.secondary, style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
private fun SearchTab(app: AppState, profile: ServerProfile, token: String) {
    val query = remember { mutableStateOf("") }
    val result = remember { mutableStateOf<SearchResult?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Field("Rechercher", query, modifier = Modifier.weight(1f))
        // Each click starts a new coroutine. On success the old error is cleared. On failure the
        // previous result stays on screen under the error.
        Button(onClick = {
            app.scope.launch {
                runCatching { app.api.search(profile.baseUrl, token, query.value.trim()) }
                    .onSuccess { result.value = it; error.value = null }
                    .onFailure { error.value = it.message }
            }
        }, modifier = Modifier.padding(start = 8.dp)) { Text("Chercher") }
    }
    ErrorText(error.value)
    // Nothing is shown below the search bar until a first search succeeds.
    val found = result.value ?: return
    // "Aucun résultat." appears only when all three sections are empty.
    if (found.containers.isEmpty() && found.items.isEmpty() && found.locations.isEmpty()) {
        Text("Aucun résultat.")
        return
    }
    Column(Modifier.verticalScroll(rememberScrollState())) {
        if (found.containers.isNotEmpty()) Text("Contenants", fontWeight = FontWeight.Bold)
        found.containers.forEach { Hit("${it.reference} · ${it.name}", "${it.itemCount} objet(s)") { app.openContainer(profile, token, it.id) } }
        if (found.items.isNotEmpty()) Text("Objets", fontWeight = FontWeight.Bold)
        found.items.forEach {
            // The quantity prefix uses formatQuantity: 2.0 shows "2 × Vis" and 2.5 shows "2.5 ×
            // Vis". An item with no quantity has no prefix.
            val quantity = it.quantity?.let { q -> "${formatQuantity(q)} × " }.orEmpty()
            // Clicking an item opens the container that holds it, not the item itself.
            Hit("$quantity${it.name}", "${it.containerReference} · ${it.containerName} · ${it.location}") { app.openContainer(profile, token, it.containerId) }
        }
        if (found.locations.isNotEmpty()) Text("Localisations", fontWeight = FontWeight.Bold)
        found.locations.forEach { Hit(it.name, it.code.orEmpty(), null) }
    }
}

@Composable
private fun ContainerForm(
    name: MutableState<String>,
    type: MutableState<String?>,
    location: MutableState<String?>,
    description: MutableState<String>,
    types: List<ContainerTypeRecord>,
    locations: List<LocationRecord>,
) {
    Field("Nom", name)
    // Each option is an id paired with its label. The picker writes the chosen id into the state.
    OptionPicker("Type", types.map { it.id to it.name }, type)
    OptionPicker("Localisation", locations.map { it.id to it.name }, location)
    Field("Description", description)
}

@Composable
private fun ContainersTab(app: AppState, profile: ServerProfile, token: String) {
    val containers = remember { mutableStateOf<List<ContainerRecord>>(emptyList()) }
    val types = remember { mutableStateOf<List<ContainerTypeRecord>>(emptyList()) }
    val locations = remember { mutableStateOf<List<LocationRecord>>(emptyList()) }
    val refresh = remember { mutableIntStateOf(0) }
    val error = remember { mutableStateOf<String?>(null) }
    val addContainer = remember { mutableStateOf(false) }
    val editing = remember { mutableStateOf<ContainerRecord?>(null) }
    val purgeContainer = remember { mutableStateOf<ContainerRecord?>(null) }
    val target = app.dashboardTarget.value
    // The effect runs again when refresh is bumped after a save or delete, or when the dashboard
    // target changes, and it reloads containers, types and locations together.
    LaunchedEffect(refresh.intValue, target) {
        runCatching {
            val all = app.api.containers(profile.baseUrl, token)
            types.value = app.api.containerTypes(profile.baseUrl, token)
            locations.value = app.api.locations(profile.baseUrl, token)
            // The two filter targets reuse search with an empty query to get the matching ids. Any
            // other target, or none, shows the full list.
            val filter = when (target) {
                DashboardTarget.EMPTY_CONTAINERS -> app.api.search(profile.baseUrl, token, "", empty = true)
                DashboardTarget.WITHOUT_PHOTO -> app.api.search(profile.baseUrl, token, "", photo = "without")
                else -> null
            }
            val ids = filter?.containers?.map { it.id }?.toSet()
            // The rows follow the full list's order and are kept only when the search returned
            // their id. For example, 10 containers with 3 matching ids give those 3 in their
            // original order.
            containers.value = if (ids == null) all else all.filter { it.id in ids }
        }.onFailure { if (it !is CancellationException) error.value = it.message }
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        val filterName = when (target) {
            DashboardTarget.EMPTY_CONTAINERS -> "Contenants vides"
            DashboardTarget.WITHOUT_PHOTO -> "Contenants sans photo"
            else -> "Tous les contenants"
        }
        Text(filterName, Modifier.weight(1f), fontWeight = FontWeight.Bold)
        // The reset button appears only for a filter target. DashboardTarget.CONTAINERS already
        // shows everything.
        if (target != null && target != DashboardTarget.CONTAINERS) {
            TextButton(onClick = { app.dashboardTarget.value = null }) { Text("Tout afficher") }
        }
        TextButton(onClick = { error.value = null; addContainer.value = true }) { Text("Nouveau contenant") }
    }
    ErrorText(error.value)
    if (containers.value.isEmpty()) Text("Aucun contenant.")
    LazyColumn {
        // Rows are keyed by container id so that Compose keeps each row's identity across reloads.
        items(containers.value, key = { it.id }) { record ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    // Location and type names are looked up in the loaded lists. An unknown id
                    // shows an empty name.
                    val place = locations.value.firstOrNull { it.id == record.locationId }?.name.orEmpty()
                    val type = types.value.firstOrNull { it.id == record.typeId }?.name.orEmpty()
                    Hit("${record.reference} · ${record.name}", "$type · $place · ${record.itemCount} objet(s)") {
                        app.openContainer(profile, token, record.id)
                    }
                }
                TextButton(onClick = { error.value = null; editing.value = record }) { Text("Modifier") }
                TextButton(onClick = { error.value = null; purgeContainer.value = record }) { Text("Supprimer") }
            }
            HorizontalDivider()
        }
    }
    // One dialog serves both actions: a null record means create, and a record means edit.
    val shown = editing.value
    if (addContainer.value || shown != null) {
        // Keying remember on the shown record resets the fields when another record is opened for
        // editing.
        val name = remember(shown) { mutableStateOf(shown?.name.orEmpty()) }
        val type = remember(shown) { mutableStateOf(shown?.typeId) }
        val location = remember(shown) { mutableStateOf(shown?.locationId) }
        val description = remember(shown) { mutableStateOf(shown?.description.orEmpty()) }
        val formError = remember(shown) { mutableStateOf<String?>(null) }
        FormDialog(
            if (shown == null) "Nouveau contenant" else "Modifier ${shown.reference}",
            "Enregistrer",
            onConfirm = {
                app.scope.launch {
                    if (shown == null) {
                        // Creation goes through performCreateContainer with the dialog flag, the
                        // refresh counter and the form error state. An unset type or location is
                        // sent as "".
                        performCreateContainer(
                            app.api, profile, token, name.value, type.value.orEmpty(), location.value.orEmpty(), description.value,
                            addContainer, refresh, formError,
                        )
                    } else {
                        runCatching {
                            app.api.updateContainer(profile.baseUrl, token, shown, name.value, type.value.orEmpty(), location.value.orEmpty(), description.value)
                        }.onSuccess { editing.value = null; refresh.intValue++ }.onFailure { formError.value = it.message }
                    }
                }
            },
            onDismiss = { addContainer.value = false; editing.value = null },
        ) {
            ErrorText(formError.value)
            ContainerForm(name, type, location, description, types.value, locations.value)
        }
    }
    purgeContainer.value?.let { record ->
        val typed = remember(record) { mutableStateOf("") }
        val purgeError = remember(record) { mutableStateOf<String?>(null) }
        // The confirm button is enabled only when the typed text, trimmed, equals the reference
        // exactly: " C-012 " matches "C-012", but "c-012" does not.
        FormDialog(
            "Supprimer définitivement ${record.name} ?",
            "Supprimer définitivement",
            enabled = typed.value.trim() == record.reference,
            onConfirm = {
                app.scope.launch { performPurgeContainer(app.api, profile, token, record, containers, purgeContainer, purgeError, refresh) }
            },
            onDismiss = { purgeContainer.value = null },
        ) {
            Text("Le contenant, ses objets et ses photos seront effacés. Tapez sa référence ${record.reference} pour confirmer.")
            Field("Référence", typed)
            ErrorText(purgeError.value)
        }
    }
}

@Composable
private fun LocationsTab(app: AppState, profile: ServerProfile, token: String) {
    val locations = remember { mutableStateOf<List<LocationRecord>>(emptyList()) }
    val refresh = remember { mutableIntStateOf(0) }
    val error = remember { mutableStateOf<String?>(null) }
    val addLocation = remember { mutableStateOf(false) }
    val editing = remember { mutableStateOf<LocationRecord?>(null) }
    val deleteLocation = remember { mutableStateOf<LocationRecord?>(null) }
    // Keyed only on refresh, so the list reloads after each create, edit or delete. Cancellation
    // is ignored for the same reason as in the containers tab.
    LaunchedEffect(refresh.intValue) {
        runCatching { app.api.locations(profile.baseUrl, token) }.onSuccess { locations.value = it }.onFailure { if (it !is CancellationException) error.value = it.message }
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("Localisations", Modifier.weight(1f), fontWeight = FontWeight.Bold)
        TextButton(onClick = { error.value = null; addLocation.value = true }) { Text("Nouvelle localisation") }
    }
    ErrorText(error.value)
    if (locations.value.isEmpty()) Text("Aucune localisation.")
    LazyColumn {
        items(locations.value, key = { it.id }) { record ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    val parent = locations.value.firstOrNull { it.id == record.parentId }?.name
                    // The title adds the code in parentheses, and the detail names the parent. For
                    // example, "Garage (G1)" shows "dans Maison", and a location without a parent
                    // shows "à la racine".
                    Hit(record.name + (record.code?.let { " ($it)" } ?: ""), parent?.let { "dans $it" } ?: "à la racine", null)
                }
                TextButton(onClick = { error.value = null; editing.value = record }) { Text("Modifier") }
                TextButton(onClick = { error.value = null; deleteLocation.value = record }) { Text("Supprimer") }
            }
            HorizontalDivider()
        }
    }
    val shown = editing.value
    // As in the containers tab, a null editing record means the dialog creates and a record means
    // it edits, and the fields reset when another record is shown.
    if (addLocation.value || shown != null) {
        val name = remember(shown) { mutableStateOf(shown?.name.orEmpty()) }
        val code = remember(shown) { mutableStateOf(shown?.code.orEmpty()) }
        val parent = remember(shown) { mutableStateOf(shown?.parentId) }
        val description = remember(shown) { mutableStateOf(shown?.description.orEmpty()) }
        val formError = remember(shown) { mutableStateOf<String?>(null) }
        FormDialog(
            if (shown == null) "Nouvelle localisation" else "Modifier ${shown.name}",
            "Enregistrer",
            onConfirm = {
                app.scope.launch {
                    if (shown == null) {
                        performCreateLocation(app.api, profile, token, name.value, code.value, parent.value, description.value, addLocation, refresh, formError)
                    } else {
                        runCatching { app.api.updateLocation(profile.baseUrl, token, shown, name.value, code.value, parent.value, description.value) }
                            .onSuccess { editing.value = null; refresh.intValue++ }
                            .onFailure { formError.value = it.message }
                    }
                }
            },
            onDismiss = { addLocation.value = false; editing.value = null },
        ) {
            ErrorText(formError.value)
            Field("Nom", name)
            Field("Code", code)
            // The first choice, null, makes the location a root. The location being edited is left
            // out of its own parent choices.
            OptionPicker("Parent", listOf<Pair<String?, String>>(null to "Aucun (racine)") + locations.value.filter { it.id != shown?.id }.map { it.id to it.name }, parent)
            Field("Description", description)
        }
    }
    deleteLocation.value?.let { record ->
        val deleteError = remember(record) { mutableStateOf<String?>(null) }
        // Only a plain confirmation. performDeleteLocation receives the dialog state, the refresh
        // counter and the error state that is shown inside the dialog.
        FormDialog(
            "Supprimer ${record.name} ?",
            "Supprimer",
            onConfirm = { app.scope.launch { performDeleteLocation(app.api, profile, token, record, deleteLocation, refresh, deleteError) } },
            onDismiss = { deleteLocation.value = null },
        ) { ErrorText(deleteError.value) }
    }
}
