package com.telvifen.cubism.doc.webSocket

import org.java_websocket.WebSocket
import java.security.SecureRandom

/**
 * A registered external app on its socket.
 *
 * @param version the API version the app registered with
 * @param token the token the app shows when it registers again (issued by the server)
 * @param uid the app's id, kept from its earlier session on the same socket; a new one when null
 */
class ClientSession(
    val name: String,
    val icon: String?,
    val path: String?,
    var version: String?,
    val socket: WebSocket,
    val token: String,
    uid: String?
) {
    /**
     * Keeping the earlier uid lets an app that registers again on the same socket keep its id.
     */
    val uid: String = uid ?: AppModelUidProvider.createUid()

    /** The notifications the app subscribed to, by method name. */
    val subscriptions = HashMap<String, ExportSubscription>()

    /** Set once the registration has been answered. */
    @Volatile
    var isRegistered = false

    /** Whether the user lets the app act on the editor (the external-app dialog turns it off). */
    @Volatile
    var isEnabled = true

    /** The answer to the registration. */
    fun toResponseJson(): Map<String, Any?> = linkedMapOf("Token" to token, "Uid" to uid)

    companion object {
        // One generator is shared by every token.
        private val random = SecureRandom()

        /** A new token: 32 random hex digits. */
        @JvmStatic
        fun generateToken(): String {
            // There are 16 bytes, each written as two hex digits. A negative byte formats as
            // unsigned, so -1 gives "ff", not "-1".
            val bytes = ByteArray(16)
            random.nextBytes(bytes)
            return bytes.joinToString("") { "%02x".format(it) }
        }
    }
}
