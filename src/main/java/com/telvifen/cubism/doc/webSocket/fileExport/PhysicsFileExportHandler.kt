/*
 * Manages subscriptions to the physics-file-exported event and pushes that event to subscribed
 * apps. A client request at API 0.9.0 or later stores an ExportSubscription under
 * "NotifyPhysicsFileExported", tagged 0.9.0. broadcastPhysicsExported walks every session on the
 * running server, skipping missing or disabled subscriptions. It resolves each remaining
 * subscriber's API version, sends a name-and-path event at 0.9.0 or later, and sends an
 * UNSUPPORTED_VERSION error event when the version cannot be resolved.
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

object PhysicsFileExportHandler {


    /**
     * Requests below 0.9.0 get no reply, and no subscription is changed.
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
        // A missing or non-boolean Enabled value gets an error reply, and the connection stays
        // open.
        if (!ResponseUtil.isBoolean(m)) {
            ResponseUtil.sendError(exchange, ErrorCode.INVALID_DATA)
            return
        }
        val b = m as Boolean

        if (session != null) {
            // Each request overwrites the previous entry. Enabled=false keeps the entry, and the
            // broadcast then skips it.
            session.subscriptions?.put("NotifyPhysicsFileExported", ExportSubscription(b, exchange.version))
        }

        val json = ResponseUtil.okJson()

        ResponseUtil.sendResponse(exchange, json)
    }

    /**
     * Returns at once when there is no server or it is not running.
     */
    fun broadcastPhysicsExported(name: String, path: String) {
        val connections = ExternalAppConnection.server ?: return
        if (!connections.isRunning) {
            return
        }

        for (session in connections.sessions) {
            val sub = session.subscriptions["NotifyPhysicsFileExported"]

            if (sub == null || !sub.enabled)
                continue

            // The version recorded with the subscription and the session's own version together
            // decide the event format.
            val apiVer = AppModelUidProvider.resolveApiVersion(sub.version, session.version)
            if (apiVer == ApiVersion.UNKNOWN) {
                val json = ResponseUtil.errorJson(ErrorCode.UNSUPPORTED_VERSION)
                Exchange(sub.version, System.currentTimeMillis(), null, "Event", "NotifyPhysicsFileExported", json, session.socket).send()
                // Skips only this subscriber, so later subscribers are still notified after an
                // unsupported one.
                continue
            }

            if (apiVer.isAtLeast(ApiVersion.V0_9_0)) {
                // The resolved version string is used as the event's id.
                sendPhysicsNotification(connections.notificationTarget, session.socket, apiVer.value, name, path)
            }
        }
    }

    /**
     * Sends nothing when the notification target or the socket is null. Otherwise it sends name
     * and path in a new Exchange.
     */
    private fun sendPhysicsNotification(target: NotificationTarget?, socket: WebSocket?, id: String, name: String, path: String) {
        if (target == null)
            return
        if (socket == null)
            return

        val json = ResponseUtil.fileExportedJson(name, path)
        Exchange(id, System.currentTimeMillis(), null, "Event", "NotifyPhysicsFileExported", json, socket).send()
    }
}
