/*
 * Binds one profile to its use callback, so calling this no-argument function runs onUse with that
 * profile.
 */
package fr.valmeza.mobile.ui

import fr.valmeza.mobile.domain.ServerProfile

internal class ProfileUseAction(
    private val onUse: (ServerProfile) -> Unit,
    private val profile: ServerProfile,
) : () -> Unit {
    override fun invoke() = onUse(profile)
}
