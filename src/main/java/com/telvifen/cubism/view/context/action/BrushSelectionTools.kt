/*
 * Provides the brush selection tool's action group. BrushSelectionFactory lists five mouse
 * shortcuts and builds a BrushSelectionAction only when an object is selected and the brush
 * selection tool is active, otherwise an error action. The action runs start, then update on each
 * drag step, then finish: start opens an edit and, without modifiers, clears every sub-selection;
 * update applies BrushEditor.applyBrushSelection with the app-wide brush selection setting; finish
 * handles an unmoved Shift click and marks the selection's bounding box dirty.
 */
package com.telvifen.cubism.view.context.action

import com.telvifen.cubism.setting.AppSetting
import com.telvifen.cubism.setting.CubismSettings
import com.telvifen.cubism.view.context.CEViewContext_ModelingView
import com.telvifen.cubism.view.context.actionManager.AbstractActionOption
import com.telvifen.cubism.view.context.actionManager.ActionCategory
import com.telvifen.cubism.view.context.actionManager.ActionContext
import com.telvifen.cubism.view.context.actionManager.ActionContext2
import com.telvifen.cubism.view.context.actionManager.ActionProvider
import com.telvifen.cubism.view.palette.tool.toolMode.IBrushSetting
import com.telvifen.cubism.view.palette.tool.toolMode.arrow.ToolMode_BrushSelection
import com.telvifen.cursor.CursorSet
import com.telvifen.serialize.NotSerializableClass
import kotlin.reflect.KFunction

@NotSerializableClass
object BrushSelectionTools : ContextActionGroup {
    object BrushSelectionFactory : ActionProvider<ActionContext2> {
        override fun createAction(
            context: ActionContext2,
            definition: ActionDefinition,
            quickAction: Boolean
        ): AbstractActionOption? {
            // A missing selection is reported before a wrong tool, so only one error shows.
            return if (context.selectedObject() == null) {
                createErrorAction("No Selected Object") as AbstractActionOption?
            } else if (context.toolPalette().currentTool != ToolMode_BrushSelection) {
                createErrorAction("Brush Selection Not Selected") as AbstractActionOption?
            } else {
                BrushSelectionAction(definition.category, definition)
            }
        }

        /**
         * The first two shortcuts paint, with Ctrl+Shift matching the subtract cursor; the last
         * three carry the extra names resize, rotate and hardness.
         */
        override val shortcuts: List<ActionDefinition> = listOf(
            ActionDefinition(ActionCategory.brushSelection(), "(Shift)+MouseLeft", ToolMode_BrushSelection),
            ActionDefinition(ActionCategory.brushSelection(), "Ctrl+Shift+MouseLeft", ToolMode_BrushSelection),
            ActionDefinition(ActionCategory.brushSelection(), "B+MouseLeft", ToolMode_BrushSelection, "resize"),
            ActionDefinition(ActionCategory.brushSelection(), "C+MouseLeft", ToolMode_BrushSelection, "rotate"),
            ActionDefinition(ActionCategory.brushSelection(), "V+MouseLeft", ToolMode_BrushSelection, "hardness")
        )
    }

    class BrushSelectionAction(
        override val category: ActionCategory,
        definition: ActionDefinition
    ) : BrushAction(definition) {
        val setting: AppSetting.BrushSelectionSetting

        init {
            // The setting is the shared one from AppSetting, so painting uses whatever the tool
            // palette last stored.
            setting = AppSetting.tool.brushSelectionSetting
        }

        override fun getCursor(context: ActionContext): CursorSet {
            // Only Ctrl and Shift held together give the subtract cursor; any other state shows
            // the add cursor.
            return if (context.isCtrlPressed() && context.isShiftPressed()) {
                CubismSettings.brushSubtractCursor()
            } else {
                CubismSettings.brushAddCursor()
            }
        }

        override fun start(context: ActionContext2) {
            val mode = context.editMode() ?: return
            // The edit is opened before sub-selections are cleared, so the clearing happens inside
            // it.
            context.beginEdit("Brush Selection").addSelectionEdit()
            // Without modifiers the brush starts a fresh selection
            if (!context.isCtrlPressed() && !context.isShiftPressed()) {
                for (selector in mode.selector) {
                    selector.clearSubSelection()
                }
            }
            // Applying once at start lets a click without movement still paint.
            update(context)
        }

        override fun update(context: ActionContext2) {
            // With nothing selected in the current selector the brush does nothing.
            if (context.currentSelector().selectedCount == 0) return
            BrushEditor.applyBrushSelection(setting, context)
        }

        override fun finish(context: ActionContext2) {
            val mode = context.editMode() ?: return
            val gesture = context.dragGesture() ?: return
            // A Shift click that never moved also selects whatever lies under the cursor.
            if (context.isShiftPressed() && !gesture.isMoved()) {
                context.selectUnderCursor()
            }
            context.refreshView()
            // Point weights may have changed, so the cached bounding box must be recomputed.
            mode.selector.cachedBoundingBox.setDirty()
        }

        override val brushSetting: IBrushSetting
            get() = setting
    }

    private val initActionRef: KFunction<Unit> = CEViewContext_ModelingView::initAction
    private val brushSelectionTool = ToolMode_BrushSelection

    override val actions: List<BrushSelectionFactory> = listOf(BrushSelectionFactory)
}
