/*
 * Bulk-replaces part names and IDs from a flat table of values in which each row spans the
 * replacement column count and the last column holds a part GUID. On invocation it requires a
 * modeling edit mode, shows a hint window for conflicting IDs without stopping, then opens one
 * edit and walks every root part and its CPartSource descendants for each row. Undo records are
 * collected into one group, the model is re-verified afterwards, and the palette and inspector are
 * refreshed now and on later undo or redo.
 */
package com.telvifen.cubism.view.palette.parts.a

import app.text.Messages
import com.telvifen.cubism.AppConstants
import com.telvifen.cubism.doc.model.id.CPartId
import com.telvifen.cubism.doc.model.parts.CPartSource
import com.telvifen.cubism.doc.modeling.CModelingEditMode_Base
import com.telvifen.cubism.view.context.CEViewContext_ModelingView
import com.telvifen.cubism.view.palette.parts.PartsPalette
import com.telvifen.undo.GroupUndo
import com.telvifen.util.UUOption
import com.telvifen.util.log.AppLogger

/**
 * IDの一括置換.
 */
internal class PartIdReplaceAction(
        private val palette: PartsPalette,
        private val waitDialog: PaletteWaitDialog,
        private val list: List<CPartId>,
        private val values: ArrayList<Any?>
):() -> Unit {
    override fun invoke() {
        val cPackCtx = palette.pack.currentViewContext as? CEViewContext_ModelingView
        val modelDoc = cPackCtx?.doc
        val currentMode = modelDoc?.currentEditMode
        // Missing a modeling view context, document or edit mode only logs and returns, so nothing
        // is changed.
        if (currentMode == null) {
            waitDialog.run {
                AppLogger.log("newParts ok -> edit mode is null")
            }
            return
        }
        // The mode must be a CModelingEditMode_Base because beginEdit and endEdit below come from
        // it.
        val mode = currentMode as? CModelingEditMode_Base
        if (mode == null) {
            waitDialog.run {
                AppLogger.log("newParam ok -> parts is not available in currentEditMode ${currentMode.javaClass}")
            }
            return
        }
        
        // IDの衝突を取得.
        val conflictId = PartIdUtil.collectConflicts(list, values)
        // Conflicts only produce a hint window; the replacement below still runs.
        if (conflictId.isNotEmpty()) {
            var htmlTxt = Messages.instance.translate("CUB3-4322")
            htmlTxt += "%s\n\n" + Messages.instance.translate("CUB3-4323")
            htmlTxt += Messages.instance.translate("CUB3-4320")
            
            // String.format fills placeholders in order: first the conflict collection, then the
            // part ID spec help text.
            val hintTxt = String.format(
                    htmlTxt,
                    conflictId,
                    AppConstants.Help.Texts.partIdSpec()
            )
            UUOption.instance.showHintInWindow(
                    hintTxt,
                    Messages.instance.translate("CUB3-4324"),
                    "hintPartIdReplace",
                    false,
                    window = palette.pack.mainFrameCtrl.mainFrame.jWindow)
        }

        // 変更開始.
        val undo = mode.beginEdit(Messages.instance.translate("CUB3-0743"))

        // 列の数.
        val column = PartIdUtil.replacementColumns().size
        // GUIDは最後の列.
        val idIndexInColumn = column - 1
        // 行の数.
        val row = values.size / column
        
        // 全IDをスキャン.
        for (rowIndex in 0 until row) {
            // Row r's fields are at values[r * column + k]. With 4 columns, row 2 uses indices 8
            // to 11: the name at 9, the ID at 10 and the GUID at 11.
            for (part in palette.rootParts) {
                // This adds a basic-setting undo for every root part on every row, whether or not
                // the part matches.
                undo += part.handler.createUndo_forBasicSetting(Messages.instance.translate("CUB3-0743"))

                // Matching is by GUID string, so a row whose GUID matches no part changes nothing.
                if (part.guid.uuidString == values[rowIndex * column + idIndexInColumn]) {
                    part.localName = values[rowIndex * column + 1]!! as String
                    part.assignId(CPartId(values[rowIndex * column + 2]!! as String))
                }

                // Descendants are searched under every root, even when the root itself matched.
                replaceChildrenIds(
                        undo,
                        values,
                        column,
                        idIndexInColumn,
                        part,
                        rowIndex
                )
            }
        }

        // Instances are updated and verified once, after all rows, rather than after each change.
        palette.model.source.updateModelInstances()
        palette.model.source.verify(true)

        // イベントリスナー設定.
        undo.addUndoRedoListener(PartPaletteRefresher(palette))

        // インスペクタ更新.
        palette.pack.updateManager.updateInspector()

        // 編集終了.
        mode.endEdit()

        // パーツパレットを更新.
        palette.pack.updatePartPalette()
    }

    /**
     * 子パーツのIDを再帰的に置換
     */
    private fun replaceChildrenIds(
            undo: GroupUndo,
            list: ArrayList<Any?>,
            column: Int,
            idIndexInColumn: Int,
            part: CPartSource,
            rowIndex: Int
    ) {
        // Only CPartSource children are visited and recursed into; any other child is skipped
        // together with its subtree.
        for (part2 in part.children) {
            if (part2 is CPartSource) {
                undo += part2.handler.createUndo_forBasicSetting(Messages.instance.translate("CUB3-0743"))
                // Unlike root parts, children also get a keyform-edit undo.
                undo += part2.handler.createUndo_forKeyformEdit()

                if (part2.guid.uuidString == list[rowIndex * column + idIndexInColumn]) {
                    part2.localName = list[rowIndex * column + 1]!! as String
                    part2.assignId(CPartId(list[rowIndex * column + 2]!! as String))
                }

                replaceChildrenIds(
                        undo,
                        list,
                        column,
                        idIndexInColumn,
                        part2,
                        rowIndex
                )
            }
        }
    }
}
