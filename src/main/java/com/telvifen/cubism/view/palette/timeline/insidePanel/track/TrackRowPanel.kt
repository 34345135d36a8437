/*
 * Builds the name-column row of a track: a header with visible, editable and solo buttons, an
 * expand button and the name, plus a form animation button for model tracks. Below it come one
 * indented EffectRowPanel per effect, each paired with an EffectRowEditPanel added to the edit
 * panel's childVBox in the same order, so names and key rows line up. The row registers itself
 * with its edit panel, and folding goes through applyExpand, which folds both panels together. The
 * row starts closed. update refreshes the name and the selection highlight against
 * TrackEditUtils.currentSource.
 */
package com.telvifen.cubism.view.palette.timeline.insidePanel.track

import com.telvifen.cubism.appCtrlImpl.ModelingActions
import com.telvifen.cubism.doc.animation.movie.track.CMvTrack_Live2DModel_Source
import com.telvifen.cubism.doc.animation.movie.track.ICMvTrack_Source
import com.telvifen.cubism.view.palette.timeline.InternalCtrl_TimelinePalette
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineColors
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineIcons
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineState
import com.telvifen.cubism.view.palette.timeline.Utils.TrackEditUtils
import com.telvifen.cubism.view.palette.timeline.insidePanel.ARowEditPanel
import com.telvifen.cubism.view.palette.timeline.insidePanel.ATrackRowPanel
import com.telvifen.cubism.view.palette.timeline.insidePanel.RowSelectable
import com.telvifen.cubism.view.palette.timeline.insidePanel.effect.EffectRowEditPanel
import com.telvifen.cubism.view.palette.timeline.insidePanel.effect.EffectRowPanel
import com.telvifen.ui.container.CHBox
import com.telvifen.ui.container.CSpacer
import com.telvifen.ui.container.layout.FillPolicy
import com.telvifen.ui.control.CIconButton
import com.telvifen.ui.control.CTwoStateIconButton

/**
 * Row of a track: its state buttons (visible, editable, solo) and name over the rows of its
 * effects; a model track also has the button of its form animation view.
 */
class TrackRowPanel(
    val track: ICMvTrack_Source,
    val editPanel: TrackRowEditPanel,
    val palette: InternalCtrl_TimelinePalette,
) : ATrackRowPanel(editPanel), RowSelectable {

    /**
     * Only the visible button is given this row as a second argument.
     */
    val visibleStateButton: TrackStateButton = createVisibleStateButton(track, this)
    val editableStateButton: TrackStateButton = createEditableStateButton(track)
    val soloStateButton: TrackStateButton = createSoloStateButton(track)

    override val pairEditRowPanel: ARowEditPanel? get() = editPanel

    private val header = CHBox()

    init {
        // Set first so the edit panel can reach this row.
        editPanel.trackRowPanel = this
        header.prefHeight = 20
        header.backgroundColor = TimelineColors.trackRow
        nameLabel.text = track.name
        nameLabel.textColor = TimelineColors.trackRowForeground
        // Shift alone passes the toggled state and childVbox to openExpandToChild; any other click
        // folds only this row.
        getExpandButton().addOnAction { a ->
            if (a.isShiftOnly) openExpandToChild(!foldingPane.isExpand, childVbox) else changeExpand(!foldingPane.isExpand)
        }
        with(header) {
            +visibleStateButton
            +editableStateButton
            +soloStateButton
            +getExpandButton()
            +nameLabel
        }
        header.setHgrow(nameLabel, FillPolicy.ALWAYS)
        // Only model tracks get the form animation button, added after the name.
        if (track is CMvTrack_Live2DModel_Source) {
            val formAnimation = CIconButton(TimelineIcons.formAnimationIcon())
            formAnimation.jButton.isContentAreaFilled = false
            formAnimation.addOnAction(FormAnimationDialogResult(track, this))
            with(header) { +formAnimation }
        }
        foldingPane.setTop(header)
        // One name row and one edit row per effect, in effectList order on both sides.
        for (effect in track.effectManager.effectList) {
            val effectEdit = EffectRowEditPanel(effect)
            val effectRow = EffectRowPanel(effect, effectEdit, palette.nameWidthListener)
            // Links the effect row back to this track row.
            effectRow.parentRowPanel = this
            val box = CHBox()
            // An 8 px spacer in the indent colour shifts each effect row right of the track row.
            with(box) { +CSpacer().apply { prefWidth = 8; backgroundColor = TimelineColors.indentColor() } }
            box.setHgrow(effectRow, FillPolicy.ALWAYS)
            box.add(effectRow)
            childVbox.add(box)
            // The !! throws if the edit panel has no child box, so TrackRowEditPanel must create
            // one before this row is built.
            editPanel.childVBox!!.add(effectEdit)
        }
        foldingPane.setChild(childVbox)
        jComponent = foldingPane.jFoldingPanel
        // Starts closed without a palette layout, unlike a group row, which starts open.
        applyExpand(false)
    }

    override fun getTrackSource(): ICMvTrack_Source? = track

    override fun changeExpand(isOpen: Boolean) {
        applyExpand(isOpen)
        // Folding changes row heights, so the palette is laid out again.
        TimelineState.updateLayout(false, true)
    }

    /** Opens or closes the row and its edit row (without laying out the palette). */
    private fun applyExpand(isOpen: Boolean) {
        foldingPane.isExpand = isOpen
        // The edit row folds with this row so its key rows stay beside their names.
        editPanel.foldingPane.isExpand = isOpen
        getExpandButton().state = if (isOpen) CTwoStateIconButton.State.main() else CTwoStateIconButton.State.sub()
    }

    /** Opens the form animation view of the model of [source] (the view edits the scene's keys). */
    fun openFormAnimationView(source: CMvTrack_Live2DModel_Source) {
        // The track is recorded on its scene before the modeling document is created.
        source.sceneSource.timelineInfo.trackSource = source
        val model = source.model
        ModelingActions.createModelingDocument(palette.appCtrl, model.name, model, source.resourceRef.srcFile, true, null, true)
    }

    override fun setRowSelected(isSelected: Boolean) {
        // Only the header changes colour; the effect rows are untouched.
        header.backgroundColor = if (isSelected) TimelineColors.trackRowSelected else TimelineColors.trackRow
    }

    /** Shows the name and whether the track is the selected one. */
    override fun update() {
        nameLabel.text = track.name
        // Identity comparison: the row shows as selected only when its own track object is the
        // current one.
        setRowSelected(track === TrackEditUtils.currentSource)
    }
}
