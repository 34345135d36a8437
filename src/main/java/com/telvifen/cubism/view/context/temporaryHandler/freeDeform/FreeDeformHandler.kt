/*
 * Draws a transform handle around a quad whose corners, edge midpoints and anchor come from a
 * FreeDeformBinder, and picks the cursor for the point under the pointer. Each draw call refills
 * three retained entities from the binder's current positions: four edge lines, eight square
 * handle points and the anchor marker. All three share one render order so they layer together.
 * The binder's DeformType drives both the cursor choice and the TemporaryHandlerType reported to
 * callers, and setType is how the mode is switched. Hit testing is delegated to
 * binder.checkSelection using the context's hit radius.
 */
package com.telvifen.cubism.view.context.temporaryHandler.freeDeform

import com.telvifen.cubism.setting.BlendCompatibility
import com.telvifen.cubism.setting.CubismSettings
import com.telvifen.cubism.view.context.actionManager.ActionContext2
import com.telvifen.cubism.view.context.temporaryHandler.ABinder
import com.telvifen.cubism.view.context.temporaryHandler.HandlerEvents
import com.telvifen.cubism.view.context.temporaryHandler.TemporaryHandler
import com.telvifen.cubism.view.context.temporaryHandler.TemporaryHandlerType
import com.telvifen.graphics3d.colormesh.ShapeDrawer
import com.telvifen.graphics3d.entity.GEntity
import com.telvifen.graphics3d.geometry.GAnchorEntity
import com.telvifen.graphics3d.geometry.GSimpleLinesEntity
import com.telvifen.graphics3d.geometry.GSimplePointsEntity
import com.telvifen.graphics3d.shader.BuiltinShaders
import com.telvifen.graphics3d.type.GVector2
import com.telvifen.type.CColor
import com.telvifen.cursor.CursorSet
import com.telvifen.util.toArrayList

