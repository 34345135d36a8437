/*
 * Adds each visited attribute that equals no entry of the given list to the target list; the
 * selection argument is ignored, and repeated visits can add duplicates.
 */
package com.telvifen.cubism.view.palette.timeline.insidePanel.graphEditor

import com.telvifen.cubism.doc.animation.movie.effect.attr.ICMvAttr
import com.telvifen.cubism.view.palette.timeline.Utils.AttrSelection

internal class OutsideAttributesCollector(
    private val attrs: List<ICMvAttr>,
    private val target: MutableList<ICMvAttr>
) : (ICMvAttr, AttrSelection) -> Unit {

    override fun invoke(attr: ICMvAttr, selection: AttrSelection) {
        val isContain = attrs.firstOrNull { it == attr } != null
        if (!isContain) {
            target.add(attr)
        }
    }
}
