/*
 * MENU (my account, import, export, backup, restore, and the ways to the other screens), USERS,
 * CONTAINER_TYPES and LABELS.
 */
package fr.valmeza.mobile.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.zIndex
import fr.valmeza.mobile.domain.ContainerRecord
import fr.valmeza.mobile.domain.ContainerTypeRecord
import fr.valmeza.mobile.domain.ImportPreview
import fr.valmeza.mobile.domain.LabelPrintItem
import fr.valmeza.mobile.domain.UserRecord
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Builds the menu, user administration, container type and label screens as composables; each
 * reads the server, token or current user from AppState and draws nothing while a value it needs
 * is null. Every screen keeps its own remembered state, launches network work on app.scope, and
 * writes the outcome into a message or error state that its layout shows. The user and container
 * type lists reload when a refresh counter that keys their LaunchedEffect is incremented. Dialogs
 * stay open while a flag or a nullable record state is set, and closing one clears that state.
 * Section draws the bold headings.
 */
@Composable
private fun Section(title: String) = Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)

@Composable
internal fun MenuScreen(app: AppState) {
    // Without a signed-in user the menu draws nothing, so everything below can use user without
    // null checks.
    val user = app.currentUser.value ?: return
    val current = remember { mutableStateOf("") }
    val new = remember { mutableStateOf("") }
    val confirmation = remember { mutableStateOf("") }
    val accountMessage = remember { mutableStateOf<String?>(null) }
    val message = remember { mutableStateOf<String?>(null) }
    // Holds the exact text that was previewed, so that applying the import later resends the same
    // content, not a fresh read of the file.
    val importJson = remember { mutableStateOf<String?>(null) }
    val preview = remember { mutableStateOf<ImportPreview?>(null) }
    // The keys "skip" and "overwrite" are passed to ApplyImportJob as they are; the French labels
    // in the pickers are for display only.
    val policy = remember { mutableStateOf("skip") }
    val format = remember { mutableStateOf("json") }
    // Shared reader for both file pickers. A null uri means the picker was closed without a
    // choice, so nothing happens. Otherwise the bytes are read on Dispatchers.IO. A null stream
    // fails the !!, and any read error is shown in message, or "Fichier illisible." when the
    // exception has no text. Only the read is inside runCatching, so use runs after it.
    fun read(uri: android.net.Uri?, use: suspend (ByteArray) -> Unit) {
        if (uri != null) app.scope.launch {
            runCatching { withContext(Dispatchers.IO) { app.context.contentResolver.openInputStream(uri)!!.use { it.readBytes() } } }
                .onSuccess { use(it) }.onFailure { message.value = it.message ?: "Fichier illisible." }
        }
    }
    // Decodes the chosen file as text, keeps it in importJson, then asks PreviewImportJob for a
    // preview. Its callback stores both the preview and the error, so a failed preview also clears
    // any earlier preview.
    val pickImport = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        read(uri) { bytes ->
            val json = String(bytes)
            importJson.value = json
            PreviewImportJob(app.api, json, app.server, app.token) { result, error ->
                preview.value = result
                message.value = error
            }.run()
        }
    }
    // Restore sends the raw archive bytes to restoreBackupAction, and the callback's answer
    // replaces message.
    val pickArchive = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        read(uri) { restoreBackupAction(app.api, it, app.server, app.token) { answer -> message.value = answer } }
    }
    ScreenFrame(app, "Menu") {
        Column(Modifier.verticalScroll(rememberScrollState())) {
            Section("Mon compte")
            Text("${user.displayName} (${user.username}) · ${user.role}")
            Field("Mot de passe actuel", current, password = true)
            Field("Nouveau mot de passe", new, password = true)
            Field("Confirmation", confirmation, password = true)
            ErrorText(accountMessage.value)
            // The confirmation is compared on the device before any request. A mismatch only sets
            // accountMessage, and nothing is sent. changePasswordAction receives the sessions, the
            // current user, the history and the screen states, so it can change them as well as
            // reporting through accountMessage.
            Button(onClick = {
                if (new.value != confirmation.value) {
                    accountMessage.value = "La confirmation ne correspond pas au nouveau mot de passe."
                } else app.scope.launch {
                    changePasswordAction(
                        app.server, app.token, app.api, current.value, new.value, app.sessions,
                        { accountMessage.value = it }, app.currentUser, app.navigationHistory, app.screen,
                    )
                }
            }) { Text("Changer le mot de passe") }
            HorizontalDivider()
            // Only the exact role string "ADMIN" shows the links to the users and container type
            // screens. Labels and servers are open to every role.
            if (user.role == "ADMIN") {
                OutlinedButton(onClick = { app.go(Screen.USERS) }) { Text("Utilisateurs") }
                OutlinedButton(onClick = { app.go(Screen.CONTAINER_TYPES) }) { Text("Types de contenants") }
            }
            OutlinedButton(onClick = { app.go(Screen.LABELS) }) { Text("Étiquettes") }
            OutlinedButton(onClick = { app.go(Screen.SERVERS) }) { Text("Serveurs") }
            HorizontalDivider()
            // One message line serves import, export, backup, restore and file read results, so
            // each new result replaces the one before.
            message.value?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
            Section("Importer")
            // The old message and preview are cleared before the picker opens, so a leftover
            // preview can't be applied to a different file.
            Button(onClick = { message.value = null; preview.value = null; pickImport.launch("application/json") }) { Text("Choisir un fichier JSON") }
            preview.value?.let { found ->
                Text("Localisations : ${found.locations.create} à créer, ${found.locations.existing} existantes")
                Text("Contenants : ${found.containers.create} à créer, ${found.containers.existing} existants")
                Text("Objets : ${found.items.create} à créer, ${found.items.existing} existants")
                found.errors.forEach { ErrorText(it) }
                found.warnings.forEach { Text(it, color = MaterialTheme.colorScheme.secondary) }
                // Apply appears only for a valid preview. Errors and warnings are still listed in
                // either case.
                if (found.valid) {
                    OptionPicker("En cas de conflit", listOf("skip" to "Conserver l’existant", "overwrite" to "Remplacer l’existant"), policy)
                    Button(onClick = {
                        app.scope.launch {
                            // importJson.orEmpty() sends the text stored when the file was picked.
                            // The callback removes the preview so the same import can't be applied
                            // twice from this screen. The message is the error if there is one,
                            // else a summary of the created and updated counts, or null when both
                            // are null.
                            ApplyImportJob(app.api, importJson.value.orEmpty(), policy.value, app.server, app.token) { result, error ->
                                preview.value = null
                                message.value = error ?: result?.let {
                                    "Import terminé : ${it.locationsCreated} localisations, ${it.containersCreated} contenants et " +
                                        "${it.itemsCreated} objets créés ; ${it.locationsUpdated} localisations, " +
                                        "${it.containersUpdated} contenants et ${it.itemsUpdated} objets mis à jour."
                                }
                            }.run()
                        }
                    }) { Text("Appliquer l’import") }
                } else Text("Rien à appliquer : corrigez le fichier.")
            }
            Section("Exporter")
            OptionPicker("Format", listOf("json" to "JSON", "csv" to "CSV"), format)
            Button(onClick = {
                app.scope.launch {
                    // The format key "json" or "csv" is passed to ShareInventoryExportJob as it
                    // is. A null result means success, so message falls back to "Export partagé.".
                    ShareInventoryExportJob(app.context, format.value, app.api, app.server, app.token) { message.value = it ?: "Export partagé." }.run()
                }
            }) { Text("Exporter l’inventaire") }
            Section("Sauvegarde")
            Button(onClick = {
                app.scope.launch { shareBackupAction(app.context, app.api, app.server, app.token) { message.value = it ?: "Sauvegarde partagée." } }
            }) { Text("Sauvegarde complète") }
            // The old message is cleared so the restore answer isn't shown next to an earlier
            // result.
            Button(onClick = { message.value = null; pickArchive.launch("application/zip") }) { Text("Restaurer une sauvegarde") }
        }
    }
}

