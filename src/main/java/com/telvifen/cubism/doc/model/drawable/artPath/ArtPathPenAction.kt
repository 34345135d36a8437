/*
 * Turns a left-button drag in a modeling view into edits by the art-path tools. The provider lists
 * the shortcut definitions. It builds a PenAction only when the view type is allowed, a main edit
 * mode exists and the current tool is one of the art-path pen tools. The "resize" option of a
 * definition becomes that action's resize flag. PenAction then handles one press, drag and
 * release. On press it opens an undo that holds the keyform undos of the selected paths and
 * applies the tool. While dragging it moves the selected points and refreshes the model instances
 * and the selection bounds. On release it updates the inspector.
 */
package com.telvifen.cubism.doc.model.drawable.artPath

import com.telvifen.cubism.setting.CubismSettings
import com.telvifen.cubism.view.context.action.ActionDefinition
import com.telvifen.cubism.view.context.action.ActionIdRegistry
import com.telvifen.cubism.view.context.action.ContextActionB
import com.telvifen.cubism.view.context.actionManager.AbstractActionOption
import com.telvifen.cubism.view.context.actionManager.ActionCategory
import com.telvifen.cubism.view.context.actionManager.ActionContext
import com.telvifen.cubism.view.context.actionManager.ActionContext2
import com.telvifen.cubism.view.context.actionManager.ActionProvider
import com.telvifen.cubism.view.palette.tool.toolMode.AToolMode
import com.telvifen.cubism.view.palette.tool.toolMode.artPath.ToolGroup_ArtPath
import com.telvifen.cubism.view.palette.tool.toolMode.artPath.ToolGroup_ArtPath_AdjustBrushOpacity
import com.telvifen.cubism.view.palette.tool.toolMode.artPath.ToolGroup_ArtPath_AdjustBrushWidth
import com.telvifen.cubism.view.palette.tool.toolMode.artPath.ToolGroup_ArtPath_DeletePoint
import com.telvifen.cubism.view.palette.tool.toolMode.artPath.ToolGroup_ArtPath_Pen
import com.telvifen.cubism.view.palette.tool.toolMode.artPath.ToolGroup_ArtPath_ToggleCorner
import com.telvifen.cursor.CursorSet
import com.telvifen.serialize.NotSerializableClass

/**
 * アートパスのペン・点の削除・角の切り替え・線幅・不透明度のツールで、キャンバスのドラッグを
 * [ArtPathToolHandler] に渡す。押したときに [ArtPathToolHandler.applyToolMode]、ドラッグで
 * [ArtPathToolHandler.dragSelectedPoints]、離したときに [ArtPathToolHandler.updateInspector]。
 * 一回のドラッグが一つの Undo になる。B を押しながらのドラッグはブラシの大きさを変える。
 */
@NotSerializableClass
object ArtPathPenAction : ContextActionB {

    /** [ArtPathToolHandler.applyToolMode] が扱うツール */
    private val penTools: List<AToolMode> = listOf(
        ToolGroup_ArtPath_Pen, ToolGroup_ArtPath_DeletePoint, ToolGroup_ArtPath_ToggleCorner,
        ToolGroup_ArtPath_AdjustBrushWidth, ToolGroup_ArtPath_AdjustBrushOpacity
    )

    override fun providers(): List<ActionProvider<ActionContext2>> = listOf(Provider)

    object Provider : ActionProvider<ActionContext2> {
        // The first definition is for the art-path tool group, with optional Ctrl and Shift. The
        // two B+MouseLeft definitions carry the option "resize", which createAction turns into the
        // resize flag.
        private val defs = listOf(
            ActionDefinition(ActionCategory.toolCategory(), "(Ctrl)+(Shift)+MouseLeft", ToolGroup_ArtPath),
            ActionDefinition(ActionCategory.toolCategory(), "B+MouseLeft", ToolGroup_ArtPath_AdjustBrushWidth, "resize"),
            ActionDefinition(ActionCategory.toolCategory(), "B+MouseLeft", ToolGroup_ArtPath_AdjustBrushOpacity, "resize")
        )

        override fun actionDefs(): List<ActionDefinition> = defs

        override fun createAction(context: ActionContext2, definition: ActionDefinition, fromShortcut: Boolean): AbstractActionOption? {
            // The checks run in order and the first one that fails gives the reject reason. For
            // example, a pen tool in a view that is not a modeling view is rejected as "Not A
            // Modeling View".
            if (context.viewType() !in ActionIdRegistry.allowedTypes) return reject("Not A Modeling View")
            if (context.getMainEditMode() == null) return reject("Not Main Edit Mode")
            val mode = context.currentToolMode()
            // A null tool mode is rejected with the same reason as a tool that is not in penTools.
            if (mode == null || mode !in penTools) return reject("Not A Pen Tool Of The Art Path Group")
            // Only an option equal to "resize" sets the flag. A null or other option gives false.
            return PenAction(mode, definition.option == "resize")
        }
    }

    /**
     * mode and resize are fixed when the action is created, so the tool cannot change partway
     * through a drag.
     */
    private class PenAction(private val mode: AToolMode, private val resize: Boolean) : AbstractActionOption() {
        override val title: ActionCategory = ActionCategory.toolCategory()
        /**
         * apply is written for the begin, drag and end phases of one press-drag-release. A call in
         * none of these phases does nothing.
         */
        override val isDragAction: Boolean = true

        override fun getDefaultSetting(context: ActionContext): CursorSet = CubismSettings.defaultCursor()

        override fun apply(context: ActionContext) {
            // The provider is typed for ActionContext2, and this cast throws ClassCastException
            // for any other context.
            context as ActionContext2
            when {
                context.isBegin() -> {
                    // The keyform undos of the selected paths are added before applyToolMode runs.
                    // They are therefore in place before the tool first changes anything.
                    val newUndo = context.createUndo("ArtPath ${mode.name}")
                    // 点の移動・線幅・不透明度の変更は、選択しているパスのキーフォームの Undo で戻す
                    context.getSelectedArtPaths()?.forEach { newUndo += it.handler.createUndo_forKeyformEdit() }
                    // Receives the same undo and the resize flag. What is changed depends on mode.
                    ArtPathToolHandler.applyToolMode(context, mode, newUndo, resize)
                    context.refreshView()
                }

                context.isDrag() -> {
                    ArtPathToolHandler.dragSelectedPoints(context, mode, resize)
                    // The model instances are recomputed on every drag step, so the moved points
                    // show at once.
                    context.modelSource().updateModelInstances()
                    // Moved points change the selection bounds, so they are marked dirty. This is
                    // skipped when there is no main edit mode, selector or bounding box.
                    context.getMainEditMode()?.selector?.boundingBox?.setDirty()
                    context.refreshView()
                }

                context.isEnd() -> {
                    // The inspector is updated once on release rather than on every drag step.
                    ArtPathToolHandler.updateInspector(context, mode)
                    context.modelSource().updateModelInstances()
                    context.refreshView()
                }
            }
        }
    }
}
