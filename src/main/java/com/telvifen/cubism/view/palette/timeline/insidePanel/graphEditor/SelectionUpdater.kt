/*
 * Updates each selection from its attribute and then has GraphEditor update that attribute, in
 * that order.
 */
package com.telvifen.cubism.view.palette.timeline.insidePanel.graphEditor

import com.telvifen.cubism.doc.animation.movie.effect.attr.ICMvAttr
import com.telvifen.cubism.view.palette.timeline.Utils.AttrSelection

internal object SelectionUpdater : (ICMvAttr, AttrSelection) -> Unit {

    override fun invoke(attr: ICMvAttr, selection: AttrSelection) {
        selection.update(attr)
        GraphEditor.updateAttr(attr)
    }
}
