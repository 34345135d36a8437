package com.telvifen.cubism.doc.webSocket

import net.arnx.jsonic.JSON
import org.java_websocket.WebSocket

/**
 * One message of the external-app API: a request received, or the response or event sent on a
 * socket. On the wire it is a JSON object {"Version", "Timestamp", "RequestId", "Type", "Method",
 * "Data"}; Type is "Request", "Response", "Error" or "Event".
 *
 * @param version the API version the message is written in (a handler sets the one it answers in)
 */
class Exchange(
    var version: String,
    val timestamp: Long,
    val requestId: String?,
    val type: String,
    val method: String,
    val data: Any?,
    val socket: WebSocket
) {
    /**
     * The linked map fixes the order of the fields in the JSON text.
     */
    fun toJson(): String = JSON.encode(
        linkedMapOf(
            "Version" to version, "Timestamp" to timestamp, "RequestId" to requestId,
            "Type" to type, "Method" to method, "Data" to data
        )
    )

    /** Sends this message; nothing when the socket has closed. */
    fun send() {
        // An answer to a socket that closed while the request waited is dropped without error.
        if (socket.isOpen) socket.send(toJson())
    }
}
