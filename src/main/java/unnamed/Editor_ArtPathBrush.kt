/*
 * Adds or removes one brush in a brush setting's list, creating a SimpleUndo on the setting before
 * each change and returning it.
 */
package unnamed

import com.telvifen.cubism.doc.model.drawable.artPath.CArtPathBrushesSetting
import com.telvifen.cubism.doc.model.drawable.artPath.Line.CArtPathBrush
import com.telvifen.undo.ACUndoable
import com.telvifen.undo.SimpleUndo

/**
 * モデルのブラシの一覧の編集（Undo つき）。
 */
object Editor_ArtPathBrush {

    val instance get() = this

    /** [brush] を [setting] の末尾に加える。返す Undo は実行済み */
    fun addBrush(brush: CArtPathBrush, setting: CArtPathBrushesSetting): ACUndoable {
        val undo = SimpleUndo("Add Brush", setting)
        setting.brushes.add(brush)
        return undo
    }

    /** [brush] を [setting] から外す。返す Undo は実行済み */
    fun removeBrush(brush: CArtPathBrush, setting: CArtPathBrushesSetting): ACUndoable {
        val undo = SimpleUndo("Remove Brush", setting)
        setting.brushes.remove(brush)
        // Removing may take away the active brush; when none is found for the setting any more,
        // the active brush is reset.
        if (ArtPathActiveBrush.getActiveBrush(setting) == null) ArtPathActiveBrush.resetActiveBrush()
        return undo
    }
}
