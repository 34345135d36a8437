/*
 * Wraps one StrokeData for the stroke-mesh tool. setStrokePath hands new strokes to StrokeData,
 * which rebuilds the merged path. The points of that path are then moved, removed or inserted by
 * index. Weight positions are read back once the path has two or more points, and
 * recordUndoableEdit adds strokeData to an undo group that must already be open.
 */
package com.telvifen.cubism.view.context.action.action_meshEditor.stroke_mesh

import app.text.Messages
import com.telvifen.cubism.setting.AppSetting
import com.telvifen.cubism.view.context.actionManager.SelectionGroupAction
import com.telvifen.cubism.view.palette.tool.toolMode.meshEditor.ToolMode_MeshEdit_Manual.MeshEditSubTool
import com.telvifen.graphics3d.type.GVector2
import com.telvifen.undo.SimpleUndo
import unnamed.PolylineUtil

/**
 * 一筆書きメッシュの情報を保持している
 * 保持している情報は 一筆書きのパス その頂点を使ってマージしたパス 点とウェイト値のリスト
 */
class StrokeMeshEditor {

    val strokeData = StrokeData()

    fun hasMergedPath(): Boolean {
        return strokeData.mergedPath.isNotEmpty()
    }

    /** Whether strokes have been drawn (the stroke mesh has a path to work on). */
    fun hasStrokeData(): Boolean = hasMergedPath()

    /**
     * hasStrokeData and hasStrokes both give the same answer as hasMergedPath.
     */
    fun hasStrokes(): Boolean = hasMergedPath()

    /**
     * マージしたパスの頂点が2個以上あるとき true を返す
     */
    fun hasMultiplePoints(): Boolean {
        return strokeData.mergedPath.size > 1
    }

    fun getMergedPath(): ArrayList<GVector2> {
        return strokeData.mergedPath
    }

    fun getWeightPairs(): ArrayList<Pair<Float, Float>> {
        return strokeData.weightInfo.reflectCopy()
    }

    fun editMergedPoint(index: Int, pos: GVector2) {
        strokeData.editMergedPath(index, pos)
    }

    /**
     * @return 点の削除に成功したかどうか
     * 失敗条件 ・インデックスが0未満 ・インデックスがリストの中にない
     */
    fun removeMergedPoint(index: Int): Boolean {
        // Negative indexes and indexes at or past the end return false and leave the path
        // untouched; with 3 points, index 3 is rejected.
        if (index < 0) {
            return false
        }
        if (index < strokeData.mergedPath.size) {
            strokeData.mergedPath.removeAt(index)
            return true
        }
        return false
    }

    fun addPointNearest(pos: GVector2, precision: Float): Int? {
        val index = PolylineUtil.findNearestIndex(strokeData.mergedPath, pos, precision)
        // When PolylineUtil.findNearestIndex gives null, pos is appended and the old size is
        // returned as its index.
        if (index == null) {
            val lastIndex = strokeData.mergedPath.size
            strokeData.mergedPath.addOrInsertAt(pos, lastIndex)
            return lastIndex
        }
        // Otherwise the point inserted is the pair's second value, not pos itself, and it goes
        // right after the index held in the pair's first value.
        val nxtIndex = index.first + 1
        val nearestPos = index.second
        strokeData.mergedPath.addOrInsertAt(nearestPos, nxtIndex)
        return nxtIndex
    }

    fun addPointAtEnd(pos: GVector2, weight: Float, atHead: Boolean): Int? {
        // atHead puts the point at index 0; otherwise it goes at the current size, which is also
        // the returned index.
        val index = if (atHead) 0 else strokeData.mergedPath.size
        strokeData.mergedPath.addOrInsertAt(pos, index)
        return index
    }

    /**
     * ウェイトの位置とウェイト値を返す
     */
    fun getWeightPositions(): ArrayList<Pair<GVector2, Float>> {
        assert(hasMultiplePoints())
        return strokeData.calcWeightPositionAndWeights()
    }

    fun setStrokePath(path: ArrayList<GVector2>) {
        strokeData.addStrokePathAndUpdateMerged(path)
    }

    fun clearPaths() {
        strokeData.clearPaths()
    }

    fun recordUndoableEdit(action: SelectionGroupAction) {
        // Throws IllegalStateException when the undo manager has no current undo, so this must run
        // after the edit has begun.
        val groupUndo = action.undoManager().currentUndo ?: throw IllegalStateException(Messages.translate("beginEditのあとで呼び出して下さい : "))

        groupUndo.addEdit(SimpleUndo(
            Messages.get("CUB3-2905"),
            strokeData
        ).apply {
            // After an undo or redo of this edit, the tool switches back to the stroke-mesh
            // sub-tool when appCtrl is set.
            addUndoRedoListener {
                AppSetting.appCtrl?.changeMeshEditSubTool(MeshEditSubTool.STROKE_MESH)
            }
        }, true)
    }
}
