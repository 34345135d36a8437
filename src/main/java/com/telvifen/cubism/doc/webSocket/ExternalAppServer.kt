package com.telvifen.cubism.doc.webSocket

import com.telvifen.cubism.CEAppCtrl
import com.telvifen.cubism.doc.webSocket.AppModelUidProvider.ApiVersion
import com.telvifen.cubism.doc.webSocket.AppModelUidProvider.ErrorCode
import com.telvifen.cubism.doc.webSocket.api.event.EventSubscriptions
import com.telvifen.cubism.doc.webSocket.fileExport.AppRegisterHandler
import com.telvifen.cubism.doc.webSocket.fileExport.MocFileExportHandler
import com.telvifen.cubism.doc.webSocket.fileExport.MotionFileExportHandler
import com.telvifen.cubism.doc.webSocket.fileExport.MotionSyncFileExportHandler
import com.telvifen.cubism.doc.webSocket.fileExport.PhysicsFileExportHandler
import com.telvifen.cubism.view.context.CEViewContext_ModelingView
import com.telvifen.util.UiThreads
import com.telvifen.util.log.AppLogger
import net.arnx.jsonic.JSON
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch

/**
 * 外部アプリ連携サーバー: a WebSocket server on the loopback address through which external apps
 * register ("RegisterApp"), subscribe to notifications ("NotifyMocFileExported" and the other
 * file-exported notifications, "SubscribeEvent") and send parameter values for a model
 * ("SetParameterValues"), which the model updater applies while the animation of the external
 * app is on. Each request is handled on the UI thread.
 */
class ExternalAppServer {

    /**
     * This is non-null exactly while the server listens; isRunning and port follow it.
     */
    private var socketServer: WebSocketServer? = null

    /**
     * Guarded by its own lock. Readers outside it get copies through sessions.
     */
    private val sessionList = ArrayList<ClientSession>()

    /** Where the changes of the sessions are told. */
    val notificationTarget: NotificationTarget? = NotificationTarget()

    @Volatile
    private var enabled = true

    private val receivedData = ReceivedData()

    /** The model the external apps act on when a request names none (the viewer's model). */
    @Volatile
    var currentModelUid: String? = null
        private set

    val isRunning: Boolean
        get() = socketServer != null

    /** The port listened on, 0 when not running. */
    var port: Int = 0
        private set

    val sessions: List<ClientSession>
        get() = synchronized(sessionList) { ArrayList(sessionList) }

    /** Listens on [port] of the loopback address (stopping first when running); false on failure. */
    @Synchronized
    fun start(port: Int): Boolean {
        stop()
        // The library binds on its own thread. The latch waits for onStart or the bind error, so
        // start() can report which one happened.
        val ready = CountDownLatch(1)
        // This is written before countDown and read after await, so the awaiting thread sees it.
        var failed = false
        val server = object : WebSocketServer(InetSocketAddress(InetAddress.getLoopbackAddress(), port)) {
            override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {}

            override fun onClose(conn: WebSocket, code: Int, reason: String?, remote: Boolean) {
                // Session changes happen on the UI thread like requests, so a close cannot
                // interleave with a request of the same socket.
                UiThreads.invokeLater {
                    if (findSession(conn) != null) {
                        removeSession(conn)
                        notifySessionsChanged()
                    }
                }
            }

            override fun onMessage(conn: WebSocket, message: String) {
                // invokeLater keeps the messages in arrival order.
                UiThreads.invokeLater { handle(conn, message) }
            }

            override fun onError(conn: WebSocket?, ex: Exception) {
                AppLogger.warn("external app server : $ex")
                // An error without a connection is the server's own (the port is taken).
                if (conn == null) {
                    // countDown comes before taking the lock, because start() holds that lock
                    // while it awaits.
                    failed = true
                    ready.countDown()
                    synchronized(this@ExternalAppServer) {
                        // An error after a successful start also marks the server as stopped. The
                        // identity check keeps an old server from clearing a newer one.
                        if (socketServer === this) {
                            socketServer = null
                            this@ExternalAppServer.port = 0
                        }
                    }
                }
            }

            override fun onStart() {
                AppLogger.info("external app server started on port $port")
                ready.countDown()
            }
        }
        // This lets a restart bind the same port right after stop().
        server.isReuseAddr = true
        return try {
            server.start()
            ready.await()
            // A failed bind never becomes socketServer, so isRunning stays false.
            if (failed) return false
            socketServer = server
            this.port = port
            true
        } catch (e: Exception) {
            AppLogger.warn("external app server not started : $e")
            false
        }
    }

