package com.telvifen.cubism.view.palette.tool.toolMode.artPath

import com.telvifen.cubism.doc.model.drawable.artPath.ArtPathContext
import com.telvifen.cubism.view.context.actionManager.ActionContext2

/**
 * Tool that reacts to pointer press, drag and release, each call given the action context and the
 * art path context being edited.
 */
abstract class ArtPathToolHandler(name: String) : ArtPathToolBase(name) {
    abstract fun onPress(ac: ActionContext2, artPathContext: ArtPathContext)

    abstract fun onDrag(ac: ActionContext2, artPathContext: ArtPathContext)

    abstract fun onRelease(ac: ActionContext2, artPathContext: ArtPathContext)
}
