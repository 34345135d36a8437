package com.telvifen.cubism.doc.webSocket

/**
 * Whether the modeling viewer is open (the external apps act on its model then).
 */
object WebSocketViewerState {
    val instance get() = this

    /**
     * Volatile, so a write on one thread is seen by the others.
     */
    @Volatile
    private var viewerOpen = false

    fun setViewerOpen(open: Boolean) {
        viewerOpen = open
    }
}
