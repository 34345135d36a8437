/*
 * Registers an external app on a websocket connection and ties it to a new session. For requests
 * at API version 0.9.0 or later it checks the Name, Icon, Path and Token fields, and any bad field
 * gets an INVALID_DATA error and a disconnect. It then asks the auth manager whether the token is
 * valid for the socket's existing session uid, and replaces that session with a new ClientSession.
 * An authenticated app keeps its token and gets the reply at once. Any other app gets a newly
 * generated token and a reply delayed onto the UI thread.
 */
package com.telvifen.cubism.doc.webSocket.fileExport

import com.telvifen.cubism.doc.webSocket.AppModelUidProvider.ApiVersion
import com.telvifen.cubism.doc.webSocket.AppModelUidProvider.ErrorCode
import com.telvifen.cubism.doc.webSocket.CExternalAppAuthManager
import com.telvifen.cubism.doc.webSocket.ClientRequest
import com.telvifen.cubism.doc.webSocket.ClientSession
import com.telvifen.cubism.doc.webSocket.Exchange
import com.telvifen.cubism.doc.webSocket.ExternalAppConnection
import com.telvifen.cubism.doc.webSocket.ResponseUtil
import com.telvifen.util.UiThreads

object AppRegisterHandler {
    /**
     * Requests older than 0.9.0 get no reply at all and leave the session unchanged.
     */
    fun handle(exchange: Exchange, request: ClientRequest) {
        when {
            request.version.isAtLeast(ApiVersion.V0_9_0) -> return registerApp(exchange = exchange, data = request.data)
            else -> return
        }
    }

    private fun registerApp(exchange: Exchange, data: HashMap<*, *>) {
        // The reply is tagged 0.9.0 whatever newer version the client asked with.
        exchange.version = ApiVersion.V0_9_0.value

        val name = data["Name"] as? String
        val icon = data["Icon"]
        val path = data["Path"]
        val token_str = data["Token"]
        val appName = name

        // Name is required and must be a String, because the `as?` cast turns any other type into
        // null. The other three fields are optional, but when present they must be strings.
        if (appName == null) {
            ResponseUtil.sendError(exchange, ErrorCode.INVALID_DATA)
            ExternalAppConnection.server.disconnect(exchange.socket)
            return
        }

        if (!ResponseUtil.isStringOrNull(icon)) {
            ResponseUtil.sendError(exchange, ErrorCode.INVALID_DATA)
            ExternalAppConnection.server.disconnect(exchange.socket)
            return
        }

        if (!ResponseUtil.isStringOrNull(path)) {
            ResponseUtil.sendError(exchange, ErrorCode.INVALID_DATA)
            ExternalAppConnection.server.disconnect(exchange.socket)
            return
        }

        if (!ResponseUtil.isStringOrNull(token_str)) {
            ResponseUtil.sendError(exchange, ErrorCode.INVALID_DATA)
            ExternalAppConnection.server.disconnect(exchange.socket)
            return
        }

        var auth = false
        // The uid of the socket's previous session, or null on a first registration, is checked
        // together with the token and carried over into the new session.
        val oldSession = ExternalAppConnection.server.findSession(exchange.socket)
        val token = token_str as? String
        if (token != null) {
            auth = CExternalAppAuthManager.getAuth(token, oldSession?.uid)
        }

        // With a valid token "abc" the app keeps "abc". A missing or rejected token is replaced,
        // so the app must store the token sent back in the reply.
        val nextToken = if (auth) ((token_str as? String) ?: ClientSession.generateToken()) else ClientSession.generateToken()
        try {
            // Building the session before removing the old one means a throwing constructor leaves
            // the socket's existing session in place.
            val session = ClientSession(appName, icon as? String, path as? String, null, exchange.socket, nextToken, oldSession?.uid)
            // The old entry for this socket is removed before the new one is added, so the socket
            // ends up mapped to the fresh session.
            ExternalAppConnection.server.removeSession(exchange.socket)
            ExternalAppConnection.server.addSession(session)
            val json = session.toResponseJson()

            if (auth) {
                ResponseUtil.sendResponse(exchange, json)
                // The session is marked registered only after the reply has been sent.
                session.isRegistered = true
            }
            else {
                // Apps without a valid token get the reply after a delay, on the UI thread
                UiThreads.runAfterDelay(500) {
                    UiThreads.invokeLater {
                        // The socket may have closed during the delay, so the send is skipped
                        // then. The session is still marked registered.
                        if (!exchange.socket.isClosed()) {
                            ResponseUtil.sendResponse(exchange, json)
                        }
                        session.isRegistered = true
                    }
                }
            }

            // This runs right away, so listeners can see the new session before a delayed app has
            // its reply or is marked registered.
            ExternalAppConnection.server.notifySessionsChanged()
        } catch (e: Exception) {
            // Any exception from the session swap or the immediate send ends here. The socket is
            // then closed directly rather than through the server's disconnect.
            ResponseUtil.sendError(exchange, ErrorCode.INVALID_DATA)
            exchange.socket.close()
        }
    }
}
