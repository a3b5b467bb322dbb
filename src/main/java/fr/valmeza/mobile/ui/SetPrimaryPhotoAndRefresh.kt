/*
 * Asks the server to make the displayed photo the container's primary photo, then updates UI state
 * based on whether the call worked.
 */
package fr.valmeza.mobile.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap

import fr.valmeza.mobile.data.HttpValmeZaApi
import fr.valmeza.mobile.domain.ContainerPhoto
import fr.valmeza.mobile.domain.ScannedContainer
import fr.valmeza.mobile.domain.ServerProfile

internal suspend fun setPrimaryPhotoAndRefresh(
    api: HttpValmeZaApi,
    profile: ServerProfile,
    token: String,
    container: ScannedContainer,
    visiblePhoto: Pair<ContainerPhoto, ImageBitmap>,
    selectedPhotoIndex: MutableState<Int?>,
    refresh: MutableIntState,
    photoMessage: MutableState<String?>,
) {
    // runCatching turns any thrown exception into a failure result, so errors are shown through
    // photoMessage and are not rethrown.
    runCatching {
        api.setPrimaryPhoto(profile.baseUrl, token, container.id, visiblePhoto.first.id)
    }
        .onSuccess {
            // Clearing the selection and incrementing refresh happen only after the server call
            // succeeds.
            selectedPhotoIndex.value = null
            refresh.intValue++
        }
        .onFailure { photoMessage.value = it.message }
}
