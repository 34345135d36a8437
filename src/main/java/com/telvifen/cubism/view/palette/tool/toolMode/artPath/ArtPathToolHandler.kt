package com.telvifen.cubism.view.palette.tool.toolMode.artPath

import com.telvifen.cubism.doc.model.drawable.artPath.ArtPathContext
import com.telvifen.cubism.view.context.actionManager.ActionContext2

/**
 * Tool that draws a stroke: press starts it ([onStart]), dragging adds the cursor positions to the
 * art path context, and release ends it ([onEnd]) and applies the stroke ([applyInterpolation]).
 */
abstract class ArtPathToolHandler(name: String) : ArtPathToolBase(name) {
    abstract fun onStart(g: ActionContext2, l: ArtPathContext)

    abstract fun onEnd(g: ActionContext2, l: ArtPathContext)

    /** Applies the stroke held in [l]. */
    abstract fun applyInterpolation(g: ActionContext2, l: ArtPathContext)

    fun onPress(ac: ActionContext2, artPathContext: ArtPathContext) {
        artPathContext.clear()
        artPathContext.addPoint(ac.cursorPos, 0f)
        onStart(ac, artPathContext)
    }

    fun onDrag(ac: ActionContext2, artPathContext: ArtPathContext) {
        artPathContext.addPoint(ac.cursorPos, 0f)
    }

    fun onRelease(ac: ActionContext2, artPathContext: ArtPathContext) {
        artPathContext.addPoint(ac.cursorPos, 0f)
        onEnd(ac, artPathContext)
        applyInterpolation(ac, artPathContext)
    }
}