@Composable
internal fun UsersScreen(app: AppState) {
    // All three values are needed for the calls and the row actions; if any is missing, nothing is
    // drawn.
    val profile = app.server.value ?: return
    val token = app.token.value ?: return
    val me = app.currentUser.value ?: return
    val users = remember { mutableStateOf<List<UserRecord>>(emptyList()) }
    val refresh = remember { mutableIntStateOf(0) }
    val error = remember { mutableStateOf<String?>(null) }
    val creating = remember { mutableStateOf(false) }
    val resetUser = remember { mutableStateOf<UserRecord?>(null) }
    val deleteUser = remember { mutableStateOf<UserRecord?>(null) }
    // Keyed on the refresh counter: each increment cancels the previous load and starts a new one.
    // A CancellationException is not shown as an error, because it only means the load was
    // replaced or the screen was left.
    LaunchedEffect(refresh.intValue) {
        runCatching { app.api.users(profile.baseUrl, token) }.onSuccess { users.value = it }.onFailure { if (it !is CancellationException) error.value = it.message }
    }
    ScreenFrame(app, "Utilisateurs", actions = {
        TextButton(onClick = { error.value = null; creating.value = true }) { Text("Nouvel utilisateur") }
    }) {
        ErrorText(error.value)
        val list = users.value
        // Built again only when the list instance changes. The lambda maps each entry to its id,
        // so rows are keyed by user id, not by position.
        val userKey = remember(list) { UsersItemKey({ (it as UserRecord).id }, list) }
        LazyColumn {
            // Ids must be unique within the list, because LazyColumn rejects duplicate keys.
            items(count = list.size, key = { userKey(it)!! }, contentType = UsersItemContentType(UsersNullContentType, list)) { index ->
                UserRowContent(list[index], me, app.scope, app.api, profile, token, refresh, error, resetUser, deleteUser)()
                HorizontalDivider()
            }
        }
    }
    // Runs one dialog action. On success it closes the dialog and increments refresh, which
    // reloads the list through the LaunchedEffect. On failure the dialog stays open and shows the
    // error in its own state.
    fun submit(dialogError: MutableState<String?>, close: () -> Unit, call: suspend () -> Unit) = app.scope.launch {
        runCatching { call() }.onSuccess { close(); refresh.intValue++ }.onFailure { dialogError.value = it.message }
    }
    if (creating.value) {
        // These fields are remembered inside the if, so they are dropped when the dialog closes,
        // and the next creation starts with empty fields and the USER role.
        val username = remember { mutableStateOf("") }
        val displayName = remember { mutableStateOf("") }
        val password = remember { mutableStateOf("") }
        val role = remember { mutableStateOf("USER") }
        val createError = remember { mutableStateOf<String?>(null) }
        FormDialog("Nouvel utilisateur", "Créer", onConfirm = {
            submit(createError, { creating.value = false }) {
                app.api.createUser(profile.baseUrl, token, username.value, displayName.value, password.value, role.value)
            }
        }, onDismiss = { creating.value = false }) {
            Field("Nom d’utilisateur", username)
            Field("Nom affiché", displayName)
            Field("Mot de passe", password, password = true)
            OptionPicker("Rôle", listOf("USER" to "Utilisateur", "ADMIN" to "Administrateur"), role)
            ErrorText(createError.value)
        }
    }
    resetUser.value?.let { user ->
        val password = remember(user) { mutableStateOf("") }
        val resetError = remember(user) { mutableStateOf<String?>(null) }
        FormDialog("Mot de passe de ${user.username}", "Enregistrer", onConfirm = {
            submit(resetError, { resetUser.value = null }) { app.api.resetUserPassword(profile.baseUrl, token, user.id, password.value) }
        }, onDismiss = { resetUser.value = null }) {
            Field("Nouveau mot de passe", password, password = true)
            ErrorText(resetError.value)
        }
    }
    deleteUser.value?.let { user ->
        val deleteError = remember(user) { mutableStateOf<String?>(null) }
        FormDialog("Supprimer ${user.username} ?", "Supprimer", onConfirm = {
            submit(deleteError, { deleteUser.value = null }) { app.api.deleteUser(profile.baseUrl, token, user.id) }
        }, onDismiss = { deleteUser.value = null }) { ErrorText(deleteError.value) }
    }
}

