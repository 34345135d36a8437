package com.telvifen.cubism.view.palette.scene.parameterBookmark.ui

import com.telvifen.cubism.doc.animation.movie.effect.attr.CMvAttrF
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineState
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineUtils
import com.telvifen.cubism.view.palette.timeline.Utils.TrackEditUtils
import com.telvifen.type.CInsets
import com.telvifen.ui.container.CHBox
import com.telvifen.ui.control.CLabel
import com.telvifen.ui.control.CSlidableFloat
import com.telvifen.ui.event.AdjustmentPhase

/**
 * ブックマークのパラメータロウ: the name of one parameter of a bookmark and a field that shows and
 * sets its value (the attribute [attr] of the track) at the current frame. While the value is
 * dragged the window [owner] is kept open.
 */
class ParameterBookmarkRowPanel(
    val owner: BookmarkPanelWindow,
    val attr: CMvAttrF
) : CHBox() {

    private val nameLabel = CLabel(attr.name)

    private val valueField = CSlidableFloat(
        attr.getDoubleValue(TimelineState.currentFrame).toFloat(),
        attr.getParamRangeMin().toFloat(),
        attr.getParamRangeMax().toFloat()
    )

    /** The frame the row last showed. */
    private var viewTime: Int = TimelineState.currentFrame

    init {
        padding = CInsets(0, 20, 0, 5)
        +nameLabel
        +valueField
        // The owner is pinned at the start of a drag, so the drag cannot close it.
        valueField.setOnStartChangeValue {
            owner.onFlagChanged(true)
            TrackEditUtils.commitTrackEdit(attr.track)
        }
        valueField.setOnChanged { v ->
            attr.setValueAuto(viewTime, v.value)
            TimelineUtils.notifyValueChanged()
            // Values keep being written while the drag lasts; only the final one finishes the edit
            // and restores the pin.
            if (!v.adjustmentPhase.isAdjusting) {
                TrackEditUtils.finishEdit()
                owner.onFlagChanged(false)
            }
        }
    }

    /** Shows the value of the parameter at the frame [viewTime]. */
    fun update(viewTime: Int) {
        // The frame is stored first, so later changes are written at this frame.
        this.viewTime = viewTime
        TimelineUtils.updateSlidable(valueField, attr.getDoubleValue(viewTime).toFloat())
    }
}
