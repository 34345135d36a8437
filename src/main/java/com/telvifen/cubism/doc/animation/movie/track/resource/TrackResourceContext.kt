package com.telvifen.cubism.doc.animation.movie.track.resource

import com.telvifen.ui.window.CFrame
import com.telvifen.util.GuiUtils
import java.util.HashMap

class TrackResourceContext private constructor() {

    private var ownFrame: CFrame? = null
    private var variables = HashMap<String, Any>()

    /**
     * The frame dialogs of a resource open on. Falls back to the global frame on each call
     * whenever no frame was set here; the fallback is not cached.
     */
    val frame: CFrame?
        get() = ownFrame ?: GuiUtils.getCFrame()

    companion object {
        /**
         * The constructor is private, so every instance is created through this factory.
         */
        fun create(): TrackResourceContext {
            return TrackResourceContext()
        }

        /** The context resources are loaded in when the caller has none of its own. */
        val defaultContext: TrackResourceContext = create()

        /** The context of the main frame (the default context, whose frame is the global one). */
        val frame: TrackResourceContext
            get() = defaultContext
    }
}
