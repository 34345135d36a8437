/*
 * Implements the main game-data edit mode. It provides a bounded undo manager, a game-data
 * selector and an inspector node listing both. beginEdit and endEdit pass straight to the base
 * implementation. A mouse drag is turned into a normalised, clamped point and set as the target of
 * the damped follower inherited from the base class.
 */
package com.telvifen.cubism.doc.gameData

import app.text.Messages
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.cubism.setting.AppSetting
import com.telvifen.cubism.view.context.actionManager.ActionContext
import com.telvifen.doc.ToolGroupType
import com.telvifen.inspector.HideInInspector
import com.telvifen.inspector.inspectorTree.ListTreeAccess
import com.telvifen.inspector.inspectorTree.TreeSelector
import com.telvifen.type.CArrayList
import com.telvifen.undo.CUndoManager
import com.telvifen.undo.GroupUndo
import jp.lanlanex.ui.event.UiEvent

class CGameDataEditMode_Main (ceCompletePack: CECompletePack
                              , override val doc: CGameDataDocument)
    :CGameDataEditMode_Base(ceCompletePack , doc) {

    override val editModeName = Messages.translate("CUB3-0081")

    @HideInInspector
    override val undoManager = CUndoManager (AppSetting.tool.maxUndo)

    override var lastSelectedToolGroupType =  ToolGroupType.TOOL_GROUP_ARROW

    @HideInInspector
    override val selector = CGameDataSelector(doc)

    override fun beginEdit(editName: String): GroupUndo {
        return super<CGameDataEditMode_Base>.beginEdit(editName)
    }

    override fun endEdit(isAborted: Boolean, action: ((UiEvent) -> Unit)?): Boolean {
        return super<CGameDataEditMode_Base>.endEdit(isAborted ,action )
    }

    override fun mouseDragged(n: ActionContext) {
        // usedWidth holds the canvas pixel height and usedHeight holds the pixel width, so x is
        // centred and scaled by the width and y by the height.
        val usedWidth = doc.modelSource.canvas.pixelHeight
        val usedHeight = doc.modelSource.canvas.pixelWidth

        // Map the drag position to [-1, 1] around the canvas centre, y pointing up
        val mx = (n.getCanvasPosition().x - usedHeight /2) .toFloat()
        val my = (-(n.getCanvasPosition().y - usedWidth /2) .toFloat())
        // For a 1280x720 canvas, a drag at (960, 180) gives mx = 320, so xValue = 320/1280 = 0.25,
        // and my = 180, so yValue = 180/720 = 0.25.
        var xValue = mx / usedHeight
        var yValue = my / usedWidth
        // Clamping keeps the target inside [-1, 1] on both axes, even for drags outside the
        // canvas.
        xValue = if ((xValue > 1)) 1f else if ((xValue < -1)) -1f else xValue
        yValue = if ((yValue > 1)) 1f else if ((yValue < -1)) -1f else yValue

        targetPoint .setTarget (xValue,yValue)
    }

    @HideInInspector
    override val treeAccess = object : ListTreeAccess(this, Messages.translate("CUB3-0081")) {
        // The inspector shows this mode's undo manager and selector as its children.
        override fun getChildren(treeSelector: TreeSelector): List<Any> {
            return CArrayList<Any>().apply {
                addAllNotNull(
                    undoManager ,
                    selector
                             )
            }
        }
    }

    override fun captureOptionalState(undo: GroupUndo , capturedData: HashMap<Any?, Any>) {

    }

    override fun restoreOptionalState(evt: UiEvent, undo: GroupUndo, data: HashMap<Any?, Any>) {

    }
}
