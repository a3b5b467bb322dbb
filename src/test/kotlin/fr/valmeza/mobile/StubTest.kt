/*
 * Test classes build on this: call runs a suspend client call to completion with runBlocking, so
 * server setup and checks can sit between synchronous steps, and refused checks both the detail
 * and the status of an expected ApiException.
 */
package fr.valmeza.mobile

import com.sun.net.httpserver.HttpsServer
import fr.valmeza.mobile.data.ApiException
import fr.valmeza.mobile.data.HttpValmeZaApi
import fr.valmeza.stub.InventoryStub
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before

/** A fresh inventory stub on a free localhost port for each test, and the app's client. */
abstract class StubTest {
    val stub = InventoryStub()
    lateinit var server: HttpsServer
    /**
     * Reads the port of the server set in startStub, so it is only valid once a test has started.
     */
    val base get() = "https://localhost:${server.address.port}"
    val api = HttpValmeZaApi()

    @Before fun startStub() {
        server = stub.start()
    }

    @After fun stopStub() = server.stop(0)

    fun <T> call(block: suspend HttpValmeZaApi.() -> T): T = runBlocking { api.block() }

    /**
     * Logs in on first use; JUnit builds a new instance for each test, so each token comes from
     * that test's own stub.
     */
    val admin by lazy { call { login(base, "admin", "admin-pass") } }

    fun refused(status: Int?, message: String, block: suspend HttpValmeZaApi.() -> Any?) {
        val error = assertThrows(ApiException::class.java) { call(block) }
        assertEquals(message, error.message)
        assertEquals(status, error.status)
    }

    /** A location, a type and a container named [name], made through the client. */
    fun container(name: String = "Carton A", location: String = "Garage") = call {
        // Reuses a location with the same name and the first container type, so repeated calls
        // share them.
        val place = locations(base, admin).firstOrNull { it.name == location } ?: createLocation(base, admin, location, "", null, "")
        val type = containerTypes(base, admin).firstOrNull() ?: createContainerType(base, admin, "", "Carton", 0)
        createContainer(base, admin, name, type.id, place.id, "")
    }
}
