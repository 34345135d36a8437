/*
 * Applies brush gestures either to the point sub-selection of selected objects or to the brush's
 * own size, rotation and hardness. applyBrushSelection moves each drawable's or warp deformer's
 * canvas points into brush space, measures them with computeBrushFalloff and adds a weight to the
 * point sub-selector, clamped to 0..1. resizeBrush, rotateBrush and adjustBrushHardness turn the
 * drag between the press point and the current point into a new setting through BrushGestureMath,
 * then refresh the tool palette and repaint. Every entry point returns quietly when there is no
 * drag gesture or edit mode.
 */
package com.telvifen.cubism.view.context.action

import app.text.Messages
import com.telvifen.cubism.doc.model.deformer.warp.CWarpDeformer
import com.telvifen.cubism.doc.model.drawable.ACDrawable
import com.telvifen.cubism.view.context.actionManager.ActionContext2
import com.telvifen.cubism.view.palette.tool.toolMode.BrushShapeType
import com.telvifen.cubism.view.palette.tool.toolMode.IBrushSetting
import com.telvifen.graphics3d.type.GMatrix23
import com.telvifen.graphics3d.type.GVector2
import com.telvifen.util.DebugUtil
import com.telvifen.util.PenInput
import com.telvifen.util.log.AppLogger
import kotlin.math.PI
import kotlin.math.max
import unnamed.BrushGestureMath

object BrushEditor {
    fun applyBrushSelection(setting: IBrushSetting, ctx: ActionContext2) {
        val gesture = ctx.dragGesture() ?: return
        val mode = ctx.editMode() ?: return

        val pressureFactor =
            if (setting.isChangeBrushSizeByPressure && PenInput.isStylusOrEraser()) {
                gesture.pressure()
            } else {
                1.0f
            }
        // Radius is half the brush size, scaled by pen pressure only when that option is on and a
        // stylus or eraser is used; for example size 40 at pressure 0.5 gives radius 10.
        val brushRadius = pressureFactor * setting.brushSize * 0.5f
        val flipH = ctx.canvasView().cameraManager.reflectH

        if (mode.selector.selectedCount == 0) return

        for (selector in mode.selector) {
            val pointSubSelector = selector.pointSelector
            val target = ctx.model().getObject(selector.guid) ?: continue

            // Other object kinds keep their weights unchanged and are only logged in developer
            // mode.
            if (target is ACDrawable || target is CWarpDeformer) {
                val pointRefs = target.allPointRefEx
                // Maps canvas points into brush space: origin at the cursor, brush rotation undone
                val transform = GMatrix23()
                val center = ctx.cursorPosition()
                transform.rotate(-setting.brushRotate / 180.0f * PI.toFloat())
                transform.scale(if (flipH) -1.0f else 1.0f, 1.0f)
                transform.translate(-center.x, -center.y)

                for (pointRef in pointRefs) {
                    // Distance follows the brush shape's own measure, so points outside the radius
                    // for that shape are skipped before any weight is read.
                    var distance = computeBrushFalloff(setting, transform.transform(pointRef.posOnCanvas))
                    if (distance > brushRadius) continue

                    // With no compatible master point, the weight is read and written on the point
                    // itself.
                    var masterRef = pointSubSelector.getCompatible(pointRef)
                    if (masterRef == null) {
                        masterRef = pointRef
                    }

                    val base = pointSubSelector.getWeight(masterRef)
                    // Falloff from the brush edge, steepened by hardness and clamped to 0..1
                    distance /= brushRadius
                    // Example with hardness 0.5: a normalized distance of 0.8 gives -2 * (-0.2) =
                    // 0.4, while the center (0) gives 2, which is then clamped to 1.
                    distance = -1.0f / (1.0f - setting.brushHardness) * (distance - 1.0f)
                    if (distance < 0.0f) distance = 0.0f else if (distance > 1.0f) distance = 1.0f
                    distance *= pressureFactor * setting.brushLevel

                    // A subtractive modifier turns the same amount into a decrease.
                    val weight = if (gesture.modifiers().isSubtractive()) -distance else distance
                    val updated = base + weight

                    // The sum is clamped before storing; for example base 0.9 plus 0.4 is stored
                    // as 1.
                    pointSubSelector.add(
                        masterRef,
                        if (updated < 0.0f) 0.0f else if (updated > 1.0f) 1.0f else updated
                    )
                }

                ctx.requestRepaint()
            } else if (DebugUtil.developerMode) {
                AppLogger.info(Messages.localize("Brush Selection is not supported: $target"))
            }
        }
    }

    fun resizeBrush(setting: IBrushSetting, ctx: ActionContext2) {
        val gesture = ctx.dragGesture() ?: return
        val mode = ctx.editMode() ?: return
        val flipH = ctx.canvasView().cameraManager.reflectH
        val pressureFactor = if (setting.isChangeBrushSizeByPressure && PenInput.isStylusOrEraser()) gesture.pressure() else 1.0f
        // The stored size is the base the drag adjusts from.
        setting.brushSize = BrushGestureMath.brushSizeFromDrag(setting.brushSize, ctx.cursorPosition(), ctx.pressPosition(), flipH)
        mode.completePack.updateToolPalette()
        ctx.requestRepaint()
    }

    fun rotateBrush(setting: IBrushSetting, ctx: ActionContext2) {
        val gesture = ctx.dragGesture() ?: return
        val mode = ctx.editMode() ?: return
        // The current drag position is passed first and the press position second, the same order
        // adjustBrushHardness uses.
        val start = GVector2(gesture.localX, gesture.localY)
        val pressEvent = gesture.pressEvent()
        val end = GVector2(pressEvent.localX, pressEvent.localY)
        setting.brushRotate = setting.clampRotateLoop(BrushGestureMath.rotationFromDrag(setting.brushRotate, start, end))
        mode.completePack.updateToolPalette()
        ctx.requestRepaint()
    }

    fun adjustBrushHardness(setting: IBrushSetting, ctx: ActionContext2) {
        val gesture = ctx.dragGesture() ?: return
        val mode = ctx.editMode() ?: return
        val start = GVector2(gesture.localX, gesture.localY)
        val pressEvent = gesture.pressEvent()
        val end = GVector2(pressEvent.localX, pressEvent.localY)
        setting.brushHardness = BrushGestureMath.hardnessFromDrag(setting.brushHardness, start, end)
        mode.completePack.updateToolPalette()
        ctx.requestRepaint()
    }

    /**
     * Returns the point's size under the shape's measure: straight-line length for a circle, the
     * larger axis offset for a square, and only the vertical offset for a line, so a line brush
     * has no horizontal limit; (3, 4) gives 5, 4 and 4.
     */
    private fun computeBrushFalloff(setting: IBrushSetting, vector: GVector2): Float {
        return when (setting.brushShapeType) {
            BrushShapeType.CIRCLE -> vector.distance(0.0f, 0.0f)
            BrushShapeType.SQUARE -> max(Math.abs(vector.x), Math.abs(vector.y))
            BrushShapeType.LINE -> Math.abs(vector.y)
        }
    }
}
