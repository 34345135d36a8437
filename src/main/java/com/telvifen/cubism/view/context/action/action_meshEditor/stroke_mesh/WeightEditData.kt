/*
 * Mutable record of one weight edit, holding a 2D position, an isAdd flag, a range and a weight;
 * as a data class it gets equality and copy over all four.
 */
package com.telvifen.cubism.view.context.action.action_meshEditor.stroke_mesh

import com.telvifen.graphics3d.type.GVector2

internal data class WeightEditData(
        var pos: GVector2,
        var isAdd: Boolean,
        var range: Float,
        var weight: Float) {

    override fun toString(): String {
        return "WeightEditData(pos=$pos, isAdd=$isAdd, range=$range, weight=$weight)"
    }
}
