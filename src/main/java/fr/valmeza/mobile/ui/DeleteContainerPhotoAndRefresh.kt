/*
 * Deletes one photo of a container on the server, then clears the pending deletion and triggers a
 * refresh, or reports the error message.
 */
package fr.valmeza.mobile.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import fr.valmeza.mobile.data.HttpValmeZaApi
import fr.valmeza.mobile.domain.ContainerPhoto
import fr.valmeza.mobile.domain.ScannedContainer
import fr.valmeza.mobile.domain.ServerProfile

internal suspend fun deleteContainerPhotoAndRefresh(
    api: HttpValmeZaApi,
    profile: ServerProfile,
    token: String,
    container: ScannedContainer,
    photo: ContainerPhoto,
    deletePhoto: MutableState<ContainerPhoto?>,
    refresh: MutableIntState,
    photoMessage: MutableState<String?>,
) {
    // Exceptions become failure results, so callers never see a throw from here.
    runCatching {
        api.deleteContainerPhoto(profile.baseUrl, token, container.id, photo.id)
    }
        .onSuccess {
            // Resetting deletePhoto to null clears the pending deletion only after the server
            // confirms it.
            deletePhoto.value = null
            refresh.intValue++
        }
        .onFailure { photoMessage.value = it.message }
}
