package com.telvifen.cubism.view.context.boundingBox

import com.telvifen.cubism.view.context.actionManager.ActionContext
import com.telvifen.doc.selection.Dirtyable
import com.telvifen.graphics3d.type.GMatrix23
import com.telvifen.graphics3d.type.GRectF
import com.telvifen.graphics3d.type.GVector2

/**
 * The box drawn around the selection of an edit mode. It is worked out again from the action
 * context the first time it is asked for after the selection or its points changed
 * ([setDirty]); it can be hidden until shown again ([temporaryHiding]).
 *
 * The rectangle is in the box's own space; [transformBoxToTransformed] places it on the canvas
 * (the identity unless the box is turned).
 */
abstract class ACBoundingBox : Dirtyable {
    /**
     * Starts dirty, so the first getBoundingRect works the rectangle out even if setDirty was
     * never called.
     */
    private var dirty = true
    private var rect: GRectF? = null

    /** The box is hidden (by its hide button) until this is cleared. */
    @set:JvmName("temporaryHiding_")
    var temporaryHiding: Boolean = false

    /**
     * The property setter is renamed for the JVM, so this explicit setter can keep the name
     * setTemporaryHiding without a signature clash.
     */
    fun setTemporaryHiding(hiding: Boolean) {
        temporaryHiding = hiding
    }

    /** Box space to canvas. */
    val transformBoxToTransformed: GMatrix23 = GMatrix23()

    /** The rectangle around the selection of [context] in box space, or null when nothing is selected. */
    protected abstract fun calcBoundingRect(context: ActionContext): GRectF?

    override fun setDirty() {
        dirty = true
    }

    /**
     * This reads the stored rectangle without working it out again, so it can lag behind the
     * selection until resetBoundingBoxIfNeed runs.
     */
    override fun isAvailable(): Boolean = !temporaryHiding && rect != null

    /** Works the rectangle out again when the selection changed since the last time. */
    fun resetBoundingBoxIfNeed(context: ActionContext) {
        if (!dirty) return
        rect = calcBoundingRect(context)
        // This is cleared even when the result is null, so "no box" is kept until the next
        // setDirty.
        dirty = false
    }

    /** The rectangle to draw; null when there is none or the box is hidden. */
    fun getBoundingRect(context: ActionContext): GRectF? {
        resetBoundingBoxIfNeed(context)
        // Hiding does not skip the update above, so the rectangle is current as soon as the box is
        // shown again.
        return if (temporaryHiding) null else rect
    }

    /** Where the move handle goes: the centre of the [corners] (canvas). */
    fun getDragMovePos(context: ActionContext, corners: List<GVector2>): GVector2 = GVector2.average(corners)

    /** Where the buttons of the box start: beside the top right corner of [corners] (canvas). */
    fun getHideButtonPos(context: ActionContext, corners: List<GVector2>): GVector2 =
        corners[1] + GVector2(BoundingBoxSetting.margin * 2f * context.pixelScale(), 0f)

    /** How the bounding boxes look. */
    object BoundingBoxSetting {
        /** Gap between the selection and the drawn box, in pixels of the view. */
        var margin: Float = 8f
    }
}

/** The corners of the rectangle: top left, top right, bottom right, bottom left. */
val GRectF.cornerPoints: List<GVector2>
    get() = listOf(GVector2(minX, minY), GVector2(maxX, minY), GVector2(maxX, maxY), GVector2(minX, maxY))
