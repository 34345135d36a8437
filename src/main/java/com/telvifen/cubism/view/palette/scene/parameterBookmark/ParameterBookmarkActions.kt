/*
 * Registers one mouse action for bookmark labels in the arrow tool mode. The provider finds the
 * label controller from the scene or form animation view, asks it for the label under the pointer,
 * and wraps both in an action. That action sends mouse-down only to the hit label, while release
 * and drag go to every label child of the controller.
 */
package com.telvifen.cubism.view.palette.scene.parameterBookmark

import com.telvifen.cubism.view.context.CEViewContext_FormAnimationView
import com.telvifen.cubism.view.context.CEViewContext_SceneView
import com.telvifen.cubism.view.context.action.ActionDefinition
import com.telvifen.cubism.view.context.action.ContextActionD
import com.telvifen.cubism.view.context.actionManager.AbstractActionOption
import com.telvifen.cubism.view.context.actionManager.ActionCategory
import com.telvifen.cubism.view.context.actionManager.ActionContext
import com.telvifen.cubism.view.context.actionManager.ActionProvider
import com.telvifen.cubism.view.palette.tool.toolMode.arrow.ToolMode_Arrow

object ParameterBookmarkActions : ContextActionD {

    override fun providers(): List<ActionProvider<out ActionContext>> = listOf(
            ParameterBookmarkHitMode
    )

    object ParameterBookmarkHitMode : ActionProvider<ActionContext> {

        override fun createAction(
                context: ActionContext,
                operation: ActionDefinition,
                isRepeat: Boolean
        ): AbstractActionOption? {
            // Outside the two supported views this returns a failure instead of an action.
            val controller = getLabelController(context) ?: return createFailure("not mode")
            // A failure also results when the controller finds no label hit by this context.
            val label = controller.anyHit(context) ?: return createFailure("no hit")
            return ParameterBookmarkLabelAction(label, controller)
        }

        // Only the scene view and the form animation view carry a bookmark label controller
        private fun getLabelController(context: ActionContext): CustomParameterBookmarkLabelController? {
            return when (val viewContext = context.viewContext) {
                is CEViewContext_SceneView -> viewContext.parameterBookmarkLabelController
                is CEViewContext_FormAnimationView -> viewContext.parameterBookmarkLabelController
                else -> null
            }
        }

        // The binding is the left mouse button with the modifier keys written in the pattern,
        // active in the arrow tool mode.
        override val actions: List<ActionDefinition> = listOf(
                ActionDefinition(
                        ActionCategory.parameterBookmarkLabel(),
                        "(Ctrl)+(Alt)+(Shift)+MouseLeft",
                        ToolMode_Arrow
                )
        )
    }

    class ParameterBookmarkLabelAction(
            private val label: ICustomParameterBookmarkLabel,
            private val labelController: CustomParameterBookmarkLabelController
    ) : AbstractActionOption() {
        private val actionType = ActionCategory.parameterBookmarkLabel()

        override val title get() = actionType

        /**
         * The checks are independent, so a context flagged for several phases runs each matching
         * branch in the order down, release, drag.
         */
        override fun apply(context: ActionContext) {
            if (context.isMouseDown) {
                label.mouseDown(context)
            }
            if (context.isMouseRelease) {
                // Release and drag reach all labels, not just the hit one, so a label that started
                // a drag still receives them.
                labelController.children.filterIsInstance<ICustomParameterBookmarkLabel>().forEach {
                    it.mouseRelease(context)
                }
            }
            if (context.isMouseDrag) {
                labelController.children.filterIsInstance<ICustomParameterBookmarkLabel>().forEach {
                    it.mouseDrag(context)
                }
            }

        }

    }

}
