/*
 * SCANNER and SCANNED: the camera that reads labels, and the opened container with its photos and
 * items (add, move, remove, selection mode with bulk moves and removals).
 */
package fr.valmeza.mobile.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import fr.valmeza.mobile.domain.ContainerItem
import fr.valmeza.mobile.domain.ContainerPhoto
import fr.valmeza.mobile.domain.ContainerRecord
import fr.valmeza.mobile.domain.ScannedContainer
import java.io.ByteArrayOutputStream
import kotlin.coroutines.cancellation.CancellationException
import kotlin.math.ceil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
internal fun ScannerScreen(app: AppState) {
    val onScanned = remember {
        ResolveQrReference(
            app.scope, app.globalError, app.profiles, app.sessions, app.servers, app.screen, app.server,
            app.pendingQr, app.api, app.token, app.currentUser, app.scanned,
        )
    }
    ScreenFrame(app, "Scanner une étiquette") { QrScanner(Modifier.weight(1f), onScanned) }
}

@Composable
internal fun ScannedScreen(app: AppState) {
    // Nothing is drawn while the scanned container, the server or the token is missing. All three
    // must be set before navigating to SCANNED.
    val container = app.scanned.value ?: return
    val profile = app.server.value ?: return
    val token = app.token.value ?: return
    val content = remember { mutableStateOf<List<ContainerItem>>(emptyList()) }
    val photos = remember { mutableStateOf<List<Pair<ContainerPhoto, ImageBitmap>>>(emptyList()) }
    // This counter is a key of the load effect below, so incrementing it from anywhere on this
    // screen reloads the items, the container header and the photos.
    val refresh = remember { mutableIntStateOf(0) }
    val error = remember { mutableStateOf<String?>(null) }
    val selectionMode = remember { mutableStateOf(false) }
    // Toggling selection mode always replaces this set with an empty one, so entering or leaving
    // the mode never carries a selection over.
    val selectedItems = remember { mutableStateOf<Set<String>>(emptySet()) }
    // A non-null value opens the move dialog for that item. Clearing it closes the dialog.
    val toMove = remember { mutableStateOf<ContainerItem?>(null) }
    // A non-null value opens the remove dialog for that item. Its remembered amount, busy flag and
    // error are keyed on the item, so each item starts fresh.
    val toRemove = remember { mutableStateOf<ContainerItem?>(null) }
    val bulkMove = remember { mutableStateOf(false) }
    val bulkRemove = remember { mutableStateOf(false) }
    val showAdd = remember { mutableStateOf(false) }
    // This is an index into photos.value, not a photo id. A non-null value opens the full-screen
    // viewer.
    val selectedPhotoIndex = remember { mutableStateOf<Int?>(null) }
    val photoMessage = remember { mutableStateOf<String?>(null) }
    // The effect is keyed on the container id and the refresh counter. A change in either cancels
    // a running load and starts a new one. Cancellation is not reported, so leaving the screen or
    // refreshing mid-load shows no error.
    LaunchedEffect(container.id, refresh.intValue) {
        runCatching {
            content.value = app.api.containerItems(profile.baseUrl, token, container.id)
            // The container list is fetched again to update the header fields, such as item count
            // and primary photo. If the id is no longer listed, app.scanned keeps its previous
            // value.
            app.api.containers(profile.baseUrl, token).firstOrNull { it.id == container.id }?.let {
                app.scanned.value = ScannedContainer(it.id, it.reference, it.name, it.description, it.itemCount, it.primaryPhotoId)
            }
            // The primary id is read after the header update above, so the photo order follows the
            // freshest primary photo.
            val primary = app.scanned.value?.primaryPhotoId
            // sortedBy on a Boolean puts false first, and the sort is stable. For example, ids a,
            // b, c with primary b give keys true, false, true, and the order becomes b, a, c. Each
            // photo's bytes are downloaded one after another.
            photos.value = app.api.containerPhotos(profile.baseUrl, token, container.id).sortedBy { it.id != primary }.mapNotNull { photo ->
                val bytes = app.api.photoBytes(profile.baseUrl, token, photo.url)
                // decodeByteArray returns null for bytes it cannot decode. mapNotNull then
                // silently drops that photo from the strip.
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.let { photo to it.asImageBitmap() }
            }
        }.onFailure { if (it !is CancellationException) error.value = it.message }
    }
    // GetContent yields a null uri when the picker is cancelled, and then nothing happens. On
    // success, the refresh bump reloads the strip, so the new photo appears. Any failure message
    // goes to photoMessage.
    val pickPhoto = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) app.scope.launch {
            runCatching {
                val jpeg = withContext(Dispatchers.IO) {
                    // A null result from decodeStream is turned into a thrown error carrying this
                    // message. runCatching then routes that message to photoMessage.
                    val picked = app.context.contentResolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it) }
                        ?: error("Cette image est illisible.")
                    // Every picked image is re-encoded as JPEG at quality 90 before upload,
                    // whatever its original format.
                    ByteArrayOutputStream().also { picked.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
                }
                app.api.addContainerPhoto(profile.baseUrl, token, container.id, jpeg)
            }.onSuccess { refresh.intValue++ }.onFailure { photoMessage.value = it.message }
        }
    }
    ScreenFrame(app, container.name, actions = {
        TextButton(onClick = {
            selectionMode.value = !selectionMode.value
            selectedItems.value = emptySet()
        }) { Text(if (selectionMode.value) "Terminer la sélection" else "Sélectionner") }
    }) {
        Text(container.reference, color = MaterialTheme.colorScheme.secondary)
        container.description?.let { Text(it) }
        ErrorText(error.value)
        ErrorText(photoMessage.value)
        Row(verticalAlignment = Alignment.CenterVertically) {
            LazyRow(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Tapping a thumbnail stores its index, which opens the viewer below.
                items(photos.value.size) { index ->
                    Image(photos.value[index].second, "Photo ${index + 1}", Modifier.size(64.dp).clickable { selectedPhotoIndex.value = index })
                }
            }
            // The previous photo message is cleared first, so a new attempt starts without a stale
            // error.
            TextButton(onClick = { photoMessage.value = null; pickPhoto.launch("image/*") }) { Text("Ajouter une photo") }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (selectionMode.value) {
                Text("${selectedItems.value.size} sélectionné(s)", Modifier.weight(1f))
                // Both bulk buttons are disabled while the selection is empty. This means the bulk
                // dialogs open only with at least one item selected.
                TextButton(onClick = { bulkMove.value = true }, enabled = selectedItems.value.isNotEmpty()) { Text("Tout déplacer") }
                TextButton(onClick = { bulkRemove.value = true }, enabled = selectedItems.value.isNotEmpty()) { Text("Tout retirer") }
            } else {
                Text("${content.value.size} objet(s)", Modifier.weight(1f))
                TextButton(onClick = { showAdd.value = true }) { Text("Ajouter des objets") }
            }
        }
        // The list is read once, so the count, the key, the content type and each row all index
        // the same snapshot.
        val items = content.value
        LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            items(
                count = items.size,
                key = ScannedItemKey({ it.id }, items),
                contentType = ScannedItemContentType(ScannedItemsNullContentType, items),
            ) { index -> ScannedItemRow(items, index, selectionMode, selectedItems, toMove, toRemove) }
        }
    }
    // The dialog's remembered state leaves the composition when showAdd turns false. Reopening the
    // dialog starts with empty fields.
    if (showAdd.value) AddItemsDialog(app, container, content, refresh, showAdd)
    toMove.value?.let { item ->
        val moveError = remember(item) { mutableStateOf<String?>(null) }
        // The move lambda is suspend. DestinationDialog runs it inside app.scope.launch after a
        // destination is confirmed.
        DestinationDialog(app, container, "Déplacer « ${item.name} »", moveError, onDismiss = { toMove.value = null }) { destination ->
            moveItem(app.api, profile, token, item, destination, toMove, refresh, moveError)
        }
    }
    if (bulkMove.value) {
        // The bulk move shares the screen-level error holder. DestinationDialog clears that holder
        // when it first appears.
        DestinationDialog(app, container, "Déplacer ${selectedItems.value.size} objet(s)", error, onDismiss = { bulkMove.value = false }) { destination ->
            BulkMoveSelectedItems(content, selectedItems, app.api, profile, token, destination, bulkMove, selectionMode, refresh, error).execute(app.scope)
        }
    }
    toRemove.value?.let { item ->
        val amount = remember(item) { mutableStateOf(item.quantity?.let { formatQuantity(ceil(it)) } ?: "") }
        val removingItem = remember(item) { mutableStateOf(false) }
        val removeError = remember(item) { mutableStateOf<String?>(null) }
        FormDialog("Retirer « ${item.name} » ?", "Retirer", enabled = !removingItem.value, onConfirm = {
            val count = amount.value.trim().toIntOrNull()?.takeIf { it >= 1 }
            if (item.quantity != null && count == null) {
                removeError.value = "Quantité invalide."
                return@FormDialog
            }
            removingItem.value = true
            app.scope.launch {
                // A null count here means the item has no quantity, so there was no field and the
                // amount was empty. That case goes to removeItem. A counted item goes to
                // removeOrReduceItem.
                if (count == null) {
                    removeItem(app.api, profile, token, item, toRemove, refresh, removeError, removingItem)
                } else {
                    removeOrReduceItem(item, count, app.api, profile, token, toRemove, refresh, removeError, removingItem)
                }
            }
        }, onDismiss = { toRemove.value = null; refresh.intValue++ }) {
            if (item.quantity != null) Field("Quantité à retirer", amount)
            ErrorText(removeError.value)
        }
    }
    if (bulkRemove.value) {
        FormDialog("Retirer ${selectedItems.value.size} objet(s) ?", "Retirer", onConfirm = {
            app.scope.launch {
                // The screen-level error holder is shown inside this dialog and is passed to the
                // bulk removal.
                BulkRemoveSelectedItems(content, selectedItems, app.api, profile, token, bulkRemove, selectionMode, refresh, error).execute(app.scope)
            }
        }, onDismiss = { bulkRemove.value = false }) { ErrorText(error.value) }
    }
    selectedPhotoIndex.value?.let { index ->
        val visible = photos.value.getOrNull(index)
        // The message is keyed on the index, so switching to another photo starts without a
        // message.
        val viewerMessage = remember(index) { mutableStateOf<String?>(null) }
        if (visible == null) selectedPhotoIndex.value = null else PhotoViewer(app, container, visible, selectedPhotoIndex, refresh, viewerMessage)
    }
}

