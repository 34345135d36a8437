/*
 * Registers a camera pan gesture. PanBinding maps two input triggers to a new PanAction. PanAction
 * shifts the camera offset by each drag and resets the camera wrapper's parallel flags when the
 * mouse is released.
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
import kotlin.reflect.KFunction

object CameraActions : ContextActionF {
    val instance get() = this

    // モデリングビューの initAction への参照
    private val initActionRef: KFunction<Unit> = CEViewContext_ModelingView::initAction

    /**
     * Exposes a single provider, so pan is the only binding this object contributes.
     */
    override fun providers(): List<PanBinding> = listOf(PanBinding)

    object PanBinding : ActionProvider<ActionContext> {
        override val triggers: List<ActionDefinition> = listOf(
            ActionDefinition(ActionCategory.defaultCategory(), "Space+(Shift)+MouseLeft"),
            ActionDefinition(ActionCategory.defaultCategory(), "MouseCenter"),
        )

        // Ignores ctx, def and layout, so either trigger gets a fresh PanAction and no state
        // carries over between gestures.
        override fun createAction(ctx: ActionContext, def: ActionDefinition, layout: Boolean): AbstractActionOption? =
            PanAction()
    }

    // パンカメラアクション
    class PanAction : AbstractActionOption() {
        override val title: ActionCategory = ActionCategory.defaultCategory()
        override fun getDefaultSetting(ctx: ActionContext) = CubismSettings.panSetting()
        override fun apply(ctx: ActionContext) {
            // This guard runs first, so when the camera manager reports false, neither the drag
            // offset nor the release reset below runs for this event.
            if (!ctx.viewContext().cameraManager.isSafeEditOnPlaneXY) return
            ctx.dragEvent()?.let { drag ->
                ctx.viewContext().cameraManager.cameraWrapper.cameraWork_Offset(drag)
            }
            // This is checked after the drag step, so an event carrying both a drag and a release
            // applies the offset before resetting the parallel flags.
            ctx.mouseEvent()?.let { event ->
                if (event.isMouseReleased) {
                    ctx.viewContext().cameraManager.cameraWrapper.resetParallelFlags()
                }
            }
        }
    }
}
