/*
 * Defines a focus action, bound to left and right mouse shortcuts, that gives keyboard focus to
 * the main canvas. Both the provider and the action check that GuiUtils reports the app as active.
 * When it does, apply requests focus on the canvas, then copies the view configuration from
 * settings into the context, then marks the event handled.
 */
package com.telvifen.cubism.view.context.action.camera

import com.telvifen.cubism.CEAppCtrl
import com.telvifen.cubism.setting.CubismSettings
import com.telvifen.cubism.view.context.CEViewContext_ModelingView
import com.telvifen.cubism.view.context.action.ActionDefinition
import com.telvifen.cubism.view.context.action.ContextActionF
import com.telvifen.cubism.view.context.actionManager.AbstractActionOption
import com.telvifen.cubism.view.context.actionManager.ActionCategory
import com.telvifen.cubism.view.context.actionManager.ActionContext
import com.telvifen.cubism.view.context.actionManager.ActionProvider
import com.telvifen.cursor.CursorSet
import com.telvifen.util.GuiUtils
import kotlin.reflect.KFunction

object FocusActionGroup : ContextActionF {

    private val initActionRef: KFunction<Unit> = CEViewContext_ModelingView::initAction

    override fun providers() = listOf(FocusActionProvider)

    object FocusActionProvider : ActionProvider<ActionContext> {

        override fun createAction(context: ActionContext, trigger: ActionDefinition, isDown: Boolean): AbstractActionOption? {
            // Returning null creates no action at all while the app is reported inactive.
            if (!GuiUtils.isAppActive())
                return null

            return FocusAction()
        }

        // Both mouse buttons map to the same focus category, so either one starts an identical
        // FocusAction.
        override val shortcuts: List<ActionDefinition> =
            listOf(
                ActionDefinition(ActionCategory.focus(), "(Ctrl)+(Alt)+(Shift)+MouseLeft"),
                ActionDefinition(ActionCategory.focus(), "(Ctrl)+(Alt)+(Shift)+MouseRight"))
    }



    class FocusAction() : AbstractActionOption() {
        private val trigger = ActionCategory.focus()

        override val title: ActionCategory get() = trigger

        override fun getDefaultSetting(context: ActionContext): CursorSet {
            return CubismSettings.focusCursor()
        }

        override fun apply(context: ActionContext) {

            // Checked again here, so an action created while the app was active does nothing if it
            // is inactive by the time apply runs.
            if (!GuiUtils.isAppActive()) return

            CEAppCtrl.getInstance()
                .getMainFrameCtrl()
                .getCanvasCtrl()
                .getCanvas()
                .requestFocus()

            // This runs only after the focus request, and the event is marked handled only after
            // the configuration has been set.
            context.setViewConfiguration(CubismSettings.getViewConfiguration())
            context.setHandled(true)
        }
    }
}
