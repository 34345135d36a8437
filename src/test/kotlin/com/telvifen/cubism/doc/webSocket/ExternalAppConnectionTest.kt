/*
 * Tests the editor's WebSocket server for external apps from end to end. A companion @BeforeAll
 * picks a free loopback port, turns the server on through its settings dialog and keeps the port
 * that every connect() dials, and @AfterAll turns the server off. Each test opens App clients that
 * send JSON requests and then read the next message from a queue that the client's listener thread
 * fills. Replies and notifications are therefore read strictly in the order they arrive. The tests
 * cover registration and token reuse, parameter values reaching the model instance, export
 * notifications shaped by protocol version, and refused requests.
 */
package com.telvifen.cubism.doc.webSocket

import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.addAngleParameters
import com.telvifen.cubism.doc.webSocket.fileExport.MocFileExportHandler
import com.telvifen.cubism.view.ModelUpdater
import com.telvifen.cubism.view.context.CEViewContext_ModelingView
import net.arnx.jsonic.JSON
import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URI
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.swing.JCheckBox
import javax.swing.JSpinner

/**
 * The external application connection: the server turned on in its settings dialog, apps
 * registering on loopback, export notifications and parameter values streamed into the model.
 */
class ExternalAppConnectionTest {

    /** An external app: a WebSocket client that keeps the messages it receives. */
    private class App(port: Int) : WebSocketClient(URI("ws://127.0.0.1:$port")) {
        /**
         * Filled on the client's own thread; a blocking queue lets the test thread wait for it
         * with a timeout.
         */
        val received = LinkedBlockingQueue<Map<*, *>>()
        /**
         * Volatile because onClose sets it on the client thread while the test thread polls it in
         * a sleep loop.
         */
        @Volatile var closed = false

        override fun onOpen(handshakedata: ServerHandshake?) {}
        /**
         * Every text frame is decoded to a map and queued, whether it is a reply or an unsolicited
         * notification.
         */
        override fun onMessage(message: String) { received.add(JSON.decode<Map<*, *>>(message)) }
        override fun onClose(code: Int, reason: String?, remote: Boolean) { closed = true }
        override fun onError(ex: Exception?) {}

        /**
         * The method name doubles as the RequestId, and the version defaults to 0.9.0 unless a
         * test passes another one.
         */
        fun request(method: String, data: Map<String, Any?>, version: String = "0.9.0"): Map<*, *> {
            send(JSON.encode(linkedMapOf("Version" to version, "RequestId" to method, "Type" to "Request", "Method" to method, "Data" to data)))
            // Takes whatever message is next in the queue as this request's reply, so a
            // notification queued before the reply would be returned in its place.
            return next()
        }

        /**
         * Waits up to ten seconds, then fails with "no message" instead of returning null, so a
         * missing reply fails the test rather than hanging it.
         */
        fun next(): Map<*, *> = checkNotNull(received.poll(10, TimeUnit.SECONDS)) { "no message" }
    }

    /**
     * The cast fails if a message has no Data object.
     */
    private val Map<*, *>.data: Map<*, *> get() = this["Data"] as Map<*, *>

    /**
     * connectBlocking returns false on timeout, and the assertion turns that into a test failure.
     */
    private fun connect(): App = App(port).also { assertTrue(it.connectBlocking(10, TimeUnit.SECONDS)) }

    @Test
    fun anAppRegistersAndItsParameterValuesMoveTheModel() {
        val doc = EditorFixture.newModel()
        val source = doc.modelSource!!
        addAngleParameters(doc, "ParamAngleX")
        connect().use { app ->
            // without a token the app is approved after a delay, and given a token
            val registered = app.request("RegisterApp", mapOf("Name" to "Tracker", "Path" to "/apps/tracker"))
            assertEquals("Response", registered["Type"])
            val token = registered.data["Token"] as String

            // The value goes out as the double 12.5, and the parameter is later read back as the
            // float 12.5f.
            assertEquals("OK", app.request("SetParameterValues", mapOf("Parameters" to listOf(mapOf("Id" to "ParamAngleX", "Value" to 12.5)))).data["Result"])
            // the view takes them as it updates its model for the next frame
            onUi { (EditorFixture.appCtrl.currentViewContext as CEViewContext_ModelingView).let { ModelUpdater.updateModel(it, it.model) } }
            // The value is only read after the updateModel call above, which is the step that
            // takes streamed values into the view's model.
            assertEquals(12.5f, onUi { source.currentInstance!!.parameterSet["ParamAngleX"]!!.value })

            // the token lets the app in again at once, on a new connection
            connect().use { again ->
                val started = System.currentTimeMillis()
                // A token from an earlier registration must be echoed back, and the reply must
                // come within 400 ms, well inside the approval delay of a first registration.
                val reply = again.request("RegisterApp", mapOf("Name" to "Tracker", "Token" to token))
                assertEquals(token, reply.data["Token"])
                assertTrue(System.currentTimeMillis() - started < 400)
            }
        }
    }