/**
 * Shows a picker of every container except the current one and runs onMove with the chosen one.
 * The list is loaded once, when the dialog first appears. onMove is launched in app.scope, so it
 * keeps running if the dialog leaves the composition.
 */
@Composable
private fun DestinationDialog(
    app: AppState,
    container: ScannedContainer,
    title: String,
    error: MutableState<String?>,
    onDismiss: () -> Unit,
    onMove: suspend (ContainerRecord) -> Unit,
) {
    val destinations = remember { mutableStateOf<List<ContainerRecord>>(emptyList()) }
    // This holds the id of the chosen container. Confirm stays disabled while it is null.
    val chosen = remember { mutableStateOf<String?>(null) }
    LaunchedEffect(Unit) {
        error.value = null
        runCatching { app.api.containers(app.server.value!!.baseUrl, app.token.value!!) }
            .onSuccess { list -> destinations.value = list.filter { it.id != container.id } }
            .onFailure { if (it !is CancellationException) error.value = it.message }
    }
    FormDialog(title, "Déplacer", enabled = chosen.value != null, onConfirm = {
        destinations.value.firstOrNull { it.id == chosen.value }?.let { app.scope.launch { onMove(it) } }
    }, onDismiss = onDismiss) {
        OptionPicker("Vers le contenant", destinations.value.map { it.id to "${it.reference} · ${it.name}" }, chosen)
        ErrorText(error.value)
    }
}

