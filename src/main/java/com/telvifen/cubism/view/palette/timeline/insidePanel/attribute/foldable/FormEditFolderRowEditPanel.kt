/*
 * Edit row that pairs with `FormEditFolderRowPanel` and takes everything from `rowPanel`, which
 * the row panel sets during its own construction. Until that happens, the attribute list is empty,
 * there is no key track and the row is not editable.
 */
package com.telvifen.cubism.view.palette.timeline.insidePanel.attribute.foldable

import com.telvifen.cubism.doc.animation.movie.effect.attr.ICMvAttr
import com.telvifen.cubism.doc.animation.movie.track.ICMvTrack_Source
import com.telvifen.cubism.view.palette.timeline.insidePanel.AParentRowEditPanel
import com.telvifen.cubism.view.palette.timeline.insidePanel.ARowPanel
import com.telvifen.ui.control.CCustomPaintComponent

/**
 * Edit row of a part folder of the form edit effect: the keys of the objects of the part.
 */
class FormEditFolderRowEditPanel : AParentRowEditPanel() {

    override val paintComp = CCustomPaintComponent()

    var rowPanel: FormEditFolderRowPanel? = null

    init {
        // Sets up the folding row, whose child box the row panel later fills with the edit rows of
        // its attributes.
        initFoldingRow(paintComp)
    }

    override fun getAttrList(): Array<ICMvAttr> = rowPanel?.attrs?.toTypedArray() ?: emptyArray()

    override val keyTrack: ICMvTrack_Source? get() = rowPanel?.effectRowPanel?.effect?.track

    /**
     * With no row panel or no track, the row is treated as not editable.
     */
    override fun isEditable(): Boolean = keyTrack?.editableInHierarchy ?: false

    override fun pairRowPanel(): ARowPanel? = rowPanel
}
