package com.telvifen.ui.window

/**
 * ウィンドウイベント: an AWT window event together with the [CWindow] it happened to.
 */
class WindowEvent2(val awtEvent: java.awt.event.WindowEvent, val window: CWindow?) {
    /** The AWT event id (WindowEvent.WINDOW_OPENED ...). */
    val id: Int get() = awtEvent.id
}
