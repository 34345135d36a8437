/*
 * Defines a camera zoom action bound to Alt+Space or Ctrl+Space with the left mouse button.
 * Dragging mixes the horizontal and vertical deltas into a scale factor. That factor multiplies
 * the current camera scale held by the update manager. Double-clicking resets the camera wrapper,
 * and press and release show and clear a translated notice. getDefaultSetting derives the same
 * factor to choose between the zoom-in and zoom-out cursors.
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
import com.telvifen.util.log.AppLogger
import app.text.Messages
import kotlin.reflect.KFunction

object ScaleActionGroup : ContextActionF {
    val instance get() = this

    private val initActionRef: KFunction<Unit> = CEViewContext_ModelingView::initAction

    override fun providers() = listOf(ScaleActionProvider)

    object ScaleActionProvider : ActionProvider<ActionContext> {

        override fun createAction(context: ActionContext, trigger: ActionDefinition, isDown: Boolean): AbstractActionOption? {
            return ScaleAction()
        }

        override val shortcuts: List<ActionDefinition> =
            listOf(
                ActionDefinition(ActionCategory.camera(), "Alt+Space+MouseLeft"),
                ActionDefinition(ActionCategory.camera(), "Ctrl+Space+MouseLeft"))
    }



    class ScaleAction() : AbstractActionOption() {
        private val trigger = ActionCategory.camera()

        override val title: ActionCategory get() = trigger

        private val dragEnabled = true
        override fun isDragEnabled(): Boolean = dragEnabled


        private val wheelEnabled = true
        override fun isWheelEnabled(): Boolean = wheelEnabled



        override fun apply(context: ActionContext) {


            context.getButtonEvent()?.let { downData ->
                if (downData.isPressed()) {

                    val name = Messages.translate("CUB3-2735")
                    UUOption.instance.showNotice(name, 10000)
                }
                if (downData.isReleased()) {
                    UUOption.instance.showNotice("", 0)
                }
                if (downData.isDoubleClicked()) {

                    // Unlike the arc-around and rotate actions, this calls the wrapper's general
                    // reset instead of a single camera-work reset.
                    context.getModelingView().getCameraManager().getCameraWrapper().reset()
                }
            }

            context.getDragEvent()?.let { dragData ->
                if (dragData.isDragging()) {
                    // マウスのドラッグ値をスケール値に変換。横ドラッグと縦ドラッグのミックス。
                    val scaleUpRate = 0.01f * (100 + dragData.deltaX - dragData.deltaY)
                    // Example: deltaX 20 and deltaY 10 give 0.01 × 110 = 1.1. deltaX -30 and
                    // deltaY 90 give 0.01 × (-20) = -0.2, which is logged and skipped.
                    if (scaleUpRate < 0f) {
                        AppLogger.warn("camera scale is wrong : $scaleUpRate / $dragData")
                        // This return leaves apply itself, not just the let block, so the scale
                        // stays unchanged for this event.
                        return
                    }

                    // The factor multiplies the stored scale on every drag event, so the effects
                    // compound: two events of 1.1 take a scale of 1.0 to 1.21.
                    val newScale = context.getModelingView().getCompletePack().getUpdateManager().getValueCameraScale() * scaleUpRate
                    context.getModelingView().getCompletePack().getUpdateManager().setValueCameraScale(dragData, newScale, true)
                }
            }
        }

        /**
         * Returns null for a negative factor and the zoom-out cursor for a factor below 1. In
         * every other case, including when there is no drag event, it returns the zoom-in cursor.
         */
        override fun getDefaultSetting(context: ActionContext): CursorSet? {

            context.getDragEvent()?.let { dragData ->

                // マウスのドラッグ値をスケール値に変換。横ドラッグと縦ドラッグのミックス。
                val scaleUpRate = 0.01f * (100 + dragData.deltaX - dragData.deltaY)
                if (scaleUpRate < 0f) {
                    AppLogger.warn("camera scale is wrong : $scaleUpRate / $dragData")
                    return null
                }

                // For example, deltaX 0 and deltaY 5 give 0.95, which selects zoom-out; a factor
                // of exactly 1 falls to zoom-in.
                if (scaleUpRate < 1f) {
                    return CubismSettings.zoomOutCursor()
                }else {
                    return CubismSettings.zoomInCursor()
                }

            }
            return CubismSettings.zoomInCursor()
        }

    }
}
