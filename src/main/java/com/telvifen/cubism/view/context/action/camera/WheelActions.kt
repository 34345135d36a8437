/*
 * Registers a mouse wheel binding whose action passes each wheel event to the camera wrapper's
 * wheel camera work. WheelBinding creates a new WheelAction for the trigger, and the action does
 * nothing for events without a wheel part.
 */
package com.telvifen.cubism.view.context.action.camera

import com.telvifen.cubism.view.context.action.ActionDefinition
import com.telvifen.cubism.view.context.action.ContextActionF
import com.telvifen.cubism.view.context.actionManager.AbstractActionOption
import com.telvifen.cubism.view.context.actionManager.ActionCategory
import com.telvifen.cubism.view.context.actionManager.ActionContext
import com.telvifen.cubism.view.context.actionManager.ActionProvider
import com.telvifen.cubism.view.context.CEViewContext_ModelingView
import kotlin.reflect.KFunction

object WheelActions : ContextActionF {
    /**
     * Returns the object itself.
     */
    val instance get() = this

    // モデリングビューの initAction への参照
    private val initActionRef: KFunction<Unit> = CEViewContext_ModelingView::initAction

    override fun providers(): List<WheelBinding> = listOf(WheelBinding)

    object WheelBinding : ActionProvider<ActionContext> {
        override val triggers: List<ActionDefinition> = listOf(
            ActionDefinition(ActionCategory.defaultCategory(), "MouseWheel"),
        )

        // ctx, def and layout are unused, and each call builds a fresh WheelAction.
        override fun createAction(ctx: ActionContext, def: ActionDefinition, layout: Boolean): AbstractActionOption? =
            WheelAction()
    }

    // ホイールアクション
    class WheelAction : AbstractActionOption() {
        override val title: ActionCategory = ActionCategory.defaultCategory()
        /**
         * Overrides neither isWheelAccepted, isContinuousGesture nor getDefaultSetting, so those
         * come from AbstractActionOption.
         */
        override fun apply(ctx: ActionContext) {
            // Only the wheel event is read, and the mouse and drag events in ctx are ignored here.
            ctx.wheelEvent()?.let {
                ctx.viewContext().cameraManager.cameraWrapper.cameraWork_Wheel(it)
            }
        }
    }
}