class FreeDeformHandler(
    private val actionManager: ActionContext2,
) : TemporaryHandler() {
    val binder: FreeDeformBinder = FreeDeformBinder()
    /**
     * Shared orderInLayer for all three entities: the anchor receives it through its constructor,
     * and the other two get it after creation, only when their renderer is non-null.
     */
    private val renderOrder = 8

    private val lineEntity =
        GSimpleLinesEntity("lineEntity", BuiltinShaders.simpleLine).also {
            it.renderer?.orderInLayer = renderOrder
        }

    private val pointEntity: GSimplePointsEntity =
        GSimplePointsEntity("pointEntity", BlendCompatibility.settings.pointShader).also {
            it.renderer?.orderInLayer = renderOrder
        }

    private val anchorEntity: GAnchorEntity =
        GAnchorEntity(
            "anchorEntity",
            anchorSize,
            anchorColor,
            BuiltinShaders.simpleLine,
            renderOrder,
        )

    override val handlerBinder: ABinder
        get() {
            return binder
        }

    /**
     * A Ctrl hit on the anchor returns the move cursor before the mode is checked, so it wins in
     * every mode. In Rotate mode only anchor and OutRect hits get special cursors. The other modes
     * show the cross over any of the eight handles or the anchor.
     */
    override fun getCursor(
        point: GVector2,
        actionContext: ActionContext2,
    ): CursorSet {
        val hitRadius = actionContext.hitRadius
        val isCtrl = actionContext.isCtrlPressed
        val hitPart = binder.checkSelection(point, hitRadius)

        if (hitPart == FreeDeformBinder.HitPart.Anchor && isCtrl) {
            return CubismSettings.cursors.cursorMove
        }

        if (binder.type == FreeDeformBinder.DeformType.Rotate) {
            when (hitPart) {
                FreeDeformBinder.HitPart.Anchor -> {
                    return CubismSettings.cursors.cursorCross
                }
                FreeDeformBinder.HitPart.OutRect -> {
                    // Rotation cursor depends on the quadrant around the anchor
                    val anchorPos = binder.anchorPos
                    return when {
                        // Quadrant example: with the anchor at (100,100), a point at (150,80)
                        // takes the second branch and gets cursorRotateNe. Because of the <=
                        // tests, points lying exactly on the anchor's x or y line fall to the W or
                        // N side.
                        point.x <= anchorPos.x && point.y <= anchorPos.y -> {
                            CubismSettings.cursors.cursorRotateNw
                        }
                        point.x > anchorPos.x && point.y <= anchorPos.y -> {
                            CubismSettings.cursors.cursorRotateNe
                        }
                        point.x <= anchorPos.x && point.y > anchorPos.y -> {
                            CubismSettings.cursors.cursorRotateSw
                        }
                        else -> CubismSettings.cursors.cursorRotateSe
                    }
                }
                else -> return CubismSettings.cursors.cursorDefault
            }
        } else {
            when (hitPart) {
                FreeDeformBinder.HitPart.LeftTop,
                FreeDeformBinder.HitPart.LeftBottom,
                FreeDeformBinder.HitPart.RightBottom,
                FreeDeformBinder.HitPart.RightTop,
                FreeDeformBinder.HitPart.TopMiddle,
                FreeDeformBinder.HitPart.LeftMiddle,
                FreeDeformBinder.HitPart.BottomMiddle,
                FreeDeformBinder.HitPart.RightMiddle,
                FreeDeformBinder.HitPart.Anchor,
                -> return CubismSettings.cursors.cursorCross
                else -> return CubismSettings.cursors.cursorDefault
            }
        }
    }

    override fun draw(
        scale: Float,
        shapeDrawer: ShapeDrawer,
        active: Boolean,
    ) {
        // All three updates reread the binder on every call, so the entities follow edits made
        // since the last frame; scale affects only the anchor size.
        updateLines(active)
        updatePoints(active)
        updateAnchor(scale)
    }

    private fun updateLines(active: Boolean) {
        // The pairs are lt–lb, rt–rb, lt–rt and lb–rb; the pair lt–rt is held in the local lb, and
        // lb–rb is held in lt.
        val lines = arrayListOf<ArrayList<GVector2>>()
        val la = listOf(binder.lt, binder.lb).toArrayList()
        val lr = listOf(binder.rt, binder.rb).toArrayList()
        val lb = listOf(binder.lt, binder.rt).toArrayList()
        val lt = listOf(binder.lb, binder.rb).toArrayList()

        lines.add(la)
        lines.add(lr)
        lines.add(lb)
        lines.add(lt)

        val color = if (active) lineColorActive else lineColorIdle
        lineEntity.setupLineFromLines(
            lines,
            color,
            lineWidth,
            BuiltinShaders.simpleLine,
            2,
        )
    }

    private fun updatePoints(active: Boolean) {
        // Flat x,y pairs for eight handles: the corners in lt, lb, rb, rt order, then the
        // midpoints tm, lm, bm, rm, giving 16 floats.
        val points =
            floatArrayOf(
                binder.lt.x,
                binder.lt.y,
                binder.lb.x,
                binder.lb.y,
                binder.rb.x,
                binder.rb.y,
                binder.rt.x,
                binder.rt.y,
                binder.tm.x,
                binder.tm.y,
                binder.lm.x,
                binder.lm.y,
                binder.bm.x,
                binder.bm.y,
                binder.rm.x,
                binder.rm.y,
            )
        // The active color is the opaque default; the idle color is the same default with the
        // shared TemporaryHandler.alpha applied.
        val color = if (active) fillColor else baseColor
        HandlerEvents.update(
            pointEntity,
            points,
            10,
            color,
            color,
            isRound = false,
        )
    }

    private fun updateAnchor(baseScale: Float) {
        val anchorPos = binder.anchorPos
        // The anchor radius grows with the draw scale, for example scale 2 gives 15 * 2 = 30.
        anchorEntity.update(anchorPos.x, anchorPos.y, anchorRadius * baseScale)
    }

    override fun getEntities() =
        listOf<GEntity>(
            lineEntity,
            pointEntity,
            anchorEntity,
        )

    /**
     * The when is exhaustive over DeformType, so adding a new deform type will not compile until
     * it is mapped here.
     */
    override val type: TemporaryHandlerType
        get() {
            return when (binder.type) {
                FreeDeformBinder.DeformType.Scale -> TemporaryHandlerType.SCALE
                FreeDeformBinder.DeformType.Rotate -> TemporaryHandlerType.ROTATE
                FreeDeformBinder.DeformType.Free -> TemporaryHandlerType.FREE_DEFORM
                FreeDeformBinder.DeformType.Perspective -> TemporaryHandlerType.PERSPECTIVE
                FreeDeformBinder.DeformType.Warp -> TemporaryHandlerType.WARP
            }
        }

    /**
     * Only binder.type changes; the next getCursor, draw or type read picks up the new mode.
     */
    fun setType(type: FreeDeformBinder.DeformType) {
        binder.type = type
    }

    companion object {
        private val fillColor = CColor.defaultColor()
        private val baseColor =
            CColor.defaultColor().apply {
                alpha = TemporaryHandler.alpha
            }
        private val lineColorActive =
            CColor.gray().apply {
                alpha = 0.8f
            }
        private val lineColorIdle =
            CColor.gray().apply {
                alpha = TemporaryHandler.alpha
            }
        private val lineWidth = 1.5f

        private val anchorRadius = 15f
        /**
         * anchorColor refers to the same CColor object as fillColor, so mutating one changes the
         * other.
         */
        private val anchorColor = fillColor
        private val anchorSize = 2f
    }
}
