/*
 * Pairs a profile with its dashboard callback, so each invocation calls onDashboard on that one
 * profile.
 */
package fr.valmeza.mobile.ui

import fr.valmeza.mobile.domain.ServerProfile

internal class ProfileDashboardAction(
    private val onDashboard: (ServerProfile) -> Unit,
    private val profile: ServerProfile,
) : () -> Unit {
    override fun invoke() = onDashboard(profile)
}