    /** Closes every connection and stops listening. */
    @Synchronized
    fun stop() {
        val server = socketServer ?: return
        socketServer = null
        port = 0
        try {
            // This waits up to 1000 ms for the connections to close.
            server.stop(1000)
        } catch (e: Exception) {
            AppLogger.warn("external app server not stopped : $e")
        }
        // Sessions do not outlive the server; apps register again after a restart.
        synchronized(sessionList) { sessionList.clear() }
        notifySessionsChanged()
    }

    private fun handle(socket: WebSocket, message: String) {
        val json = try {
            JSON.decode<Any?>(message) as? Map<*, *>
        } catch (e: Exception) {
            null
        }
        val method = json?.get("Method") as? String
        // The version is kept as text, so even an UNSUPPORTED_VERSION answer echoes what the app
        // sent. A missing version gives "".
        val versionText = json?.get("Version")?.toString() ?: ""
        // The exchange is built before any check, so every error answer carries the request's
        // RequestId and Method.
        val exchange = Exchange(versionText, System.currentTimeMillis(), json?.get("RequestId")?.toString(), "Request", method ?: "", null, socket)
        if (json == null || method == null) {
            ResponseUtil.sendError(exchange, ErrorCode.INVALID_REQUEST)
            return
        }
        val version = ApiVersion.of(versionText)
        if (version == ApiVersion.UNKNOWN) {
            ResponseUtil.sendError(exchange, ErrorCode.UNSUPPORTED_VERSION)
            return
        }
        // A missing Data, or one that is not an object, becomes empty. The handlers then answer
        // missing fields with INVALID_DATA.
        val data = (json["Data"] as? HashMap<*, *>) ?: HashMap<Any, Any>()
        val session = findSession(socket)
        // RegisterApp is the only method allowed without a session, and the only one allowed to an
        // app the user turned off.
        if (method != "RegisterApp" && (session == null || !session.isEnabled)) {
            ResponseUtil.sendError(exchange, ErrorCode.NOT_PERMITTED)
            return
        }
        val request = ClientRequest(version, data, session)
        when (method) {
            "RegisterApp" -> {
                AppRegisterHandler.handle(exchange, request)
                // The handler may have just added the session and set the version it answers in.
                // The session records that version.
                findSession(socket)?.version = exchange.version
            }
            "NotifyMocFileExported" -> MocFileExportHandler.handle(exchange, request)
            "NotifyMotionFileExported" -> MotionFileExportHandler.handle(exchange, request)
            "NotifyPhysicsFileExported" -> PhysicsFileExportHandler.handle(exchange, request)
            "NotifyMotionSyncFileExported" -> MotionSyncFileExportHandler.handle(exchange, request)
            "SubscribeEvent" -> EventSubscriptions.handle(exchange, request)
            "SetParameterValues" -> setParameterValues(exchange, data)
            else -> ResponseUtil.sendError(exchange, ErrorCode.UNKNOWN_METHOD)
        }
    }

