/*
 * LANDING, SERVERS, LOGIN and DASHBOARD: adding a server, signing in, the saved servers and the
 * selected server's figures.
 */
package fr.valmeza.mobile.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import fr.valmeza.mobile.domain.Dashboard
import fr.valmeza.mobile.domain.ServerProfile
import java.util.Locale
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.launch

/**
 * With no saved server, the add form is shown directly. Otherwise only a button to the server list
 * is shown. app.servers is filled by ValmeZaApp from the profile store.
 */
@Composable
internal fun LandingScreen(app: AppState) {
    ScreenFrame(app, "ValmeZa") {
        Text("L’inventaire de vos contenants, de leurs objets et de leurs localisations.")
        if (app.servers.value.isEmpty()) {
            AddServerForm(app)
        } else {
            Button(onClick = { app.go(Screen.SERVERS) }) { Text("Mes serveurs") }
        }
    }
}

@Composable
private fun AddServerForm(app: AppState) {
    val host = remember { mutableStateOf("") }
    // The port starts at 443. Host and port are passed as raw text, and any error from
    // submitServerAddress comes back through the setter lambda.
    val port = remember { mutableStateOf("443") }
    val error = remember { mutableStateOf<String?>(null) }
    Text("Ajouter un serveur", style = MaterialTheme.typography.titleMedium)
    Field("Nom d’hôte", host)
    Field("Port", port)
    ErrorText(error.value)
    Button(onClick = {
        app.scope.launch {
            submitServerAddress(
                app.profiles, host.value, port.value, { error.value = it },
                app.server, app.afterLoginScreen, app.screen, app.navigationHistory,
            )
        }
    }) { Text("Continuer") }
}

@Composable
internal fun ServersScreen(app: AppState) {
    val deleting = remember { mutableStateOf<ServerProfile?>(null) }
    val adding = remember { mutableStateOf(false) }
    // The listener is built once from the shared holders and is reused by every card.
    val listener = remember {
        openServerListener(
            app.scope, app.profiles, app.sessions, app.server, app.afterLoginScreen, app.api,
            app.token, app.currentUser, app.screen, app.navigationHistory,
        )
    }
    ScreenFrame(app, "Serveurs", actions = {
        TextButton(onClick = { adding.value = !adding.value }) { Text("Ajouter un serveur") }
    }) {
        if (adding.value) AddServerForm(app)
        val servers = app.servers.value
        // The key function is rebuilt only when a new list instance arrives. Rows are keyed by the
        // profile's localId.
        val key = remember(servers) { ServersScreenItemKey({ (it as ServerProfile).localId }, servers) }
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            items(
                count = servers.size,
                key = { key(it)!! },
                contentType = ServersScreenItemContentType(ServersScreenNullContentType, servers),
            ) { index ->
                Card(
                    Modifier.fillMaxWidth(),
                    content = ServerProfileCardContent(
                        servers[index],
                        onUse = { app.afterLoginScreen.value = Screen.HOME; listener(it) },
                        onDashboard = { app.afterLoginScreen.value = Screen.DASHBOARD; listener(it) },
                        onDelete = { deleting.value = it },
                    ),
                )
            }
        }
    }
    deleting.value?.let { profile ->
        FormDialog(
            "Supprimer ce serveur ?",
            "Supprimer",
            onConfirm = {
                app.scope.launch {
                    // The dialog stays up until the removal returns and is then closed.
                    removeServerProfile(app.sessions, profile, app.profiles)
                    deleting.value = null
                }
            },
            onDismiss = { deleting.value = null },
        ) { Text("${profile.displayName} et sa session seront oubliés sur cet appareil.") }
    }
}

@Composable
internal fun LoginScreen(app: AppState) {
    val username = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    ScreenFrame(app, "Connexion") {
        app.server.value?.let { Text("${it.displayName} · ${it.baseUrl}", color = MaterialTheme.colorScheme.secondary) }
        Field("Nom d’utilisateur", username)
        Field("Mot de passe", password, password = true)
        ErrorText(error.value)
        // busy disables the button during the attempt. The error callback also clears busy, so a
        // failed login can be retried.
        Button(enabled = !busy.value, onClick = {
            busy.value = true
            app.scope.launch {
                loginToServer(
                    app.scope, app.server, app.api, username.value, password.value, app.profiles, app.sessions,
                    { error.value = it; busy.value = false },
                    app.token, app.currentUser, app.pendingQr, app.globalError, app.servers, app.screen,
                    app.scanned, app.afterLoginScreen,
                )
            }
        }) { Text("Se connecter") }
    }
}

/**
 * Sizes use steps of 1024 and French formatting, so the decimal mark is a comma. For example, 512
 * gives "512 o", 1536 gives 1536/1024 = 1.5, shown as "1,5 Ko", and 3 × 1024 × 1024 gives "3,0
 * Mo".
 */
internal fun readableBytes(bytes: Long): String = when {
    bytes < 1024 -> "$bytes o"
    bytes < 1024 * 1024 -> String.format(Locale.FRANCE, "%.1f Ko", bytes / 1024.0)
    bytes < 1024L * 1024 * 1024 -> String.format(Locale.FRANCE, "%.1f Mo", bytes / 1024.0 / 1024)
    else -> String.format(Locale.FRANCE, "%.1f Go", bytes / 1024.0 / 1024 / 1024)
}

@Composable
internal fun DashboardScreen(app: AppState) {
    val profile = app.server.value ?: return
    val token = app.token.value ?: return
    val dashboard = remember { mutableStateOf<Dashboard?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    // The figures are loaded once per server and token pair. A cancellation is not shown as an
    // error.
    LaunchedEffect(profile, token) {
        runCatching { app.api.dashboard(profile.baseUrl, token) }
            .onSuccess { dashboard.value = it }
            .onFailure { if (it !is CancellationException) error.value = it.message }
    }
    ScreenFrame(app, "Dashboard") {
        Text(profile.displayName, color = MaterialTheme.colorScheme.secondary)
        ErrorText(error.value)
        // Until the figures arrive, only the server name and any error are drawn.
        val figures = dashboard.value ?: return@ScreenFrame
        Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            @Composable
            fun figure(text: String, target: DashboardTarget? = null) {
                val modifier = if (target == null) Modifier else Modifier.clickable {
                    app.dashboardTarget.value = target
                    app.homeTab.value = MainTab.CONTAINERS
                    app.go(Screen.HOME)
                }
                Text(text, modifier, color = if (target == null) MaterialTheme.colorScheme.onBackground else MaterialTheme.colorScheme.primary)
            }
            figure("Contenants : ${figures.containerCount}", DashboardTarget.CONTAINERS)
            figure("Contenants vides : ${figures.emptyContainerCount}", DashboardTarget.EMPTY_CONTAINERS)
            figure("Contenants sans photo : ${figures.containersWithoutPhoto}", DashboardTarget.WITHOUT_PHOTO)
            figure("Contenants sans localisation : ${figures.containersWithoutLocation}")
            figure("Objets : ${figures.objectCount}")
            figure("Photos : ${figures.photoCount} (${readableBytes(figures.photoBytes)})")
            figure("Base de données : ${readableBytes(figures.databaseBytes)}")
            figure("Sauvegardes : ${readableBytes(figures.backupBytes)}")
            figure("Stockage total : ${readableBytes(figures.totalStorageBytes)}")
            Text("Modifications récentes", fontWeight = FontWeight.Bold)
            if (figures.recentChanges.isEmpty()) Text("Aucune modification.")
            figures.recentChanges.forEach {
                Text("${it.createdAt} · ${it.actorName} · ${it.action} ${it.entityType} « ${it.subject} »", style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
