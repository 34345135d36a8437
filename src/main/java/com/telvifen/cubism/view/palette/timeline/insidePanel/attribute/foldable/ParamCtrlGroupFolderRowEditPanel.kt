/*
 * Edit row that pairs with `ParamCtrlGroupFolderRowPanel`, whose `rowPanel` is set later by that
 * panel. Each accessor checks `isInitialized` first, so a call made before linking gets an empty
 * list, a null track or false instead of an exception.
 */
package com.telvifen.cubism.view.palette.timeline.insidePanel.attribute.foldable

import com.telvifen.cubism.doc.animation.movie.effect.attr.ICMvAttr
import com.telvifen.cubism.doc.animation.movie.track.ICMvTrack_Source
import com.telvifen.cubism.view.palette.timeline.insidePanel.AParentRowEditPanel
import com.telvifen.cubism.view.palette.timeline.insidePanel.ARowPanel
import com.telvifen.ui.control.CCustomPaintComponent

/**
 * Edit row of a parameter control group folder: the keys of the attributes of its markers.
 */
class ParamCtrlGroupFolderRowEditPanel : AParentRowEditPanel() {

    override val paintComp = CCustomPaintComponent()

    /**
     * Assigned by the row panel at the start of its init block.
     */
    lateinit var rowPanel: ParamCtrlGroupFolderRowPanel

    init {
        initFoldingRow(paintComp)
    }

    /**
     * A copy of the row panel's attributes is returned as an array.
     */
    override fun getAttrList(): Array<ICMvAttr> = if (this::rowPanel.isInitialized) rowPanel.attrs.toTypedArray() else emptyArray()

    override val keyTrack: ICMvTrack_Source? get() = if (this::rowPanel.isInitialized) rowPanel.effectRowPanel.effect.track else null

    /**
     * Editability is decided by the effect's track within its hierarchy, and is false while the
     * panel is unlinked.
     */
    override fun isEditable(): Boolean = keyTrack?.editableInHierarchy ?: false

    override fun pairRowPanel(): ARowPanel? = if (this::rowPanel.isInitialized) rowPanel else null
}
