/*
 * Manages subscriptions to the motion-sync-file-exported event and pushes that event to subscribed
 * apps. A client request at API 0.9.0 or later stores an ExportSubscription under
 * "NotifyMotionSyncFileExported", tagged 0.9.0. broadcastMotionSyncExported walks the running
 * server's sessions and resolves each subscriber's version from its subscription and session.
 * Subscribers at 0.9.0 or later get a name-and-path event, and those whose version cannot be
 * resolved get an UNSUPPORTED_VERSION error event.
 */
package com.telvifen.cubism.doc.webSocket.fileExport

import com.telvifen.cubism.doc.webSocket.AppModelUidProvider
import com.telvifen.cubism.doc.webSocket.AppModelUidProvider.ApiVersion
import com.telvifen.cubism.doc.webSocket.AppModelUidProvider.ErrorCode
import com.telvifen.cubism.doc.webSocket.ClientRequest
import com.telvifen.cubism.doc.webSocket.ClientSession
import com.telvifen.cubism.doc.webSocket.Exchange
import com.telvifen.cubism.doc.webSocket.ExportSubscription
import com.telvifen.cubism.doc.webSocket.ExternalAppConnection
import com.telvifen.cubism.doc.webSocket.NotificationTarget
import com.telvifen.cubism.doc.webSocket.ResponseUtil
import org.java_websocket.WebSocket

object MotionSyncFileExportHandler {

    /**
     * Requests older than 0.9.0 are dropped without a reply.
     */
    fun handle(exchange: Exchange, request: ClientRequest) {
        when {
            request.version.isAtLeast(ApiVersion.V0_9_0) -> return respondEnabled(exchange = exchange, session = request.session, data = request.data)
            else -> return
        }
    }

    private fun respondEnabled(exchange: Exchange, session: ClientSession?, data: HashMap<*, *>) {
        exchange.version = ApiVersion.V0_9_0.value

        val m = data["Enabled"]
        // A missing or non-boolean Enabled value gets an error reply, and the subscription is left
        // as it was.
        if (!ResponseUtil.isBoolean(m)) {
            ResponseUtil.sendError(exchange, ErrorCode.INVALID_DATA)
            return
        }
        val b = m as Boolean

        if (session != null) {
            // Each request overwrites the previous entry, so the last value wins. Disabling keeps
            // an entry that the broadcast skips.
            session.subscriptions?.put("NotifyMotionSyncFileExported", ExportSubscription(b, exchange.version))
        }

        // This handler passes true to okJson, while the other export handlers call it with no
        // argument.
        val json = ResponseUtil.okJson(true)

        ResponseUtil.sendResponse(exchange, json)
    }

    /**
     * Returns at once when there is no server or it is not running.
     */
    fun broadcastMotionSyncExported(name: String, path: String) {
        val connections = ExternalAppConnection.server ?: return
        if (!connections.isRunning) {
            return
        }

        for (session in connections.sessions) {
            val sub = session.subscriptions["NotifyMotionSyncFileExported"]

            if (sub == null || !sub.enabled)
                continue

            // The subscription's stored version and the session's version together select the
            // event format.
            val apiVer = AppModelUidProvider.resolveApiVersion(sub.version, session.version)
            if (apiVer == ApiVersion.UNKNOWN) {
                val json = ResponseUtil.errorJson(ErrorCode.UNSUPPORTED_VERSION)
                Exchange(sub.version, System.currentTimeMillis(), null, "Event", "NotifyMotionSyncFileExported", json, session.socket).send()
                // Skips only this session, so later sessions still receive the event.
                continue
            }

            if (apiVer.isAtLeast(ApiVersion.V0_9_0)) {
                // The resolved version string becomes the event's id.
                sendMotionSyncNotification(connections.notificationTarget, session.socket, apiVer.value, name, path)
            }
        }
    }

    /**
     * Sends nothing when the notification target or the socket is null. Otherwise it builds a new
     * Exchange carrying name and path.
     */
    private fun sendMotionSyncNotification(target: NotificationTarget?, socket: WebSocket?, id: String, name: String, path: String) {
        if (target == null)
            return
        if (socket == null)
            return

        val json = ResponseUtil.fileExportedJson(name, path)
        Exchange(id, System.currentTimeMillis(), null, "Event", "NotifyMotionSyncFileExported", json, socket).send()
    }
}