/**
 * The three form fields are remembered with addFormGeneration as their key. Incrementing that
 * counter, which the add helpers receive, swaps them for fresh empty fields while the dialog stays
 * open. addingItem disables every add button while a request runs.
 */
@Composable
private fun AddItemsDialog(
    app: AppState,
    container: ScannedContainer,
    content: MutableState<List<ContainerItem>>,
    refresh: androidx.compose.runtime.MutableIntState,
    showAdd: MutableState<Boolean>,
) {
    val profile = app.server.value!!
    val token = app.token.value!!
    val addMultiple = remember { mutableStateOf(false) }
    val addFeedback = remember { mutableStateOf("") }
    val addFormGeneration = remember { mutableIntStateOf(0) }
    val addError = remember { mutableStateOf("") }
    val addingItem = remember { mutableStateOf(false) }
    val pendingDuplicate = remember { mutableStateOf<PendingDuplicate?>(null) }
    val name = remember(addFormGeneration.intValue) { mutableStateOf("") }
    val quantity = remember(addFormGeneration.intValue) { mutableStateOf("") }
    val notes = remember(addFormGeneration.intValue) { mutableStateOf("") }
    // The finish flag is handed to addScannedItem together with addMultiple and showAdd.
    // ignoreDuplicate skips the same-name check.
    fun add(finish: Boolean, ignoreDuplicate: Boolean = false) {
        addError.value = ""
        addFeedback.value = ""
        // A blank quantity becomes null. Text that is not an integer sets the error and returns
        // from add without any request. For example, "4" gives 4, "" gives null and "2,5" gives
        // the error.
        val count = quantity.value.trim().ifEmpty { null }?.let { it.toIntOrNull() ?: return run { addError.value = "Quantité invalide." } }
        // Names are compared trimmed and case-insensitively against the loaded items, so "Vis "
        // matches an existing "vis". The first match wins.
        val duplicate = content.value.firstOrNull { it.name.equals(name.value.trim(), ignoreCase = true) }
        if (duplicate != null && !ignoreDuplicate) {
            // With no quantity given, the duplicate prompt offers to add 1.
            pendingDuplicate.value = PendingDuplicate(duplicate, name.value.trim(), count ?: 1, finish)
            return
        }
        // Clearing pendingDuplicate closes the duplicate dialog when add is reached through its
        // "Nouvel objet" button.
        pendingDuplicate.value = null
        addingItem.value = true
        app.scope.launch {
            addScannedItem(
                app.api, profile, token, container, name.value, count, notes.value, finish, refresh,
                addMultiple, showAdd, addFeedback, addFormGeneration, addError, addingItem,
            )
        }
    }
    FormDialog("Ajouter des objets", "Ajouter", enabled = !addingItem.value, onConfirm = { add(false) }, onDismiss = { showAdd.value = false }) {
        Field("Nom", name)
        Field("Quantité", quantity)
        Field("Notes", notes)
        // The whole row toggles the flag. The checkbox has no handler of its own, so a tap is not
        // handled twice.
        Row(Modifier.toggleable(addMultiple.value) { addMultiple.value = it }, verticalAlignment = Alignment.CenterVertically) {
            Checkbox(addMultiple.value, onCheckedChange = null)
            Text("Ajouter plusieurs objets")
        }
        if (addMultiple.value) TextButton(onClick = { add(true) }, enabled = !addingItem.value) { Text("Ajouter et terminer") }
        if (addFeedback.value.isNotEmpty()) Text(addFeedback.value, color = MaterialTheme.colorScheme.primary)
        ErrorText(addError.value.ifEmpty { null })
    }
    pendingDuplicate.value?.let { duplicate ->
        FormDialog("« ${duplicate.item.name} » est déjà dans ce contenant", "Augmenter la quantité", onConfirm = {
            addingItem.value = true
            app.scope.launch {
                // An item without a quantity is counted as 1.0 when its quantity is increased.
                updateDuplicateQuantity(
                    app.api, profile, token, duplicate, duplicate.item.quantity ?: 1.0, content, pendingDuplicate, refresh,
                    addMultiple, showAdd, addFeedback, addFormGeneration, addError, addingItem,
                )
            }
        }, onDismiss = { pendingDuplicate.value = null }) {
            Text("Ajouter ${duplicate.quantityToAdd} à sa quantité, ou l’ajouter comme un nouvel objet ?")
            // This adds the name as a separate item. It keeps the finish choice made when the
            // duplicate was detected.
            TextButton(onClick = { add(duplicate.finish, ignoreDuplicate = true) }) { Text("Nouvel objet") }
        }
    }
}

