/*
 * Builds the name-column row of a group track: a header with three state buttons, an expand button
 * and the name, folding over childVbox. At construction the row registers itself with its
 * GroupRowEditPanel, so each panel can reach the other. Every open or close goes through
 * applyExpand, which folds both panels together. The row starts open; changeExpand also asks
 * TimelineState to lay out again, while update only refreshes the name.
 */
package com.telvifen.cubism.view.palette.timeline.insidePanel.group

import com.telvifen.cubism.doc.animation.movie.track.CMvTrack_Group_Source
import com.telvifen.cubism.doc.animation.movie.track.ICMvTrack_Source
import com.telvifen.cubism.view.palette.timeline.InternalCtrl_TimelinePalette
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineColors
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineIcons
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineState
import com.telvifen.cubism.view.palette.timeline.insidePanel.ARowEditPanel
import com.telvifen.cubism.view.palette.timeline.insidePanel.ATrackRowPanel
import com.telvifen.cubism.view.palette.timeline.insidePanel.track.TrackStateButton
import com.telvifen.ui.container.CHBox
import com.telvifen.ui.container.layout.FillPolicy
import com.telvifen.ui.control.CTwoStateIconButton

/**
 * Row of a group track: its state buttons and name over the rows of the tracks in it (which the
 * palette adds to [childVbox]).
 */
class GroupRowPanel(
    val track: CMvTrack_Group_Source,
    val groupRowEditPanel: GroupRowEditPanel,
    val palette: InternalCtrl_TimelinePalette,
) : ATrackRowPanel(groupRowEditPanel) {

    /**
     * Only the visible button is given this row as a second argument; the editable and solo
     * buttons get just the track.
     */
    val visibleStateButton: TrackStateButton = createVisibleStateButton(track, this)
    val editableStateButton: TrackStateButton = createEditableStateButton(track)
    val soloStateButton: TrackStateButton = createSoloStateButton(track)

    override val pairEditRowPanel: ARowEditPanel? get() = groupRowEditPanel

    init {
        // Set first so the edit panel's pairRowPanel returns this row; until then it returns null.
        groupRowEditPanel.groupRowPanel = this
        val header = CHBox()
        header.prefHeight = 20
        header.backgroundColor = TimelineColors.groupRow
        nameLabel.text = track.name
        nameLabel.textColor = TimelineColors.groupRowForeground
        // The main icon is the open one and the sub icon the closed one, and applyExpand picks
        // main when open, so the button always matches the fold state.
        getExpandButton().setMainDefaultIcon(TimelineIcons.groupOpenIcon())
        getExpandButton().setSubDefaultIcon(TimelineIcons.groupCloseIcon())
        // Toggles from this row's own fold state; the edit row is not consulted because
        // applyExpand keeps both the same.
        getExpandButton().addOnAction { changeExpand(!foldingPane.isExpand) }
        with(header) {
            +visibleStateButton
            +editableStateButton
            +soloStateButton
            +getExpandButton()
            +nameLabel
        }
        header.setHgrow(nameLabel, FillPolicy.ALWAYS)
        foldingPane.setTop(header)
        foldingPane.setChild(childVbox)
        jComponent = foldingPane.jFoldingPanel
        // applyExpand, not changeExpand, so building the row opens it without a palette layout; a
        // group starts open, while TrackRowPanel starts closed.
        applyExpand(true)
    }

    override fun getTrackSource(): ICMvTrack_Source? = track

    override fun changeExpand(isOpen: Boolean) {
        applyExpand(isOpen)
        // Folding changes the row heights, so the palette is laid out again after both panels have
        // changed.
        TimelineState.updateLayout(false, true)
    }

    /** Opens or closes the row and its edit row (without laying out the palette). */
    private fun applyExpand(isOpen: Boolean) {
        foldingPane.isExpand = isOpen
        // The edit row folds with the name row so its key rows stay in step with the names beside
        // them.
        groupRowEditPanel.foldingPane.isExpand = isOpen
        getExpandButton().state = if (isOpen) CTwoStateIconButton.State.main() else CTwoStateIconButton.State.sub()
    }

    override fun update() {
        nameLabel.text = track.name
    }
}
