/*
 * Holds a profile and its delete callback, so invoking it with no arguments forwards that profile
 * to onDelete.
 */
package fr.valmeza.mobile.ui

import fr.valmeza.mobile.domain.ServerProfile

internal class ProfileDeleteAction(
    private val onDelete: (ServerProfile) -> Unit,
    private val profile: ServerProfile,
) : () -> Unit {
    override fun invoke() = onDelete(profile)
}
