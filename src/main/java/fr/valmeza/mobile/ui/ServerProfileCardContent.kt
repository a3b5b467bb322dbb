/*
 * Returns a composable ColumnScope lambda instead of drawing directly, so the caller runs it
 * inside its own card's column. The profile and the three callbacks are captured when the lambda
 * is built. Each button click passes that same profile to its matching callback. Nothing is stored
 * between calls, so every click reads the profile that was current when the content was created.
 */
package fr.valmeza.mobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import fr.valmeza.mobile.domain.ServerProfile

// Card content for one server profile: name, URL, optional version and the action buttons.
internal fun ServerProfileCardContent(
    profile: ServerProfile,
    onUse: (ServerProfile) -> Unit,
    onDashboard: (ServerProfile) -> Unit,
    onDelete: (ServerProfile) -> Unit,
): @Composable ColumnScope.() -> Unit = {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(profile.displayName, fontWeight = FontWeight.Bold)
        Text(profile.baseUrl)
        // A blank or whitespace-only version skips this line completely, so no bare "Version
        // serveur" label is shown.
        if (profile.serverVersion.isNotBlank()) {
            Text(
                "Version serveur ${profile.serverVersion}",
                color = MaterialTheme.colorScheme.secondary,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The three buttons sit 6 dp apart on one row, in the order use, dashboard, delete, and
        // the row never wraps.
        Row(
            Modifier,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Button(onClick = ProfileUseAction(onUse, profile)) { Text("Utiliser") }
            // Horizontal padding is set to 10 dp here and to 8 dp on the delete button, so the
            // three buttons stay compact on one row.
            OutlinedButton(
                onClick = ProfileDashboardAction(onDashboard, profile),
                contentPadding = PaddingValues(horizontal = 10.dp),
            ) { Text("Dashboard") }
            TextButton(
                onClick = ProfileDeleteAction(onDelete, profile),
                contentPadding = PaddingValues(horizontal = 8.dp),
            ) { Text("Supprimer") }
        }
    }
}