@Composable
internal fun ContainerTypesScreen(app: AppState) {
    val profile = app.server.value ?: return
    val token = app.token.value ?: return
    // The list is kept sorted by sortOrder after each load, so the order on screen follows the
    // server's sortOrder, not the order of the response.
    val values = remember { mutableStateOf<List<ContainerTypeRecord>>(emptyList()) }
    val refresh = remember { mutableIntStateOf(0) }
    val error = remember { mutableStateOf<String?>(null) }
    // Shared drag state: the id of the row being dragged, how far it has moved, and the measured
    // height of that row. The row content, graphics layer and size callback all read or write it.
    val draggedId = remember { mutableStateOf<String?>(null) }
    val dragDistance = remember { mutableFloatStateOf(0f) }
    val draggedRowHeight = remember { mutableFloatStateOf(1f) }
    val creating = remember { mutableStateOf(false) }
    val editing = remember { mutableStateOf<ContainerTypeRecord?>(null) }
    val deleting = remember { mutableStateOf<ContainerTypeRecord?>(null) }
    LaunchedEffect(refresh.intValue) {
        runCatching { app.api.adminContainerTypes(profile.baseUrl, token) }
            .onSuccess { list -> values.value = list.sortedBy { it.sortOrder } }
            .onFailure { if (it !is CancellationException) error.value = it.message }
    }
    ScreenFrame(app, "Types de contenants", actions = {
        TextButton(onClick = { error.value = null; creating.value = true }) { Text("Nouveau type") }
    }) {
        ErrorText(error.value)
        Column {
            values.value.forEach { record ->
                key(record.id) {
                    Box(
                        Modifier.zIndex(if (draggedId.value == record.id) 1f else 0f)
                            .graphicsLayer(ContainerTypeDragGraphicsLayer(record, draggedId, dragDistance))
                            .onSizeChanged(ContainerTypeDragSize(record, draggedId, draggedRowHeight)),
                    ) {
                        ContainerTypeRowContent(
                            record, app.scope, values, app.api, profile, token, draggedId, dragDistance, refresh, error,
                            draggedRowHeight, values, editing, deleting,
                        )()
                    }
                }
            }
        }
    }
    // One dialog handles both create and rename. A non-null editing record means rename, even if
    // creating is also set. With creating true and editing null, the title is "Nouveau type" and
    // the name starts empty.
    val shown = editing.value
    if (creating.value || shown != null) {
        // Keyed on the record being edited, so opening a rename starts from that record's current
        // name.
        val name = remember(shown) { mutableStateOf(shown?.name.orEmpty()) }
        val formError = remember(shown) { mutableStateOf<String?>(null) }
        FormDialog(if (shown == null) "Nouveau type" else "Renommer ${shown.name}", "Enregistrer", onConfirm = {
            app.scope.launch {
                ContainerTypeSaveAction(app.api, profile, token, name.value, editing, values, creating, refresh, formError).execute()
            }
        }, onDismiss = { creating.value = false; editing.value = null }) {
            Field("Nom", name)
            ErrorText(formError.value)
        }
    }
    // The confirmation shows while deleting holds a record. ContainerTypeDeleteAction gets
    // deleting and refresh, so it can close the dialog and reload the list.
    deleting.value?.let { record ->
        val deleteError = remember(record) { mutableStateOf<String?>(null) }
        FormDialog("Retirer le type ${record.name} ?", "Retirer", onConfirm = {
            app.scope.launch { ContainerTypeDeleteAction(app.api, profile, token, record, deleting, refresh, deleteError).execute() }
        }, onDismiss = { deleting.value = null }) { ErrorText(deleteError.value) }
    }
}

