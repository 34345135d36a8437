/*
 * Resets the selection of each attribute it is called with and ignores the attribute itself.
 */
package com.telvifen.cubism.view.palette.timeline.insidePanel.graphEditor

import com.telvifen.cubism.doc.animation.movie.effect.attr.ICMvAttr
import com.telvifen.cubism.view.palette.timeline.Utils.AttrSelection

internal object SelectionClearer : (ICMvAttr, AttrSelection) -> Unit {

    override fun invoke(attr: ICMvAttr, selection: AttrSelection) {
        selection.reset()
    }
}