    /**
     * "SetParameterValues": {"ModelUID": the model (the current one when absent: the viewer's, else
     * the current modeling view's), "Parameters": [{"Id": parameter id, "Value": number}]}.
     */
    private fun setParameterValues(exchange: Exchange, data: HashMap<*, *>) {
        // The answer is always written in 0.9.0, whatever version the request asked.
        exchange.version = ApiVersion.V0_9_0.value
        // The model is chosen in this order: the request's ModelUID, the viewer's model, then the
        // model of the current modeling view.
        val uid = data["ModelUID"] as? String ?: currentModelUid
            ?: (CEAppCtrl.published()?.currentViewContext as? CEViewContext_ModelingView)?.model?.getExternalAppModelUID()
        val params = data["Parameters"] as? List<*>
        // A ModelUID that is present but not a string is rejected, even though the fallbacks found
        // a uid.
        if (!ResponseUtil.isStringOrNull(data["ModelUID"]) || uid == null || params == null) {
            ResponseUtil.sendError(exchange, ErrorCode.INVALID_DATA)
            return
        }
        val values = LinkedHashMap<String, Number>()
        // One bad entry rejects the whole request, and nothing is stored, since the values are
        // kept only after the loop.
        for (p in params) {
            val m = p as? Map<*, *>
            val id = m?.get("Id") as? String
            val value = m?.get("Value") as? Number
            if (id == null || value == null) {
                ResponseUtil.sendError(exchange, ErrorCode.INVALID_DATA)
                return
            }
            // If an Id repeats, its last value wins.
            values[id] = value
        }
        // While taking values is paused, the request is still answered OK, but its values are
        // dropped.
        if (enabled) receivedData.put(uid, values)
        ResponseUtil.sendResponse(exchange, ResponseUtil.okJson())
    }

    /** Closes the connection of [socket] and forgets its session. */
    fun disconnect(socket: WebSocket) {
        // The session is removed before the close, so onClose finds none and does not notify a
        // second time.
        removeSession(socket)
        socket.close()
        notifySessionsChanged()
    }

    fun findSession(socket: WebSocket): ClientSession? = synchronized(sessionList) { sessionList.firstOrNull { it.socket === socket } }

    fun removeSession(socket: WebSocket) {
        synchronized(sessionList) { sessionList.removeAll { it.socket === socket } }
    }

    /** Adds a registered app; its token is kept, so it is known when it registers again. */
    fun addSession(session: ClientSession) {
        synchronized(sessionList) { sessionList.add(session) }
        // The token is kept on disk, so a later registration with it is answered at once.
        CExternalAppAuthManager.register(session.token, session.uid)
    }

    /** Tells [notificationTarget] of the sessions, on the UI thread. */
    fun notifySessionsChanged() {
        // The snapshot is taken now, so the listeners see the sessions as of this call.
        val list = sessions
        UiThreads.invokeLater { notificationTarget?.sessionsChanged(list) }
    }

    /** Pauses (false) or resumes taking parameter values from the apps (paused while a document is set up). */
    fun setEnabled(v: Boolean) {
        enabled = v
    }

    /** Whether values from the apps are taken and there is an app to send them. */
    fun isAnimationEnabled(): Boolean = enabled && sessions.any { it.isRegistered && it.isEnabled }

    /** The parameter values received for the model [uid] (parameter id to value), null when none. */
    fun getParameterValues(uid: String?): Map<String, Number>? = uid?.let { receivedData.values(it) }

    fun getReceivedData(): ReceivedData = receivedData

    /** The viewer shows the model [uid] now (null: none); the subscribers of "ModelChanged" are told. */
    fun updateModel(uid: String?) {
        currentModelUid = uid
        EventSubscriptions.broadcast("ModelChanged", linkedMapOf("ModelUID" to uid))
    }

    /** The parameter values the apps sent, by model uid, until they are applied. */
    class ReceivedData {
        private val map = ConcurrentHashMap<String, Map<String, Number>>()

        fun put(uid: String, values: Map<String, Number>) {
            // New values replace those of the same ids, and the others stay. For example, {A:1,
            // B:2} and then {B:5} gives {A:1, B:5}.
            map.merge(uid, values) { old, new -> old + new }
        }

        fun values(uid: String): Map<String, Number>? = map[uid]

        fun clearModel(uid: String?) {
            // A null uid removes nothing.
            uid?.let { map.remove(it) }
        }
    }

    companion object {
        /** The open viewer and its data (both null when no viewer is open). */
        @Volatile
        var viewer: Any? = null
            private set

        @Volatile
        var viewerData: Any? = null
            private set

        /** The viewer [viewer] with [viewerData] opened (both null: it closed). */
        @JvmStatic
        fun setViewer(viewer: Any?, viewerData: Any?) {
            this.viewer = viewer
            this.viewerData = viewerData
            // The open state is mirrored in WebSocketViewerState.
            WebSocketViewerState.setViewerOpen(viewer != null)
        }
    }
}
