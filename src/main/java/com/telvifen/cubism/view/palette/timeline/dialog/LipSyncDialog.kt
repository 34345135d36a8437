package com.telvifen.cubism.view.palette.timeline.dialog

import app.text.Messages
import com.telvifen.cubism.doc.animation.CAnimationFileContent
import com.telvifen.cubism.doc.animation.movie.track.CMvTrack_Live2DModel_Source
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineState
import com.telvifen.ui.container.CScrollPane
import com.telvifen.ui.container.CVBox
import com.telvifen.ui.control.CCheckBox
import com.telvifen.ui.control.CLabel
import com.telvifen.ui.window.CWindow
import com.telvifen.ui.window.OkCancelDialog

/**
 * Dialog that copies the lip sync settings of a model track to the tracks of the same model in
 * the other scenes checked in its list (one row per scene, [SceneRow]).
 *
 * @param sourceTrack the track whose settings are copied
 * @param content the animation whose scenes are listed
 */
class LipSyncDialog(
    private val pack: CECompletePack,
    private val sourceTrack: CMvTrack_Live2DModel_Source,
    private val content: CAnimationFileContent,
    private val owner: CWindow,
) {
    /**
     * Only confirming reaches group.onClose, and the timeline and canvas are refreshed after it.
     */
    private val dialog = OkCancelDialog(Messages.translate("CUB3-4206"))
    private val list = CVBox()
    private val group = SceneRowGroup(pack, sourceTrack, content, list)

    init {
        val all = CCheckBox(Messages.identity("All"))
        // The "All" box sets every scene row to its own state. It is not kept in step when single
        // rows change.
        all.addOnAction { group.setSelected(all.isSelected) }
        val box = CVBox()
        with(box) {
            +CLabel(sourceTrack.name)
            +all
            +CScrollPane(list).apply { prefHeight = 240; prefWidth = 360 }
        }
        dialog.setContent(box)
        dialog.setOnConfirm {
            group.onClose()
            TimelineState.refresh()
            pack.repaintCanvas()
        }
    }

    fun show() {
        // The rows are filled before pack, so the dialog is sized to hold them.
        group.onOpen()
        dialog.pack()
        TimelineState.loopSettingDialog = dialog
        // Places the dialog relative to the owner window.
        dialog.setLocationRelativeTo(owner.jWindow)
        dialog.isVisible = true
    }
}
