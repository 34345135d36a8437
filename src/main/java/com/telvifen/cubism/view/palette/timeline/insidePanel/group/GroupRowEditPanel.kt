package com.telvifen.cubism.view.palette.timeline.insidePanel.group

import com.telvifen.cubism.doc.animation.movie.effect.attr.ICMvAttr
import com.telvifen.cubism.doc.animation.movie.track.CMvTrack_Group_Source
import com.telvifen.cubism.doc.animation.movie.track.ICMvTrack_Source
import com.telvifen.cubism.view.palette.timeline.Utils.AttrSelection
import com.telvifen.cubism.view.palette.timeline.insidePanel.ARowPanel
import com.telvifen.cubism.view.palette.timeline.insidePanel.ATrackRowEditPanel
import com.telvifen.ui.control.CCustomPaintComponent

/**
 * Edit row of a group track: the keys of every track in the group over the edit rows of its
 * tracks.
 */
class GroupRowEditPanel(group: CMvTrack_Group_Source) : ATrackRowEditPanel() {

    override val paintComp = CCustomPaintComponent()

    /** The row of the group in the name column (set by the row). */
    var groupRowPanel: GroupRowPanel? = null

    init {
        track = group
        // 20 matches the header height set in GroupRowPanel, so the name row and the edit row line
        // up.
        initFoldingRow(paintComp, 20)
    }

    /**
     * The attributes are read from the current track on every call; the array is not kept.
     */
    override fun getAttrList(): Array<ICMvAttr> = AttrSelection.getAttrs(track).toTypedArray()

    override val keyTrack: ICMvTrack_Source? get() = track

    override fun isEditable(): Boolean = track.editableInHierarchy

    override fun pairRowPanel(): ARowPanel? = groupRowPanel
}
