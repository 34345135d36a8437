/*
 * Menu action for a track's rename flag. When the check item reads selected, it clears the flag
 * and renames the track from its linked source file; otherwise it sets the flag.
 */
package com.telvifen.cubism.view.palette.timeline

import com.telvifen.cubism.doc.animation.movie.track.ICMvTrack_Linked
import com.telvifen.cubism.doc.animation.movie.track.ICMvTrack_Source
import com.telvifen.cubism.view.palette.timeline.insidePanel.ATrackRowPanel
import com.telvifen.ui.event.ActionEventWrapper
import com.telvifen.ui.menu.CCheckMenuItem

internal class RenameFlagAction(
  private val item: CCheckMenuItem,
  private val source: ICMvTrack_Source,
  private val panel: ATrackRowPanel,
) : (ActionEventWrapper) -> Unit {
  override fun invoke(event: ActionEventWrapper) {
    if (item.isSelected) {
      source.setRenameFlag(false)
      val srcFile = (source as ICMvTrack_Linked<*>).resourceRef.srcFile
      // nameWithoutExtension drops only the last extension, so idle.motion3.json becomes
      // idle.motion3. With no source file, the name stays as it is.
      source.name = srcFile?.nameWithoutExtension ?: source.name
      panel.nameLabel.text = source.name
    } else {
      source.setRenameFlag(true)
    }
  }
}
