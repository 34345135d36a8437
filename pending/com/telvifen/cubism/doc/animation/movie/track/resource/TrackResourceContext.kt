package com.telvifen.cubism.doc.animation.movie.track.resource

import com.telvifen.ui.window.CFrame
import com.telvifen.util.GuiUtils
import java.util.HashMap

class TrackResourceContext private constructor() {

    private var frame: CFrame? = null
    private var variables = HashMap<String, Any>()

    fun getFrame() : CFrame? {
        // Falls back to the global frame on each call whenever no frame was set here; the fallback
        // is not cached.
        return frame ?: GuiUtils.getCFrame()
    }

    companion object {
        /**
         * The constructor is private, so every instance is created through this factory.
         */
        fun create(): TrackResourceContext {
            return TrackResourceContext()
        }
    }
}
