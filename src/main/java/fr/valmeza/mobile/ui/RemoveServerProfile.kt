/*
 * Removes a server profile: first its stored session is dropped by instanceId, then the profile
 * itself is dropped by localId.
 */
package fr.valmeza.mobile.ui

import fr.valmeza.mobile.data.SecureSessionStore
import fr.valmeza.mobile.data.ServerProfileStore
import fr.valmeza.mobile.domain.ServerProfile

internal suspend fun removeServerProfile(sessions: SecureSessionStore, selected: ServerProfile, profiles: ServerProfileStore) {
  sessions.remove(selected.instanceId)
  profiles.remove(selected.localId)
}
