/*
 * Defines a camera action, bound to E with the left mouse button, that orbits the view. The
 * provider builds a new ArcAroundAction for each trigger. The action's apply reads the context's
 * button and drag events. Pressing shows a translated notice, releasing replaces it with an empty
 * one, and double-clicking resets the orbit. Dragging turns mouse deltas into relative orbit
 * angles that go to the camera wrapper.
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

object ArcAroundActionGroup : ContextActionF {
    val instance get() = this

    private val initActionRef: KFunction<Unit> = CEViewContext_ModelingView::initAction

    override fun providers() = listOf(ArcAroundActionProvider)

    object ArcAroundActionProvider : ActionProvider<ActionContext> {

        // Ignores all its arguments and returns a fresh action each time, so no state carries over
        // between gestures.
        override fun createAction(context: ActionContext, trigger: ActionDefinition, isDown: Boolean): AbstractActionOption? {
            return ArcAroundAction()
        }

        override val shortcuts: List<ActionDefinition> =
            listOf(
                ActionDefinition(ActionCategory.camera(), "E+MouseLeft"))
    }



    class ArcAroundAction() : AbstractActionOption() {
        private val trigger = ActionCategory.camera()

        override val title: ActionCategory get() = trigger

        private val dragEnabled = true
        override fun isDragEnabled(): Boolean = dragEnabled


        private val wheelEnabled = true
        override fun isWheelEnabled(): Boolean = wheelEnabled

        override fun apply(context: ActionContext) {


            val cameraWrapper = context.getModelingView().getCameraManager().getCameraWrapper()

            // The three checks are separate ifs, so an event that reports several states runs
            // every matching branch in order.
            context.getButtonEvent()?.let { downData ->
                if (downData.isPressed()) {

                    val name = Messages.translate("CUB3-2733")
                    UUOption.instance.showNotice(name, 10000)
                }
                if (downData.isReleased()) {
                    UUOption.instance.showNotice("", 0)
                }
                if (downData.isDoubleClicked()) {

                    cameraWrapper.cameraWork_ArcAround_Reset()
                }
            }

            context.getDragEvent()?.let { dragData ->
                if (dragData.isDragging()) {
                    // 回転
                    val rotX = 0.2f * dragData.deltaX
                    // Each unit of drag gives 0.2 on its axis: deltaX 10 and deltaY -5 yield rotX
                    // 2 and rotY -1.
                    val rotY = 0.2f * dragData.deltaY

                    // Vertical drag goes to the first argument and negated horizontal drag to the
                    // second, so the example above calls (-1, -2).
                    cameraWrapper.cameraWork_ArcAround_Relative(rotY, -rotX)
                }
            }
        }

        override fun getDefaultSetting(context: ActionContext): CursorSet {
            return CubismSettings.arcAroundCursor()
        }
    }
}
