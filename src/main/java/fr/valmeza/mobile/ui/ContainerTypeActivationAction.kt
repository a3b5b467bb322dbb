/*
 * The "Désactiver / Activer" click of a type row: saves the type with its active flag flipped,
 * then bumps the refresh counter, or stores the failure message.
 */
package fr.valmeza.mobile.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import fr.valmeza.mobile.data.HttpValmeZaApi
import fr.valmeza.mobile.domain.ContainerTypeRecord
import fr.valmeza.mobile.domain.ServerProfile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ContainerTypeActivationAction(
    private val scope: CoroutineScope,
    private val api: HttpValmeZaApi,
    private val profile: ServerProfile,
    private val token: String,
    private val value: ContainerTypeRecord,
    private val refresh: MutableIntState,
    private val error: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            runCatching { api.updateContainerType(profile.baseUrl, token, value, value.name, value.sortOrder, !value.active) }
                .onSuccess { refresh.intValue++ }
                .onFailure { error.value = it.message }
        }
    }
}
