package com.telvifen.ui.window

import java.awt.Window
import java.util.WeakHashMap

/**
 * AWTのウィンドウから [CWindow] を引くための登録簿. Every CWindow registers its window when it is
 * made; the entries go with the windows (weak keys).
 */
object WindowRegistry {
    val instance get() = this

    /**
     * Weak keys: once a window is collected its entry goes too, even without unregister.
     */
    private val windows = WeakHashMap<Window, CWindow>()

    /**
     * Every access is synchronized, so windows may register from any thread.
     */
    @Synchronized
    fun register(window: Window, cWindow: CWindow) {
        windows[window] = cWindow
    }

    @Synchronized
    fun unregister(window: Window) {
        windows.remove(window)
    }

    /** The wrapper of [window], null when it has none. */
    @Synchronized
    fun find(window: Window): CWindow? = windows[window]

    fun findWindow(window: Window): CWindow? = find(window)
}
