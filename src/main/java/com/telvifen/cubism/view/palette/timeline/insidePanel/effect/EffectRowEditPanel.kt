package com.telvifen.cubism.view.palette.timeline.insidePanel.effect

import com.telvifen.cubism.doc.animation.movie.effect.ICMvEffect
import com.telvifen.cubism.doc.animation.movie.effect.attr.ICMvAttr
import com.telvifen.cubism.doc.animation.movie.track.ICMvTrack_Source
import com.telvifen.cubism.view.palette.timeline.insidePanel.AParentRowEditPanel
import com.telvifen.cubism.view.palette.timeline.insidePanel.ARowPanel
import com.telvifen.ui.control.CCustomPaintComponent

/**
 * Edit row of an effect: the keys of all its attributes over the edit rows of its attributes
 * (and folders).
 */
open class EffectRowEditPanel(val effect: ICMvEffect) : AParentRowEditPanel() {

    override val paintComp = CCustomPaintComponent()

    /** The row of the effect in the name column (set by the row). */
    var effectRowPanel: EffectRowPanel? = null

    init {
        initFoldingRow(paintComp)
    }

    override fun getAttrList(): Array<ICMvAttr> = effect.attrList

    /**
     * Keys and editability both follow the track of the effect; an effect with no track is not
     * editable.
     */
    override val keyTrack: ICMvTrack_Source? get() = effect.track

    override fun isEditable(): Boolean = effect.track?.editableInHierarchy ?: false

    /**
     * Null until the row of the effect sets itself here.
     */
    override fun pairRowPanel(): ARowPanel? = effectRowPanel
}
