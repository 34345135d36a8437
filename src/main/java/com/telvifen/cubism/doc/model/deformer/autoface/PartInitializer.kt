package com.telvifen.cubism.doc.model.deformer.autoface

import com.telvifen.graphics3d.type.GVector2

/**
 * Finds where the centre of [part] goes in the keyform [cell] of the parameter grid: it moves by
 * as much as the centre of [cellKey] moves from the middle keyform (1, 1) to that cell. With
 * [cellKey] equal to [part] this is the part's own centre in the cell; the ears follow the face.
 */
class PartInitializer(
    private val layout: AutoFaceLayout,
    private val cell: Pair<Int, Int>,
    private val cellKey: FacePart,
    private val part: FacePart
) {
    /** Canvas position of the part's centre in the cell, or null when a form is missing. */
    fun findAnchor(): GVector2? {
        val base = layout.getPartCenter(part, Pair(1, 1)) ?: return null
        val keyBase = layout.getPartCenter(cellKey, Pair(1, 1)) ?: return null
        val keyMoved = layout.getPartCenter(cellKey, cell) ?: return null
        // For example, with a part centre of (100, 50) and a key centre moving from (80, 40) to
        // (90, 35), the anchor is (110, 45).
        return base + (keyMoved - keyBase)
    }
}
