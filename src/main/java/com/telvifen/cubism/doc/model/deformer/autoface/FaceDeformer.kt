package com.telvifen.cubism.doc.model.deformer.autoface

import com.telvifen.undo.GroupUndo

/**
 * What the face sliders drive: applying a slider rewrites the warp keyforms of its face parts,
 * and a committed value is taken back as the session's setting.
 */
interface FaceDeformer {
    /** Rewrites the keyforms of [parts] inside [undo]. */
    fun applyTargets(parts: Array<FacePart>, undo: GroupUndo)

    /** Called after a slider value is committed. */
    fun refresh()
}
