/*
 * Draws one user entry as a Compose column with a bold display name, a muted summary line and a
 * row of actions. The summary joins the username, the role and an Actif or Désactivé status. For
 * any user other than the signed-in one, the row gets three text buttons. Their click handlers are
 * built from this row's inputs and from the mutable states refresh, error, resetUser and
 * deleteUser, which the caller owns. The signed-in user's own row shows a short text hint instead.
 */
package fr.valmeza.mobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import fr.valmeza.mobile.data.HttpValmeZaApi
import fr.valmeza.mobile.domain.CurrentUser
import fr.valmeza.mobile.domain.ServerProfile
import fr.valmeza.mobile.domain.UserRecord
import kotlinx.coroutines.CoroutineScope

/**
 * Every input is fixed for one instance, and the four mutable states are passed straight through
 * to the click handlers without being read here.
 */
internal class UserRowContent(
    private val user: UserRecord,
    private val currentUser: CurrentUser,
    private val scope: CoroutineScope,
    private val api: HttpValmeZaApi,
    private val server: ServerProfile,
    private val token: String,
    private val refresh: MutableIntState,
    private val error: MutableState<String?>,
    private val resetUser: MutableState<UserRecord?>,
    private val deleteUser: MutableState<UserRecord?>,
) {
    /**
     * Because this is an operator invoke, an instance is drawn by calling it like a composable
     * function, which works only from inside another composable.
     */
    @Composable
    operator fun invoke() {
        Column(
            modifier =
                Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(5.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = user.displayName,
                fontWeight = FontWeight.Bold,
            )
            // For an inactive user with username alice and role ADMIN, this produces "alice ·
            // ADMIN · Désactivé", and the if expression supplies only the last part.
            Text(
                text =
                    user.username +
                        " · " +
                        user.role +
                        " · " +
                        if (user.active) "Actif" else "Désactivé",
                color = MaterialTheme.colorScheme.secondary,
            )
            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                modifier = Modifier,
            ) {
                // The check compares ids rather than whole records, so a freshly reloaded copy of
                // the signed-in user's record still counts as their own row.
                // The signed-in user's own row offers no actions here.
                if (user.id != currentUser.id) {
                    // Remembering the handler keeps one instance across recompositions and
                    // rebuilds it only when scope, api, server, token or user changes. Refresh and
                    // error are not keys, so the handler keeps the state objects from its first
                    // build.
                    val onToggleActive =
                        remember(scope, api, server, token, user) {
                            UserRowActivationAction(
                                scope,
                                api,
                                server,
                                token,
                                user,
                                refresh,
                                error,
                            )
                        }
                    TextButton(
                        onClick = onToggleActive,
                        content = { UserRowActivationLabel(user) },
                    )
                    // This handler is keyed on user alone, so it keeps the resetUser state object
                    // captured when it was first built.
                    val onResetUser =
                        remember(user) {
                            UserRowResetUserAction(
                                user,
                                resetUser,
                            )
                        }
                    TextButton(
                        onClick = onResetUser,
                        content = { UserRowResetUserLabel() },
                    )
                    val onDeleteUser =
                        remember(user) {
                            UserRowDeleteUserAction(
                                user,
                                deleteUser,
                            )
                        }
                    // The theme's error color sets this button apart from the other two.
                    TextButton(
                        onClick = onDeleteUser,
                        colors =
                            ButtonDefaults.textButtonColors(
                                contentColor = MaterialTheme.colorScheme.error,
                            ),
                        content = { UserRowDeleteUserLabel() },
                    )
                } else {
                    // This hint takes the place of all three buttons on the signed-in user's row.
                    Text(
                        text = "Utilisez Mon compte",
                        style =
                            MaterialTheme.typography.labelMedium,
                    )
                }
            }
        }
    }
}
