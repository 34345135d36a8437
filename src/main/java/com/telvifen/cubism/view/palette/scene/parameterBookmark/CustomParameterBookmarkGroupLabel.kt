package com.telvifen.cubism.view.palette.scene.parameterBookmark

import com.telvifen.cubism.view.context.actionManager.ActionContext
import com.telvifen.graphics3d.entity.GEntity
import com.telvifen.graphics3d.type.GRectF

/**
 * ブックマークラベルの列: the labels of one track lined up in a column at the side of the canvas
 * (the left or right aligned placing of the labels), from top to bottom in the order of their own
 * positions.
 */
class CustomParameterBookmarkGroupLabel(
    val labels: List<CustomParameterBookmarkLabel>
) : GEntity("Bookmark Label Column"), ICustomParameterBookmarkLabel {

    /** The bounds of the column on the canvas, as last laid out. */
    var staticBoundArea: GRectF = GRectF(0f, 0f, 0f, 0f)
        private set

    init {
        // Children are added in sorted order, so the order of the children follows the order of
        // the labels from top to bottom.
        for (label in labels.sortedWith(LabelYComparator())) children.add(label)
    }

    /** The width of the widest label. */
    val columnWidth: Float
        get() = labels.maxOfOrNull { it.staticBoundArea.width } ?: 0f

    /** Lays the labels out from [top] down with [x] as the left side of the column. */
    fun layout(x: Float, top: Float) {
        var y = top
        for (label in labels.sortedWith(LabelYComparator())) {
            label.layout(x, y)
            y += label.staticBoundArea.height + GAP
        }
        // The height counts a GAP after every label, the last one included: two labels 10 high
        // give 24.
        staticBoundArea = GRectF(x, top, columnWidth, y - top)
    }

    override fun isHit(context: ActionContext): Boolean = labels.any { it.isHit(context) }

    override fun mouseDown(context: ActionContext) {
        // Only the first label hit gets the press; drag and release go to all labels, and each one
        // ignores them unless it was pressed.
        labels.firstOrNull { it.isHit(context) }?.mouseDown(context)
    }

    override fun mouseDrag(context: ActionContext) = labels.forEach { it.mouseDrag(context) }

    override fun mouseRelease(context: ActionContext) = labels.forEach { it.mouseRelease(context) }

    companion object {
        private const val GAP = 2f
    }
}
