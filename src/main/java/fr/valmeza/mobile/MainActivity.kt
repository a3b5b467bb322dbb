/*
 * Hosts the Compose UI: once in onCreate, reads the launch intent's data as a string and passes it
 * to ValmeZaApp inside ValmeZaTheme.
 */
package fr.valmeza.mobile

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import fr.valmeza.mobile.ui.ValmeZaApp
import fr.valmeza.mobile.ui.theme.ValmeZaTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This is null when the launch intent carries no data, so no link is pending.
        val deepLink = intent?.dataString
        setContent {
            ValmeZaTheme {
                ValmeZaApp(pendingDeepLink = deepLink)
            }
        }
    }
}