    @Test
    fun aModelExportIsToldToTheAppsThatSubscribed() {
        connect().use { old ->
            connect().use { new ->
                old.request("RegisterApp", mapOf("Name" to "Old"))
                // New registers with protocol 0.9.3 and old with the default 0.9.0, so the single
                // broadcast below shows how each version is served.
                new.request("RegisterApp", mapOf("Name" to "New"), "0.9.3")
                assertEquals("OK", old.request("NotifyMocFileExported", mapOf("Enabled" to true)).data["Result"])
                assertEquals("OK", new.request("NotifyMocFileExported", mapOf("Enabled" to true), "0.9.3").data["Result"])

                // The broadcast runs on the UI thread; each subscribed app then gets an
                // unsolicited message, read with next().
                onUi { MocFileExportHandler.broadcastMocExported("model", "/out/model.moc3", listOf("/out/model.moc3", "/out/model.model3.json")) }
                val toOld = old.next()
                assertEquals("NotifyMocFileExported", toOld["Method"])
                // For the 0.9.0 app the data holds only the name and path; the file list is
                // checked only for the 0.9.3 app.
                assertEquals(mapOf("Name" to "model", "Path" to "/out/model.moc3"), toOld["Data"])
                val toNew = new.next()
                assertEquals("0.9.3", toNew["Version"])
                assertEquals(listOf("/out/model.moc3", "/out/model.model3.json"), toNew.data["Files"])
            }
        }
    }

    @Test
    fun requestsThatBreakTheProtocolAreRefused() {
        // SetParameterValues sent before any RegisterApp is refused as NOT_PERMITTED, and version
        // 0.1.0 is refused as UNSUPPORTED_VERSION.
        connect().use { app ->
            assertEquals("NOT_PERMITTED", app.request("SetParameterValues", mapOf("Parameters" to emptyList<Any>())).data["ErrorType"])
            assertEquals("UNSUPPORTED_VERSION", app.request("RegisterApp", mapOf("Name" to "A"), "0.1.0").data["ErrorType"])
            // A Name that is a number rather than a string gives INVALID_DATA, after which the
            // connection is expected to close.
            val refused = app.request("RegisterApp", mapOf("Name" to 3))
            assertEquals("INVALID_DATA", refused.data["ErrorType"])
            // Polls every 20 ms for up to five seconds, because onClose arrives on the client
            // thread.
            val end = System.currentTimeMillis() + 5_000
            while (!app.closed && System.currentTimeMillis() < end) Thread.sleep(20)
            assertTrue(app.closed)
        }
    }

    /**
     * Closes the client even when an assertion throws.
     */
    private fun App.use(block: (App) -> Unit) = try { block(this) } finally { closeBlocking() }

    companion object {
        /**
         * Set once by turnOnTheServer and read by every connect() in all the tests.
         */
        private var port = 0

        /** The server turned on as a user does: the settings dialog, its check box and port, OK. */
        @BeforeAll
        @JvmStatic
        fun turnOnTheServer() {
            // Binding port 0 makes the system pick a free loopback port, and its number is kept
            // after the socket is closed.
            port = ServerSocket(0, 0, InetAddress.getLoopbackAddress()).use { it.localPort }
            EditorFixture.clickItemForDialog("CMD_WEBSOCKET_SETTINGS")
            val dialog = EditorFixture.awaitDialog { it.title == "WebSocket" }
            onUi {
                // single() requires the dialog to hold exactly one check box, the server switch,
                // and one spinner, the port.
                EditorFixture.find<JCheckBox>(dialog).single().isSelected = true
                EditorFixture.find<JSpinner>(dialog).single().value = port
            }
            EditorFixture.pressOk(dialog)
            // After OK, the running server must report the chosen port.
            assertEquals(port, onUi { ExternalAppConnection.currentServer()?.port })
            assertNotNull(onUi { ExternalAppConnection.currentServer() })
        }

        @AfterAll
        @JvmStatic
        fun turnOffTheServer() {
            // Turns the server off on the same port so that later test classes start without it.
            onUi { ExternalAppConnection.applySettings(false, port) }
        }
    }
}
