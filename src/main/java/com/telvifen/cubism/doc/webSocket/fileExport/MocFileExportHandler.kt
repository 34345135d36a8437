/*
 * Manages subscriptions to the moc-file-exported event and pushes that event to subscribed apps. A
 * client request stores an ExportSubscription under "NotifyMocFileExported" in the session, tagged
 * with the API version that handled it. broadcastMocExported walks every session on the running
 * server. For each one it resolves the API version from the subscription and the session, and
 * picks the payload form from that version. Subscribers at 0.9.3 or later get the exported file
 * list as well, those at 0.9.0 get only name and path, and unresolved versions get an
 * UNSUPPORTED_VERSION error event.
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

object MocFileExportHandler {


    /**
     * The 0.9.3 branch must come first, because every 0.9.3 request would also match the 0.9.0
     * check.
     */
    fun handle(exchange: Exchange, request: ClientRequest) {
        when {
            request.version.isAtLeast(ApiVersion.V0_9_3) -> {
                return respondEnabledV093(exchange = exchange, session = request.session, data = request.data)
            }
            request.version.isAtLeast(ApiVersion.V0_9_0) -> {
                return respondEnabled(exchange = exchange, session = request.session, data = request.data)
            }
            else -> return
        }
    }

    private fun respondEnabled(exchange: Exchange, session: ClientSession?, data: HashMap<*, *>) {
        exchange.version = ApiVersion.V0_9_0.value

        val m = data["Enabled"]
        // A missing or non-boolean Enabled value gets an error reply, and the connection stays
        // open. Unlike registration, the subscription is left untouched.
        if (!ResponseUtil.isBoolean(m)) {
            ResponseUtil.sendError(exchange, ErrorCode.INVALID_DATA)
            return
        }
        val enabled = m as Boolean

        // Without a session the client still gets OK, but nothing is stored.
        if (session != null) {
            // Each request replaces the previous entry, so the last call wins. Enabled=false keeps
            // an entry that the broadcast skips.
            session.subscriptions?.put("NotifyMocFileExported", ExportSubscription(enabled, exchange.version))
        }

        val json = ResponseUtil.okJson()

        ResponseUtil.sendResponse(exchange, json)
    }

    private fun respondEnabledV093(exchange: Exchange, session: ClientSession?, data: HashMap<*, *>) {
        // This path differs from the 0.9.0 one only in the version it records. That recorded 0.9.3
        // later selects the payload that carries the file list.
        exchange.version = ApiVersion.V0_9_3.value

        val m = data["Enabled"]
        if (!ResponseUtil.isBoolean(m)) {
            ResponseUtil.sendError(exchange, ErrorCode.INVALID_DATA)
            return
        }
        val enabled = m as Boolean

        if (session != null) {
            session.subscriptions?.put("NotifyMocFileExported", ExportSubscription(enabled, exchange.version))
        }

        val json = ResponseUtil.okJson()

        ResponseUtil.sendResponse(exchange, json)
    }

    /**
     * Pushes one export to every enabled subscriber. It does nothing when there is no server or
     * the server is not running.
     */
    fun broadcastMocExported(name: String, path: String, files: List<String>) {
        val connections = ExternalAppConnection.server ?: return
        if (!connections.isRunning) {
            return
        }

        for (session in connections.sessions) {
            val sub = session.subscriptions["NotifyMocFileExported"]

            if (sub == null || !sub.enabled)
                continue

            // When the version cannot be resolved, the error event uses the subscription's raw
            // version string as its id, because there is no resolved value to use.
            val apiVer = AppModelUidProvider.resolveApiVersion(sub.version, session.version)
            when {
                apiVer == ApiVersion.UNKNOWN -> {
                    val json = ResponseUtil.errorJson(ErrorCode.UNSUPPORTED_VERSION)
                    Exchange(sub.version, System.currentTimeMillis(), null, "Event", "NotifyMocFileExported", json, session.socket).send()
                    // Skips only this session; later sessions are still notified.
                    continue
                }
                // For example, a subscription stored at 0.9.3 gets the file list, while one stored
                // at 0.9.0 gets only name and path. Versions below 0.9.0 get no event.
                apiVer.isAtLeast(ApiVersion.V0_9_3) -> {
                    sendMocNotificationWithList(connections.notificationTarget, session.socket, apiVer.value, name, path, files)
                }
                apiVer.isAtLeast(ApiVersion.V0_9_0) -> {
                    sendMocNotification(connections.notificationTarget, session.socket, apiVer.value, name, path)
                }
                else -> {}
            }
        }
    }

    /**
     * Sends nothing when the notification target or the socket is null.
     */
    private fun sendMocNotification(target: NotificationTarget?, socket: WebSocket?, id: String, name: String, path: String) {
        if (target == null)
            return
        if (socket == null)
            return

        val json = ResponseUtil.fileExportedJson(name, path)
        // The resolved version string becomes the event's id, and a new Exchange is built for each
        // send.
        Exchange(id, System.currentTimeMillis(), null, "Event", "NotifyMocFileExported", json, socket).send()
    }

    private fun sendMocNotificationWithList(target: NotificationTarget?, socket: WebSocket?, id: String, name: String, path: String, files: List<String>) {
        if (target == null)
            return
        if (socket == null)
            return

        val json = ResponseUtil.fileExportedJson(name, path, files)
        Exchange(id, System.currentTimeMillis(), null, "Event", "NotifyMocFileExported", json, socket).send()
    }
}
