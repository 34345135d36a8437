/*
 * Provides the controller tool's point drag action. createAction picks the controller point
 * nearest the cursor among every art mesh's controller extensions and rejects it if it lies beyond
 * the scaled hit range. At drag begin, apply opens an undo, updates the selection, and records
 * undo state and pressed positions. On every drag or end step, it moves all selected controller
 * points by the cursor's offset from the press point and then re-applies their controllers.
 */
package com.telvifen.cubism.doc.model.extension.controller

import com.telvifen.cubism.setting.AppSetting
import com.telvifen.cubism.setting.CubismSettings
import com.telvifen.cubism.view.context.action.ActionDefinition
import com.telvifen.cubism.view.context.action.ContextActionB
import com.telvifen.cubism.view.context.actionManager.AbstractActionOption
import com.telvifen.cubism.view.context.actionManager.ActionCategory
import com.telvifen.cubism.view.context.actionManager.ActionContext
import com.telvifen.cubism.view.context.actionManager.ActionContext2
import com.telvifen.cubism.view.context.actionManager.ActionProvider
import com.telvifen.cubism.view.palette.tool.toolMode.ToolGroup_Controller
import com.telvifen.cursor.CursorSet

/**
 * コントローラツールのキャンバス操作: 制御点の近くを押すとその点を選び（Shift で追加）、ドラッグで選んだ
 * 制御点と、それに結んだアートメッシュの頂点を動かす（押してから離すまでで一つの Undo）。
 */
object ControllerToolAction : ContextActionB {

    override fun providers(): List<ActionProvider<ActionContext2>> = listOf(ControllerPointDragProvider)

    object ControllerPointDragProvider : ActionProvider<ActionContext2> {
        override val shortcuts = listOf(ActionDefinition(ActionCategory.pointDrag(), "(Shift)+MouseLeft", ToolGroup_Controller))

        override fun createAction(context: ActionContext2, definition: ActionDefinition, fromShortcut: Boolean): AbstractActionOption? {
            // Rejects when no modeling edit mode is active, so the action is offered only in that
            // mode.
            context.modelingEditMode ?: return reject("No Modeling Edit Mode")
            val model = context.model
            val pos = context.canvasPosition
            // Searches every controller point of every art mesh's controller extension; the !!
            // relies on CControllerPoint.getPosOnCanvas, which always falls back to getPos.
            val nearest = context.modelSource.allArtMeshes
                .mapNotNull { it.findExtension<CControllerExtension>() }
                .flatMap { it.controlCurves }.flatMap { it.points }
                .minByOrNull { it.getPosOnCanvas(model)!!.distance(pos) }
                ?: return reject("No Controller Point")
            val distance = nearest.getPosOnCanvas(model)!!.distance(pos)
            // ArtPathToolHandler と同じく、点の当たり判定の範囲をコントローラの設定の倍率で広げる（どちらも 2 乗）
            if (distance * distance > context.getPointHitRangeSq() * AppSetting.tool.controllerSetting.ctrlPointEditRangeScaleSq)
                return reject("Not In Editable Range")
            return ControllerPointDragAction(nearest, distance)
        }
    }

    class ControllerPointDragAction(private val point: CControllerPoint, private val distance: Float) : AbstractActionOption() {
        override val title: ActionCategory get() = ActionCategory.pointDrag()

        override val upperLimit: Float get() = distance

        /** 押したときに選ばれていた制御点 */
        private var refs: List<ControllerPointRef> = emptyList()

        override fun getDefaultSetting(context: ActionContext): CursorSet =
            if (context.isDrag) CubismSettings.dragCursor() else CubismSettings.pointCursor()

        override fun apply(context: ActionContext) {
            val ctx = context as ActionContext2
            val selector = ctx.modelingEditMode?.selector ?: return
            when {
                ctx.isBegin -> {
                    val undo = ctx.beginUndo("Move Controller Points")
                    undo.addSelectionEdit()
                    // 選ばれていない点を押すと、その点を選ぶ（Shift なしでは他の点の選択を外す）
                    if (selector.selectedPoints.none { it is ControllerPointRef && it.getControlPoint() === point }) {
                        if (!ctx.isShiftDown) selector.removeAllSelectedPoint(selector.selectedPoints)
                        selector.addSelectedPoint(ControllerPointRef(ctx.model, point))
                    }
                    // Undo state is captured after the selection change and before any point
                    // moves, so it holds the positions from before the drag.
                    ControllerPointUtil.addUndo(selector.selectedPoints, undo)
                    refs = selector.selectedPoints.filterIsInstance<ControllerPointRef>()
                    // Each extension that needs rebinding is refreshed once, before pressed
                    // positions are recorded.
                    refs.mapNotNull { it.owner as? CControllerExtension }.distinct().forEach { it.rebindIfDirty(ctx.model) }
                    refs.forEach { it.setupAsPressed() }
                    ctx.refresh()
                }
                ctx.isDrag || ctx.isEnd -> {
                    // The offset is measured from the press point on each step rather than
                    // accumulated, so every point lands at its pressed position plus the total
                    // cursor offset.
                    val delta = ctx.canvasPosition - ctx.pressCanvasPoint()
                    // The !! relies on setupAsPressed having stored the pressed position at begin.
                    refs.forEach { it.moveToOnCanvas(it.getPressedPos()!! + delta, 1f) }
                    ControllerPointUtil.applySelectedPoints(ctx.model, refs)
                    // Only the end step releases the points and marks the selection bounding box
                    // for recomputation.
                    if (ctx.isEnd) {
                        refs.forEach { it.setupAsReleased() }
                        selector.boundingBox.setDirty()
                        ctx.refreshView()
                    }
                }
            }
            ctx.redraw()
        }
    }
}
