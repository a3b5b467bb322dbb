/*
 * Captures a profile with its use callback, so invoking it with no arguments passes that profile
 * to onUse.
 */
package fr.valmeza.mobile.ui

import fr.valmeza.mobile.domain.ServerProfile

internal class ProfileUseButtonAction(
    private val onUse: (ServerProfile) -> Unit,
    private val profile: ServerProfile,
) : () -> Unit {
    override fun invoke() = onUse(profile)
}
