package com.telvifen.cubism.view.palette.timeline.insidePanel.attribute.foldable

import com.telvifen.cubism.doc.animation.movie.effect.attr.ICMvAttr
import com.telvifen.cubism.doc.animation.movie.track.ICMvTrack_Source
import com.telvifen.cubism.view.palette.timeline.insidePanel.AParentRowEditPanel
import com.telvifen.cubism.view.palette.timeline.insidePanel.ARowPanel
import com.telvifen.ui.control.CCustomPaintComponent

/**
 * Edit row of a parameter group folder: the keys of every parameter in the group over the edit
 * rows of the parameters.
 */
class ParameterFolderRowEditPanel : AParentRowEditPanel() {

    override val paintComp = CCustomPaintComponent()

    /** The attributes of the folder (its parameters and its frame step). */
    @get:JvmName("attrListValue")
    var attrList: Array<ICMvAttr> = emptyArray()
        private set

    fun setAttrList(list: Array<ICMvAttr>) {
        attrList = list
    }

    var rowPanel: ParameterFolderRowPanel? = null
        private set

    fun setRowPanel(panel: ParameterFolderRowPanel) {
        rowPanel = panel
    }

    val lastChildOrderNumber: Int
        /**
         * Renamed on the JVM for the same reason, beside getLastChildOrderNumber().
         */
        @JvmName("lastChildOrderNumberValue") get() = getLastChildOrderNumber()

    init {
        initFoldingRow(paintComp)
    }

    override fun getAttrList(): Array<ICMvAttr> = attrList

    /**
     * The keys shown come from the track of the first attribute; an empty folder has no key track,
     * so it is not editable.
     */
    override val keyTrack: ICMvTrack_Source? get() = attrList.firstOrNull()?.track

    override fun isEditable(): Boolean = keyTrack?.editableInHierarchy ?: false

    override fun pairRowPanel(): ARowPanel? = rowPanel
}
