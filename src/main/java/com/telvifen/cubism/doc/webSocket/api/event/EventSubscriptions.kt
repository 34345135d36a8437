package com.telvifen.cubism.doc.webSocket.api.event

import com.telvifen.cubism.doc.webSocket.AppModelUidProvider.ApiVersion
import com.telvifen.cubism.doc.webSocket.AppModelUidProvider.ErrorCode
import com.telvifen.cubism.doc.webSocket.ClientRequest
import com.telvifen.cubism.doc.webSocket.Exchange
import com.telvifen.cubism.doc.webSocket.ExportSubscription
import com.telvifen.cubism.doc.webSocket.ExternalAppConnection
import com.telvifen.cubism.doc.webSocket.ResponseUtil

/**
 * The subscriptions of the external apps to the viewer's events ("ModelChanged",
 * "ModelReloaded", "CurrentFileChanged"), made by the request "SubscribeEvent" {"Event": name,
 * "Enabled": boolean}. They last while a viewer is open: opening and closing one resets them.
 */
object EventSubscriptions {
    private const val PREFIX = "Event:"

    /** Handles "SubscribeEvent". */
    fun handle(exchange: Exchange, request: ClientRequest) {
        // The version is set before the data is checked, so an error reply carries it too, and the
        // subscription keeps it for the events it later receives.
        exchange.version = ApiVersion.V0_9_0.value
        val event = request.data["Event"] as? String
        val enabled = request.data["Enabled"]
        // "Event" must be a string and "Enabled" a boolean. Otherwise nothing is stored and
        // INVALID_DATA is sent.
        if (event == null || !ResponseUtil.isBoolean(enabled)) {
            ResponseUtil.sendError(exchange, ErrorCode.INVALID_DATA)
            return
        }
        // The "Event:" prefix keeps these entries apart from other kinds in the same subscription
        // map, so reset() can drop only these. Subscribing again replaces the entry. A request
        // with no session stores nothing but is still answered OK.
        request.session?.subscriptions?.put(PREFIX + event, ExportSubscription(enabled as Boolean, exchange.version))
        ResponseUtil.sendResponse(exchange, ResponseUtil.okJson())
    }

    /** Sends the event [event] with [data] to every app subscribed to it. */
    fun broadcast(event: String, data: Any?) {
        val server = ExternalAppConnection.currentServer() ?: return
        for (session in server.sessions) {
            val sub = session.subscriptions[PREFIX + event] ?: continue
            // A subscription made with "Enabled": false is kept but skipped. So is every
            // subscription of a session that is not enabled.
            if (!sub.enabled || !session.isEnabled) continue
            Exchange(sub.version, System.currentTimeMillis(), null, "Event", event, data, session.socket).send()
        }
    }

    /** Drops every event subscription. */
    fun reset() {
        val server = ExternalAppConnection.currentServer() ?: return
        // Only keys with the prefix go; the session's other subscriptions stay.
        for (session in server.sessions) session.subscriptions.keys.removeAll { it.startsWith(PREFIX) }
    }
}
