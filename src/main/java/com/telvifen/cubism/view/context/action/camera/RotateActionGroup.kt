/*
 * Defines a camera action, bound to R+(Shift)+MouseLeft, that rolls the view about its Z axis.
 * Each trigger gets a new RotateAction, whose apply handles button events (a notice on press,
 * clearing it on release, a Z reset on double-click) and then drag events. The action keeps
 * lastRotation across calls as the baseline for grid rotation. It is read from the camera on
 * press, refreshed after every free drag step, and replaced by the grid call's result while Shift
 * is down.
 */
package com.telvifen.cubism.view.context.action.camera

import com.telvifen.cubism.setting.CubismSettings
import com.telvifen.cubism.view.context.CEViewContext_ModelingView
import com.telvifen.cubism.view.context.action.ActionDefinition
import com.telvifen.cubism.view.context.action.ContextActionF
import com.telvifen.cubism.view.context.actionManager.AbstractActionOption
import com.telvifen.cubism.view.context.actionManager.ActionCategory
import com.telvifen.cubism.view.context.actionManager.ActionContext
import com.telvifen.cubism.view.context.actionManager.ActionProvider
import com.telvifen.cursor.CursorSet
import com.telvifen.util.UUOption
import app.text.Messages
import kotlin.reflect.KFunction

object RotateActionGroup : ContextActionF {
    val instance get() = this

    private val initActionRef: KFunction<Unit> = CEViewContext_ModelingView::initAction

    override fun providers() = listOf(RotateActionProvider)

    object RotateActionProvider : ActionProvider<ActionContext> {
        override val shortcuts: List<ActionDefinition> = listOf(
                ActionDefinition(ActionCategory.camera(), "R+(Shift)+MouseLeft"))

        override fun createAction(context: ActionContext, trigger: ActionDefinition, isDown: Boolean): AbstractActionOption? {
            return RotateAction()
        }
    }

    class RotateAction: AbstractActionOption() {
        /**
         * The camera's Z Euler angle, used as the starting point for grid rotation; it holds 0
         * until a press sets it.
         */
        private var lastRotation: Float = 0f
        /**
         * Passed as the grid argument to cameraWork_RotationZ_Grid on every Shift drag, and never
         * changed here.
         */
        private var gridRange = 15f

        private val trigger = ActionCategory.camera()
        override val title: ActionCategory get() = trigger

        override fun getDefaultSetting(context: ActionContext): CursorSet {
            return CubismSettings.rotateCursor()
        }

        private val dragEnabled = true
        override fun isDragEnabled(): Boolean = dragEnabled



        private val wheelEnabled = true
        override fun isWheelEnabled(): Boolean =  wheelEnabled


        override fun apply(context: ActionContext) {
            val gCameraWrapper = context.getModelingView().getCameraManager().getCameraWrapper()
            val gCamera = gCameraWrapper.getCamera()

            context.getButtonEvent()?.let { downData ->
                if (downData.isPressed()) {
                    val name = Messages.translate("CUB3-2734")
                    UUOption.instance.showNotice(name, 10000)

                    // Captured on press, so the first Shift drag starts from the camera's current
                    // Z angle rather than from the initial 0.
                    lastRotation = gCamera.getTransform().getEulerAngles().getZ()
                }
                if (downData.isReleased()) {
                    UUOption.instance.showNotice("", 0)
                }
                if (downData.isDoubleClicked()) {

                    // Only the Z-rotation reset is requested here; the other camera work is left
                    // unchanged.
                    context.getModelingView().getCameraManager().getCameraWrapper().cameraWork_RotationZ_Reset()
                }
            }

            context.getDragEvent()?.let { dragData ->
                if (dragData.isDragging()) {
                    // Shift is tested on each drag event, so pressing or releasing it mid-drag
                    // switches between grid and free rotation.
                    if (context.isShiftDown()) {

                        // The grid call receives the previous baseline, and its result becomes the
                        // next one. In the free branch below, the Z angle is read again after each
                        // step, so a later switch to Shift continues from where free rotation
                        // stopped.
                        lastRotation = context.getModelingView().getCameraManager().getCameraWrapper().cameraWork_RotationZ_Grid(dragData, lastRotation, gridRange)

                    } else {
                        // 回転
                        context.getModelingView().getCameraManager().getCameraWrapper().cameraWork_RotationZ(dragData)

                        // 前回の回転値に入れておく
                        lastRotation = gCamera.getTransform().getEulerAngles().getZ()
                    }
                }
            }
        }
    }
}