/**
 * Width and height in millimetres, copied into every LabelPrintItem; the screen starts on the
 * middle one, 62 × 29 mm.
 */
private val labelFormats = listOf(
    LabelFormat("Petite · 38 × 21 mm", 38.0, 21.0),
    LabelFormat("Moyenne · 62 × 29 mm", 62.0, 29.0),
    LabelFormat("Grande · 100 × 50 mm", 100.0, 50.0),
)

@Composable
internal fun LabelsScreen(app: AppState) {
    val profile = app.server.value ?: return
    val token = app.token.value ?: return
    val containers = remember { mutableStateOf<List<ContainerRecord>>(emptyList()) }
    // Holds container ids, not records, so a selection can be matched against the loaded list when
    // the PDF is built.
    val chosen = remember { mutableStateOf<Set<String>>(emptySet()) }
    val format = remember { mutableStateOf(labelFormats[1]) }
    val orientation = remember { mutableStateOf("landscape") }
    val allowRotate = remember { mutableStateOf(true) }
    val copies = remember { mutableStateOf("1") }
    val message = remember { mutableStateOf<String?>(null) }
    // Loads the containers once for each server and token pair. A cancelled load is not shown.
    LaunchedEffect(profile, token) {
        runCatching { app.api.containers(profile.baseUrl, token) }.onSuccess { containers.value = it }.onFailure { if (it !is CancellationException) message.value = it.message }
    }
    ScreenFrame(app, "Étiquettes") {
        Column(Modifier.verticalScroll(rememberScrollState())) {
            Section("Contenants")
            containers.value.forEach { record ->
                Row(
                    Modifier.toggleable(record.id in chosen.value) { on -> chosen.value = if (on) chosen.value + record.id else chosen.value - record.id },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Checkbox(record.id in chosen.value, onCheckedChange = null)
                    Text("${record.reference} · ${record.name}")
                }
            }
            OptionPicker("Format", labelFormats.map { it to it.label }, format)
            OptionPicker("Orientation", listOf("landscape" to "Paysage", "portrait" to "Portrait"), orientation)
            Row(Modifier.toggleable(allowRotate.value) { allowRotate.value = it }, verticalAlignment = Alignment.CenterVertically) {
                Checkbox(allowRotate.value, onCheckedChange = null)
                Text("Rotation autorisée")
            }
            // Copies are typed as free text and checked only when the button is pressed.
            Field("Copies par contenant", copies)
            message.value?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
            Button(onClick = {
                val count = copies.value.trim().toIntOrNull()
                message.value = when {
                    chosen.value.isEmpty() -> "Choisissez au moins un contenant."
                    count == null || count < 1 -> "Indiquez un nombre de copies."
                    else -> null
                }
                if (message.value == null) app.scope.launch {
                    // count!! holds here, because the launch only runs after the check above. Ids
                    // with no container in the loaded list are dropped. Items follow the list
                    // order, each with the same format, orientation, copy count and rotation flag.
                    val items = containers.value.filter { it.id in chosen.value }.map {
                        LabelPrintItem(it.id, format.value.width, format.value.height, orientation.value, count!!, allowRotate.value)
                    }
                    // The PDF returned by labelsPDF is shared as valmeza-etiquettes.pdf. Any
                    // failure, whether in the request or in the share, becomes the message.
                    runCatching { shareFile(app.context, app.api.labelsPDF(profile.baseUrl, token, items), "valmeza-etiquettes.pdf", "application/pdf") }
                        .onSuccess { message.value = "PDF des étiquettes partagé." }
                        .onFailure { message.value = it.message ?: "Impression impossible." }
                }
            }) { Text("Créer le PDF") }
        }
    }
}
