package unnamed

import com.telvifen.cubism.doc.modeling.CModelingEditMode_Main
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.cubism.view.palette.tool.toolMode.arrow.ToolGroup_Arrow
import com.telvifen.cubism.view.palette.tool.toolMode.artPath.ToolGroup_ArtPath

/**
 * Switches the modeling view in and out of art path editing: the art path tool group when on, the
 * arrow tool group when off.
 */
object ModeSwitcher {
    val instance get() = this

    /** Selects the art path tool group when [artPath] is true, the arrow tool group otherwise. */
    fun switchMode(mode: CModelingEditMode_Main, artPath: Boolean) {
        mode.completePack.toolGroup = if (artPath) ToolGroup_ArtPath else ToolGroup_Arrow
    }

    /** Turns art path editing on ([flag] true) or off in the pack's modeling edit mode. */
    fun applyFlag(pack: CECompletePack, flag: Boolean) {
        // Does nothing outside the main modeling edit mode.
        val mode = pack.currentEditMode as? CModelingEditMode_Main ?: return
        switchMode(mode, flag)
    }

    /** Undoes [applyFlag] with the same [flag]. */
    fun revertFlag(pack: CECompletePack, flag: Boolean) {
        val mode = pack.currentEditMode as? CModelingEditMode_Main ?: return
        // Reverting selects the opposite group, not whichever group was selected before applyFlag.
        switchMode(mode, !flag)
    }
}
