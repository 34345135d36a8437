/*
 * Remembers the selected art path brush only by its Guid and looks it up in the given setting each
 * time. Falls back to the first brush when getBrush gives null.
 */
package unnamed

import com.telvifen.cubism.doc.model.drawable.artPath.CArtPathBrushesSetting
import com.telvifen.cubism.doc.model.drawable.artPath.Line.CArtPathBrush
import com.telvifen.type.Guid

/**
 * 新しいアートパスに使うブラシ（選んでいるブラシ）。
 */
object ArtPathActiveBrush {

    val instance get() = this

    /**
     * Volatile, so a selection made on one thread is seen by later reads on another.
     */
    @Volatile
    private var activeGuid: Guid? = null

    /** [brush] を選ぶ */
    fun setActiveBrush(brush: CArtPathBrush?) {
        activeGuid = brush?.guid
    }

    /** 選んでいるブラシ（選んでいなければ、[setting] の最初のブラシ。無ければ null） */
    fun getActiveBrush(setting: CArtPathBrushesSetting): CArtPathBrush? =
        setting.getBrush(activeGuid) ?: setting.brushes.firstOrNull()

    /** 選択を解く（最初のブラシを使うことになる） */
    fun resetActiveBrush() {
        activeGuid = null
    }
}
