/*
 * The "Retirer" click of a type row: marks the type for the delete confirmation.
 */
package fr.valmeza.mobile.ui

import androidx.compose.runtime.MutableState
import fr.valmeza.mobile.domain.ContainerTypeRecord

internal class ContainerTypeRemoveAction(
    private val value: ContainerTypeRecord,
    private val deleting: MutableState<ContainerTypeRecord?>,
) : () -> Unit {
    override fun invoke() {
        deleting.value = value
    }
}
