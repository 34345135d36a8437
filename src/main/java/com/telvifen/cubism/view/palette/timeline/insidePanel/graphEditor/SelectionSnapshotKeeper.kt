/*
 * Stores a snapshot of the current selection in a shared reference holder and leaves the holder
 * unchanged when nothing is selected; over several calls the last selected one wins.
 */
package com.telvifen.cubism.view.palette.timeline.insidePanel.graphEditor

import com.telvifen.cubism.doc.animation.movie.effect.attr.ICMvAttr
import com.telvifen.cubism.view.palette.timeline.Utils.AttrSelection
import kotlin.jvm.internal.Ref

internal class SelectionSnapshotKeeper(
    private val holder: Ref.ObjectRef<AttrSelection.Selected?>
) : (ICMvAttr, AttrSelection) -> Unit {

    override fun invoke(attr: ICMvAttr, selection: AttrSelection) {
        selection.selected()?.let { holder.element = it.snapshot() }
    }
}
