package com.telvifen.cubism.doc.webSocket

import com.telvifen.util.UUConfig

/**
 * 外部アプリ連携の接続: the editor's one [ExternalAppServer], and its settings (whether it runs,
 * the port). The server starts with the first use of the connection when the setting is on.
 */
object ExternalAppConnection {
    val instance get() = this

    private const val KEY_ENABLED = "ExternalAppConnection.enabled"
    private const val KEY_PORT = "ExternalAppConnection.port"

    const val DEFAULT_PORT = 22033

    val server = ExternalAppServer()

    init {
        // The server starts here, so it starts on the first access to this object.
        if (isEnabledSetting()) server.start(portSetting())
    }

    fun isEnabledSetting(): Boolean = UUConfig.get<Any?>(KEY_ENABLED, false) as? Boolean ?: false

    fun portSetting(): Int = (UUConfig.get<Any?>(KEY_PORT, DEFAULT_PORT) as? Number)?.toInt() ?: DEFAULT_PORT

    /** Keeps the settings and starts or stops the server to match; false when it could not start. */
    fun applySettings(enabled: Boolean, port: Int): Boolean {
        // The settings are kept even when the server then fails to start.
        UUConfig[KEY_ENABLED] = enabled
        UUConfig[KEY_PORT] = port
        if (!enabled) {
            server.stop()
            return true
        }
        // A restart would drop every connected app, because start() stops the server first. So
        // nothing is done when the port is unchanged.
        if (server.isRunning && server.port == port) return true
        return server.start(port)
    }

    /** The server while it runs, else null. */
    fun currentServer(): ExternalAppServer? = if (server.isRunning) server else null

    fun current(): ExternalAppServer? = currentServer()

    fun getCurrent(): ExternalAppServer? = currentServer()
}
