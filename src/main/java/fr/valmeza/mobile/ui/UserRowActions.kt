/*
 * The clicks and labels of a user row: the activation toggle, and the marks that open the
 * password-reset and delete dialogs.
 */
package fr.valmeza.mobile.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import fr.valmeza.mobile.data.HttpValmeZaApi
import fr.valmeza.mobile.domain.ServerProfile
import fr.valmeza.mobile.domain.UserRecord
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Each tap launches a request setting the opposite of the user's current active flag. Success
 * bumps refresh so the list reloads with the new state. A failure puts its message in error.
 */
internal class UserRowActivationAction(
    private val scope: CoroutineScope,
    private val api: HttpValmeZaApi,
    private val server: ServerProfile,
    private val token: String,
    private val user: UserRecord,
    private val refresh: MutableIntState,
    private val error: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            runCatching { api.setUserActive(server.baseUrl, token, user, !user.active) }
                .onSuccess { refresh.intValue++ }
                .onFailure { error.value = it.message }
        }
    }
}

@Composable
internal fun UserRowActivationLabel(user: UserRecord) = Text(if (user.active) "Désactiver" else "Activer")

/**
 * This only records the user in the holder whose non-null value opens the password dialog. No
 * request is sent here.
 */
internal class UserRowResetUserAction(
    private val user: UserRecord,
    private val resetUser: MutableState<UserRecord?>,
) : () -> Unit {
    override fun invoke() {
        resetUser.value = user
    }
}

@Composable
internal fun UserRowResetUserLabel() = Text("Mot de passe")

/**
 * This only records the user in the holder whose non-null value opens the delete dialog. No
 * request is sent here.
 */
internal class UserRowDeleteUserAction(
    private val user: UserRecord,
    private val deleteUser: MutableState<UserRecord?>,
) : () -> Unit {
    override fun invoke() {
        deleteUser.value = user
    }
}

@Composable
internal fun UserRowDeleteUserLabel() = Text("Supprimer")
