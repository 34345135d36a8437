package com.telvifen.cubism.doc.animation.movie.effect

import com.telvifen.cubism.doc.animation.movie.effect.attr.CMvAttrI
import com.telvifen.undo.Undo_AddOrRemove

/** Undoable adding ([isAdd]) or removing of the frame step attribute [attr] of a parameter [group]. */
class UndoAddOrRemove_StepFrame(
    val group: CMvParameter_Group,
    val attr: CMvAttrI,
    isAdd: Boolean
) : Undo_AddOrRemove<CMvParameter_Group>(group, -1, isAdd) {

    /**
     * Sets the attribute's link to the group as well as the group's field, so both point at each
     * other after a redo.
     */
    override fun add() {
        attr.paramGroup = group
        group.attrFrameStep = attr
    }

    override fun remove() {
        // attr.paramGroup is left set, so a later add() can reattach the same attribute.
        group.attrFrameStep = null
    }
}