/**
 * Zoom and offset are stored per photo id. The two pointer handlers are keyed on the id, so they
 * restart for another photo. graphicsLayer applies the stored values, defaulting to scale 1 and no
 * shift. The viewport size recorded by onSizeChanged is given to the pinch handler.
 */
@Composable
private fun PhotoViewer(
    app: AppState,
    container: ScannedContainer,
    visiblePhoto: Pair<ContainerPhoto, ImageBitmap>,
    selectedPhotoIndex: MutableState<Int?>,
    refresh: androidx.compose.runtime.MutableIntState,
    photoMessage: MutableState<String?>,
) {
    val profile = app.server.value!!
    val token = app.token.value!!
    // These maps are remembered inside the viewer. Closing it drops them, so each opening starts
    // unzoomed.
    val photoZoom = remember { mutableStateMapOf<String, Float>() }
    val photoOffset = remember { mutableStateMapOf<String, Offset>() }
    val viewportSize = remember { mutableStateOf(IntSize.Zero) }
    val deletePhoto = remember { mutableStateOf<ContainerPhoto?>(null) }
    val photoId = visiblePhoto.first.id
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        Image(
            visiblePhoto.second,
            "Photo en plein écran",
            Modifier.fillMaxSize()
                .onSizeChanged { viewportSize.value = it }
                .pointerInput(photoId, photoPinchZoomHandler(photoZoom, photoId, photoOffset, viewportSize))
                .pointerInput(photoId, photoDoubleTapHandler(photoZoom, photoId, photoOffset))
                .graphicsLayer {
                    val zoom = photoZoom[photoId] ?: 1f
                    scaleX = zoom
                    scaleY = zoom
                    translationX = photoOffset[photoId]?.x ?: 0f
                    translationY = photoOffset[photoId]?.y ?: 0f
                },
        )
        Column(Modifier.fillMaxWidth().background(Color.White)) {
            Row {
                TextButton(onClick = { selectedPhotoIndex.value = null }) { Text("Fermer") }
                // The button is hidden when this photo is already the container's primary photo.
                if (photoId != container.primaryPhotoId) {
                    TextButton(onClick = {
                        app.scope.launch {
                            setPrimaryPhotoAndRefresh(app.api, profile, token, container, visiblePhoto, selectedPhotoIndex, refresh, photoMessage)
                        }
                    }) { Text("Photo principale") }
                }
                TextButton(onClick = { deletePhoto.value = visiblePhoto.first }) { Text("Supprimer la photo") }
            }
            ErrorText(photoMessage.value)
        }
    }
    deletePhoto.value?.let { photo ->
        val deleteMessage = remember(photo) { mutableStateOf<String?>(null) }
        FormDialog("Supprimer cette photo ?", "Supprimer", onConfirm = {
            app.scope.launch {
                deleteContainerPhotoAndRefresh(app.api, profile, token, container, photo, deletePhoto, refresh, deleteMessage)
                // If the helper has cleared deletePhoto, the viewer is closed as well. Otherwise
                // it stays open with the message shown in the dialog.
                if (deletePhoto.value == null) selectedPhotoIndex.value = null
            }
        }, onDismiss = { deletePhoto.value = null }) { ErrorText(deleteMessage.value) }
    }
}
