/*
 * Builds a draft server profile from a host and port, makes it the current server, and opens LOGIN
 * with HOME as the post-login screen.
 */
package fr.valmeza.mobile.ui

import androidx.compose.runtime.MutableState

import fr.valmeza.mobile.data.ServerProfileStore
import fr.valmeza.mobile.domain.buildHttpsServerUrl
import fr.valmeza.mobile.domain.ServerProfile

internal suspend fun submitServerAddress(profiles: ServerProfileStore, host: String, port: String, done: (String?) -> Unit, server: MutableState<ServerProfile?>, afterLoginScreen: MutableState<Screen>, screen: MutableState<Screen>, navigationHistory: MutableState<List<Screen>>) {
  val result = runCatching { profiles.draft(buildHttpsServerUrl(host, port)) }
  result.onSuccess { profile ->
    server.value = profile
    afterLoginScreen.value = Screen.HOME
    navigateTo(screen, navigationHistory, Screen.LOGIN)
    done(null)
  }
  // Any failure, including one from building the URL, reaches done with its message, or a fixed
  // fallback text when the message is null.
  result.exceptionOrNull()?.let { error -> done(error.message ?: "Adresse de serveur invalide") }
}
