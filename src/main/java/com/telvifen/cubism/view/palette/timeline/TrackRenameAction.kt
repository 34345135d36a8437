/*
 * Prompts for a new track name, starting from the current one, and applies it between
 * commitTrackEdit and finishEdit together with renameFlag, then updates the row label and unchecks
 * the menu item.
 */
package com.telvifen.cubism.view.palette.timeline

import app.text.Messages
import com.telvifen.cubism.doc.animation.movie.track.ICMvTrack_Source
import com.telvifen.cubism.view.palette.timeline.Utils.TrackEditUtils
import com.telvifen.cubism.view.palette.timeline.insidePanel.ATrackRowPanel
import com.telvifen.ui.event.ActionEventWrapper
import com.telvifen.ui.menu.CCheckMenuItem
import com.telvifen.util.UUOption

class TrackRenameAction(
    private val track: ICMvTrack_Source,
    private val panel: ATrackRowPanel,
    private val item: CCheckMenuItem,
) : Function1<ActionEventWrapper, Unit> {
    override fun invoke(event: ActionEventWrapper) {
        // A null prompt result returns before the edit starts, leaving the name, label and menu
        // item unchanged.
        val res = UUOption.promptText(
            Messages.translate("CUB3-1702"),
            this.track.name,
        ) ?: return
        TrackEditUtils.commitTrackEdit(this.track, true)
        this.track.name = res
        this.track.renameFlag = true
        TrackEditUtils.finishEdit()
        // The label reads back track.name after the assignment, so it shows the stored value.
        this.panel.nameLabel.text = this.track.name
        this.item.isSelected = false
    }
}
