/*
 * Starts editing a container type by storing its record in editing when this no-argument callback
 * is invoked.
 */
package fr.valmeza.mobile.ui

import androidx.compose.runtime.MutableState
import fr.valmeza.mobile.domain.ContainerTypeRecord

internal class EditContainerTypeAction(
    private val value: ContainerTypeRecord,
    private val editing: MutableState<ContainerTypeRecord?>,
) : () -> Unit {
    override fun invoke() {
        editing.value = value
    }
}
