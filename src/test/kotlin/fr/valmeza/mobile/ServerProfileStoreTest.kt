/*
 * Robolectric tests of ServerProfileStore over the app's preferences DataStore. Each test saves,
 * selects or removes profiles through the store. It then reads the servers and selectedServerId
 * flows once with first() to check ordering, replacement by instance, reselection on removal, and
 * the move from a single legacy entry.
 */
package fr.valmeza.mobile

import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.test.core.app.ApplicationProvider
import fr.valmeza.mobile.data.ServerProfileStore
import fr.valmeza.mobile.data.dataStore
import fr.valmeza.mobile.domain.InstanceInfo
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ServerProfileStoreTest {
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()
    private val store = ServerProfileStore(context)
    private fun profile(instance: String) = store.create("https://$instance.example.org", InstanceInfo(instance, "Site $instance", "1.0", "1"))

    /**
     * Wipes every preference so that no profile or selection carries over from an earlier test.
     */
    @Before fun clear() {
        runBlocking { context.dataStore.edit { it.clear() } }
    }

    @Test fun saveSelectsAndReplacesTheSameInstance() = runBlocking {
        val a = profile("a")
        store.save(a)
        // The pauses keep consecutive saves apart in time; the list is expected most recent first,
        // so b, saved last, leads.
        Thread.sleep(2)
        store.save(profile("b"))
        assertEquals(listOf("b", "a"), store.servers.first().map { it.instanceId })
        Thread.sleep(2)
        val renamed = profile("a").copy(displayName = "Renommé")
        // A second profile for instance a replaces the stored one instead of adding an entry: two
        // entries remain, the renamed one leads, and it becomes the selected server.
        store.save(renamed)
        assertEquals(listOf("Renommé", "Site b"), store.servers.first().map { it.displayName })
        assertEquals(renamed.localId, store.selectedServerId.first())
    }

    @Test fun selectBringsAProfileFirstAndRemoveReselects() = runBlocking {
        val a = profile("a")
        val b = profile("b")
        store.save(a)
        store.save(b)
        Thread.sleep(2)
        store.select(a.localId)
        assertEquals(listOf("a", "b"), store.servers.first().map { it.instanceId })
        // Removing the selected profile selects the one left; removing the last leaves an empty
        // list and no selection.
        store.remove(a.localId)
        assertEquals(b.localId, store.selectedServerId.first())
        store.remove(b.localId)
        assertEquals(emptyList<Any>(), store.servers.first())
        assertNull(store.selectedServerId.first())
    }

    @Test fun legacySingleProfileIsReadThenMigratedOnSave() = runBlocking {
        val legacy = JSONObject().put("localId", "old").put("displayName", "Ancien").put("baseUrl", "https://old.example.org")
            .put("instanceId", "old-instance").put("instanceName", "Ancien").put("serverVersion", "0.9")
        // A profile stored as one JSON object under default_server is still listed; the first save
        // folds it into the list and deletes that key.
        context.dataStore.edit { it[stringPreferencesKey("default_server")] = legacy.toString() }
        assertEquals(listOf("Ancien"), store.servers.first().map { it.displayName })
        store.save(profile("b"))
        assertEquals(setOf("old-instance", "b"), store.servers.first().map { it.instanceId }.toSet())
        assertNull(context.dataStore.data.first()[stringPreferencesKey("default_server")])
    }
}
