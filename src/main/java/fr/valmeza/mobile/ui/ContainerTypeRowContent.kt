/*
 * Renders one row of the container type list as composable content: a drag handle, the record's
 * name and status, and three text buttons. Each interaction is handed to a remembered handler
 * object that gets the record plus state holders owned by the caller, such as the dragged id and
 * distance, the refresh counter, the error message and the editing and deleting selections. Only
 * the drag and activation handlers get the coroutine scope, API client, server profile and token,
 * so the row's own code makes no network calls.
 */
package fr.valmeza.mobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import fr.valmeza.mobile.data.HttpValmeZaApi
import fr.valmeza.mobile.domain.ContainerTypeRecord
import fr.valmeza.mobile.domain.ServerProfile
import kotlinx.coroutines.CoroutineScope

internal class ContainerTypeRowContent(
    private val record: ContainerTypeRecord,
    private val scope: CoroutineScope,
    private val orderedValues: State<List<ContainerTypeRecord>>,
    private val api: HttpValmeZaApi,
    private val profile: ServerProfile,
    private val token: String,
    private val draggedId: MutableState<String?>,
    private val dragDistance: MutableFloatState,
    private val refresh: MutableIntState,
    private val error: MutableState<String?>,
    private val draggedRowHeight: MutableFloatState,
    private val values: MutableState<List<ContainerTypeRecord>>,
    private val editing: MutableState<ContainerTypeRecord?>,
    private val deleting: MutableState<ContainerTypeRecord?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The handler is rebuilt only when a listed key changes. The state holders are not
            // keys, so it keeps writing to the holders it was built with. The handle's
            // pointerInput is keyed on record.id and this handler, so gesture handling restarts
            // whenever either one changes.
            val dragHandler =
                remember(record, scope, orderedValues, api, profile, token) {
                    DragReorderHandler(
                        record, draggedId, dragDistance, scope, orderedValues,
                        api, profile, token, refresh, error, draggedRowHeight, values,
                    )
                }
            // Drag handle used to reorder the row
            Box(
                Modifier
                    .width(52.dp)
                    .heightIn(min = 48.dp)
                    .pointerInput(
                        record.id,
                        dragHandler,
                    ),
                contentAlignment = Alignment.Center,
            ) { Text("☰", color = MaterialTheme.colorScheme.secondary, style = MaterialTheme.typography.headlineSmall) }
            // weight(1f) gives the text column the width left over by the handle and the buttons,
            // which keeps the buttons at the row's end.
            Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(record.name, fontWeight = FontWeight.SemiBold)
                // The status line follows record.active, so a record with active false still
                // appears in the list with a "Désactivé" label.
                Text(
                    if (record.active) "Actif" else "Désactivé",
                    color = MaterialTheme.colorScheme.secondary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // This is keyed on the record alone, so each new record instance gets a fresh action
            // bound to the shared editing holder.
            val edit = remember(record) { EditContainerTypeAction(record, editing) }
            TextButton(onClick = edit, contentPadding = PaddingValues(horizontal = 5.dp)) {
                Text("Modifier")
            }
            // The refresh and error holders are not keys, so the caller must keep passing the same
            // instances for this action's writes to reach the screen.
            val toggleActive =
                remember(scope, api, profile, token, record) {
                    ContainerTypeActivationAction(
                        scope,
                        api,
                        profile,
                        token,
                        record,
                        refresh,
                        error,
                    )
                }
            TextButton(onClick = toggleActive, contentPadding = PaddingValues(horizontal = 5.dp)) {
                // The label reflects the current state: an active record offers "Désactiver" and
                // an inactive one offers "Activer".
                Text(if (record.active) "Désactiver" else "Activer")
            }
            // This action receives only the record and the deleting holder, with no scope or API
            // client.
            val remove = remember(record) { ContainerTypeRemoveAction(record, deleting) }
            TextButton(
                onClick = remove,
                colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error),
                contentPadding = PaddingValues(horizontal = 5.dp),
            ) { Text("Retirer") }
        }
    }
}
