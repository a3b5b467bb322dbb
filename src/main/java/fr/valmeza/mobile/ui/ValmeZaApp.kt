/*
 * The app's root composable: it holds the stores, the API client, the signed-in server and the
 * current Screen with its history, starts on LANDING or on the selected saved server, hands a
 * launch link to resolveQr, and shows the screen of the moment. Back goes one screen back.
 */
package fr.valmeza.mobile.ui

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import fr.valmeza.mobile.data.HttpValmeZaApi
import fr.valmeza.mobile.data.SecureSessionStore
import fr.valmeza.mobile.data.ServerProfileStore
import fr.valmeza.mobile.domain.CurrentUser
import fr.valmeza.mobile.domain.ScannedContainer
import fr.valmeza.mobile.domain.ServerProfile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first

/** The state that the screens share; every holder is created once by ValmeZaApp. */
internal class AppState(
    val context: Context,
    val scope: CoroutineScope,
    val profiles: ServerProfileStore,
    val sessions: SecureSessionStore,
    val api: HttpValmeZaApi,
) {
    val servers = mutableStateOf<List<ServerProfile>>(emptyList())
    val screen = mutableStateOf(Screen.LANDING)
    /**
     * These are the screens to return to. Back buttons and the system back handler are shown only
     * while this list is non-empty.
     */
    val navigationHistory = mutableStateOf<List<Screen>>(emptyList())
    val server = mutableStateOf<ServerProfile?>(null)
    val token = mutableStateOf<String?>(null)
    val currentUser = mutableStateOf<CurrentUser?>(null)
    /**
     * The screen to open once a server is ready. The server list sets HOME or DASHBOARD before
     * opening a server.
     */
    val afterLoginScreen = mutableStateOf(Screen.HOME)
    val pendingQr = mutableStateOf<String?>(null)
    val globalError = mutableStateOf<String?>(null)
    val scanned = mutableStateOf<ScannedContainer?>(null)
    val homeTab = mutableStateOf(MainTab.SEARCH)
    val dashboardTarget = mutableStateOf<DashboardTarget?>(null)
    val refresh = mutableIntStateOf(0)

    /**
     * Navigation goes through navigateTo, so screen and history change together.
     */
    fun go(target: Screen) = navigateTo(screen, navigationHistory, target)

    /**
     * A new ResolveQrReference is built from the shared holders on every call and is applied to
     * the link at once.
     */
    fun resolve(qr: String) = ResolveQrReference(
        scope, globalError, profiles, sessions, servers, screen, server, pendingQr, api, token, currentUser, scanned,
    )(qr)

    fun open(profile: ServerProfile) = openServer(
        scope, profiles, sessions, server, afterLoginScreen, api, token, currentUser, screen, navigationHistory, profile,
    )
}

@Composable
fun ValmeZaApp(pendingDeepLink: String?) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // remember without keys creates the stores, the client and the state only once for this
    // composition.
    val app = remember {
        AppState(context, scope, ServerProfileStore(context), SecureSessionStore(context), HttpValmeZaApi())
    }
    LaunchedEffect(Unit) {
        var first = true
        // The collection runs as long as the app is composed. Every emission replaces app.servers,
        // but only the first one triggers startup.
        app.profiles.servers.collect { saved ->
            app.servers.value = saved
            if (first) {
                first = false
                val selected = app.profiles.selectedServerId.first()
                // A launch link takes precedence over the selected server. If the selected id
                // matches no saved profile, the app stays on LANDING.
                when {
                    pendingDeepLink != null -> app.resolve(pendingDeepLink)
                    else -> saved.firstOrNull { it.localId == selected }?.let(app::open)
                }
            }
        }
    }
    // Back is intercepted only while there is history. On the first screen, the system handles
    // back itself.
    BackHandler(enabled = app.navigationHistory.value.isNotEmpty()) { goBack(app.screen, app.navigationHistory) }
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        when (app.screen.value) {
            Screen.LANDING -> LandingScreen(app)
            Screen.SERVERS -> ServersScreen(app)
            Screen.LOGIN -> LoginScreen(app)
            Screen.HOME -> HomeScreen(app)
            Screen.DASHBOARD -> DashboardScreen(app)
            Screen.SCANNER -> ScannerScreen(app)
            Screen.SCANNED -> ScannedScreen(app)
            Screen.MENU -> MenuScreen(app)
            Screen.USERS -> UsersScreen(app)
            Screen.CONTAINER_TYPES -> ContainerTypesScreen(app)
            Screen.LABELS -> LabelsScreen(app)
        }
    }
    // This error dialog is drawn over whichever screen is shown. Both OK and dismissing clear it.
    app.globalError.value?.let { message ->
        AlertDialog(
            onDismissRequest = { app.globalError.value = null },
            confirmButton = { TextButton(onClick = { app.globalError.value = null }) { Text("OK") } },
            title = { Text("Erreur") },
            text = { Text(message) },
        )
    }
}

/** A screen with a title row, an optional back button and a column of content. */
@Composable
internal fun ScreenFrame(
    app: AppState,
    title: String,
    actions: @Composable () -> Unit = {},
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(Modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            if (app.navigationHistory.value.isNotEmpty()) {
                TextButton(onClick = { goBack(app.screen, app.navigationHistory) }) { Text("Retour") }
            }
            Spacer(Modifier.weight(1f))
            actions()
        }
        Text(title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        content()
    }
}

@Composable
internal fun Field(label: String, state: MutableState<String>, password: Boolean = false, modifier: Modifier = Modifier.fillMaxWidth()) {
    OutlinedTextField(
        value = state.value,
        onValueChange = { state.value = it },
        label = { Text(label) },
        singleLine = !label.startsWith("Description") && !label.startsWith("Notes"),
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
        modifier = modifier,
    )
}

@Composable
internal fun ErrorText(message: String?) {
    if (message != null) Text(message, color = MaterialTheme.colorScheme.error)
}

/** One radio row per option; the key null stands for "none". */
@Composable
internal fun <T> OptionPicker(label: String, options: List<Pair<T, String>>, selected: MutableState<T>) {
    Text(label, style = MaterialTheme.typography.labelLarge)
    options.forEach { (key, text) ->
        Row(
            Modifier.fillMaxWidth().selectable(selected.value == key, onClick = { selected.value = key }),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The radio has no handler of its own. The selectable row sets the value, so the row
            // and the radio act as one control.
            RadioButton(selected = selected.value == key, onClick = null)
            Text(text)
        }
    }
}

/** A dialog with a confirm and a cancel button; content holds its fields or its question. */
@Composable
internal fun FormDialog(
    title: String,
    confirm: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    enabled: Boolean = true,
    content: @Composable ColumnScope.() -> Unit,
) {
    // enabled affects only the confirm button. Cancel and tapping outside both call onDismiss, and
    // the content scrolls when it is taller than the dialog.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onConfirm, enabled = enabled) { Text(confirm) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Annuler") } },
        title = { Text(title) },
        text = { Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp), content = content) },
    )
}
