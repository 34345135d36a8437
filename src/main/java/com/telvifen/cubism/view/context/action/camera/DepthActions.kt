/*
 * Registers a depth gesture on W plus left mouse, marked as continuous and as accepting the wheel.
 * DepthAction acts only in the modeling view. It shows a notice while the button is held and
 * resets both depths on double click. While dragging, the horizontal motion drives the layer depth
 * visualizer's base depth and the vertical motion drives its depth.
 */
package com.telvifen.cubism.view.context.action.camera

import app.text.Messages
import com.telvifen.cubism.setting.CubismSettings
import com.telvifen.cubism.view.context.CEViewContext_ModelingView
import com.telvifen.cubism.view.context.action.ActionDefinition
import com.telvifen.cubism.view.context.action.ContextActionF
import com.telvifen.cubism.view.context.actionManager.AbstractActionOption
import com.telvifen.cubism.view.context.actionManager.ActionCategory
import com.telvifen.cubism.view.context.actionManager.ActionContext
import com.telvifen.cubism.view.context.actionManager.ActionProvider
import com.telvifen.util.MathUtil
import com.telvifen.util.UUOption
import kotlin.reflect.KFunction

object DepthActions : ContextActionF {

    // モデリングビューの initAction への参照
    private val initActionRef: KFunction<Unit> = CEViewContext_ModelingView::initAction

    override fun providers(): List<DepthBinding> = listOf(DepthBinding)

    object DepthBinding : ActionProvider<ActionContext> {
        override val triggers: List<ActionDefinition> = listOf(
            ActionDefinition(ActionCategory.defaultCategory(), "W+MouseLeft"),
        )

        override fun createAction(ctx: ActionContext, def: ActionDefinition, layout: Boolean): AbstractActionOption? =
            DepthAction()
    }

    // 深度アクション
    class DepthAction : AbstractActionOption() {
        override val title: ActionCategory = ActionCategory.defaultCategory()
        override val isContinuousGesture: Boolean = true
        override val isWheelAccepted: Boolean = true
        override fun getDefaultSetting(ctx: ActionContext) = CubismSettings.depthSetting()
        override fun apply(ctx: ActionContext) {
            // Returns early for any other view context because layerDepthVisualizer is reached
            // only through the modeling view type, so the cast below cannot fail.
            if (!(ctx.viewContext() is CEViewContext_ModelingView)) return
            val modelingViewCtx = ctx.viewContext() as CEViewContext_ModelingView

            // Press, release and double click are tested independently, so one mouse event can
            // enter more than one branch.
            ctx.mouseEvent()?.let { event ->
                if (event.isMousePressed) {
                    UUOption.showNotice(Messages.translate("CUB3-2736"), 10000)
                }
                if (event.isMouseReleased) {
                    // Release overwrites the press notice with a call that passes empty text and a
                    // duration of 0.
                    UUOption.showNotice("", 0)
                }
                if (event.isDoubleClick) {
                    val depths = modelingViewCtx.layerDepthVisualizer
                    // Double click sets depth to 1e-3, the same lower bound the drag clamp below
                    // enforces, and sets base depth to 1e-6.
                    depths.setBaseDepth(1e-6f)
                    depths.setDepth(1e-3f)
                }
            }

            ctx.dragEvent()?.let { drag ->
                val depths = modelingViewCtx.layerDepthVisualizer
                // The camera wrapper computes the new base depth from the horizontal drag delta
                // and the current base depth.
                depths.setBaseDepth(
                    ctx.viewContext().cameraManager.cameraWrapper.calculate_TranslateZ_Layer_Offset(
                        ctx.dragDelta().x, depths.getBaseDepth()
                    )
                )
                // The vertical delta is scaled by 0.01 and the result is kept within [1e-3, 1e+3].
                // For example, depth 0.5 with dy 20 becomes 0.7, while dy -100 gives -0.5, which
                // is clamped to 0.001.
                val dragAmountDepth = MathUtil.clamp(
                    depths.getDepth() + ctx.dragDelta().y * 0.01f, 1e-3f, 1e+3f
                )
                depths.setDepth(dragAmountDepth)
            }
        }
    }
}
