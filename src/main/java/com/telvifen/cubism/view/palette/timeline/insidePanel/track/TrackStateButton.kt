/*
 * An icon toggle button bound to one boolean flag of a track, chosen by its TrackState. A left
 * press commits pending track edits, flips the flag and swaps icons. A left drag hands the button
 * to the palette's state dragger, but only for VISIBLE and EDITABLE, and any release finishes both
 * the drag and the edit. Visibility changes also clear solo on hidden tracks and enable or disable
 * the row's solo button.
 */
package com.telvifen.cubism.view.palette.timeline.insidePanel.track

import com.telvifen.cubism.doc.animation.movie.track.CMvTrack_Group_Source
import com.telvifen.cubism.doc.animation.movie.track.ICMvTrack_Linked
import com.telvifen.cubism.doc.animation.movie.track.ICMvTrack_Source
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineState
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineUtils
import com.telvifen.cubism.view.palette.timeline.Utils.TrackEditUtils
import com.telvifen.cubism.view.palette.timeline.insidePanel.ATrackRowPanel
import com.telvifen.cubism.view.palette.timeline.insidePanel.group.GroupRowPanel
import com.telvifen.type.CIcon
import com.telvifen.ui.control.CIconButton
import com.telvifen.util.GuiUtils
import app.text.Messages

/**
 * Disabled icons are applied only when both are given; trackRowPanel is needed to reach the solo
 * button and for VISIBLE drags, and onToggled runs after every completed toggle.
 */
class TrackStateButton(
    val icon_on: CIcon,
    val icon_off: CIcon,
    val disabledIcon_on: CIcon? = null,
    val disabledIcon_off: CIcon? = null,
    var state: TrackState,
    var track: ICMvTrack_Source,
    private val trackRowPanel: ATrackRowPanel? = null,
    private val onToggled: (() -> Unit)? = null,
) : CIconButton(icon_on) {

    init {
        GuiUtils.wrapComponent(this, false)

        super.setOpaque(false)
        // The starting icon reflects the flag's current value on the track.
        super.setIcon(if (isOn()) icon_on else icon_off)

        if (disabledIcon_on != null && disabledIcon_off != null) {
            super.setDisabledIcon(if (isOn()) disabledIcon_on else disabledIcon_off)
        }

        getJButton().setContentAreaFilled(false)
        super.setToolTipText(getTip())

        super.setOnMousePressed { event ->
            val linked = track as? ICMvTrack_Linked<*>
            // This check comes before the button and enabled checks, so even a right click or a
            // disabled button reports an invalid linked resource.
            if (linked != null && !linked.resourceRef.isValid) {
                TimelineUtils.reportInvalidResource(linked)
                return@setOnMousePressed
            }

            if (!event.isLeftButton()) {
                return@setOnMousePressed
            }
            if (!isEnabled) {
                return@setOnMousePressed
            }

            // Group tracks pass an extra true to commitTrackEdit; all other tracks use the
            // two-argument form.
            if (track is CMvTrack_Group_Source) {
                TrackEditUtils.commitTrackEdit(track, true, true)
            } else {
                TrackEditUtils.commitTrackEdit(track, true)
            }

            when (state) {
                TrackState.MUTE -> {
                    track.setMute(!track.getMute())
                }

                TrackState.VISIBLE -> {
                    track.setVisible(!track.getVisible())
                    // updateVisible runs before the palette refresh, so solo is already cleared
                    // for a hidden track when visibility is redrawn.
                    updateVisible()
                    TimelineState.getPalette().updateTrackVisibility()
                }

                TrackState.EDITABLE -> {
                    track.setEditable(!track.getEditable())
                    // handleTrackLocked is called only on the change to not editable, not when
                    // unlocking.
                    if (!track.getEditable()) {
                        TimelineUtils.handleTrackLocked()
                    }
                }

                TrackState.REPEAT -> {
                    track.setRepeat(!track.isRepeat())
                    // The track area is repainted right away because repeat changes what that area
                    // draws.
                    TimelineState.getPalette().getTrackArea().repaint()
                }

                TrackState.GUIDE -> {
                    track.setGuide(!track.isGuide())
                }

                TrackState.SOLO -> {
                    track.setSoloSwitch(!track.getSoloSwitch())
                }
            }

            // Icons are read back through isOn after the flip, so they match the track's stored
            // value.
            super.setIcon(if (isOn()) icon_on else icon_off)
            if (disabledIcon_on != null && disabledIcon_off != null) {
                super.setDisabledIcon(if (isOn()) disabledIcon_on else disabledIcon_off)
            }
            onToggled?.invoke()
        }

        // Dragging across neighbouring buttons applies the same state to their tracks.
        super.setOnMouseDragged { event ->
            if (!event.isLeftButton()) {
                return@setOnMouseDragged
            }
            // MUTE, REPEAT, GUIDE and SOLO ignore drags; only VISIBLE passes the row panel on to
            // the dragger.
            when (state) {
                TrackState.VISIBLE -> {
                    TimelineState.getPalette()
                        .getStateDragger()
                        .applyTrackState(event.localPoint, state, this, trackRowPanel)
                }
                TrackState.EDITABLE -> {
                    TimelineState.getPalette()
                        .getStateDragger()
                        .applyTrackState(event.localPoint, state, this)
                }
                else -> {
                }
            }
        }

        // This runs for any button, so a drag or edit is finished even if the press was ignored.
        super.setOnMouseReleased {
            TimelineState.getPalette().getStateDragger().finishDrag()
            TrackEditUtils.finishEdit()
        }
    }

    /**
     * Solo is cleared for a hidden track before the panel check, so it is cleared even when the
     * row panel is null or of another type. Only TrackRowPanel and GroupRowPanel have their solo
     * button updated, which is enabled only while the track is visible.
     */
    fun updateVisible() {
        if (!track.getVisible()) {
            track.setSoloSwitch(false)
        }

        val soloButton = when (trackRowPanel) {
            is TrackRowPanel -> trackRowPanel.soloStateButton
            is GroupRowPanel -> trackRowPanel.soloStateButton
            else -> return
        }

        soloButton.isEnabled = track.getVisible()

        val soloIcon = if (track.getSoloSwitch()) {
            soloButton.icon_on
        } else {
            soloButton.icon_off
        }
        val soloDisabledIcon = if (track.getSoloSwitch()) {
            soloButton.disabledIcon_on
        } else {
            soloButton.disabledIcon_off
        }

        soloButton.setIcon(soloIcon)
        // The disabled icon is replaced only when that solo button has one for the current state.
        if (soloDisabledIcon != null) {
            soloButton.setDisabledIcon(soloDisabledIcon)
        }
    }

    /**
     * Both this and getTip are exhaustive over TrackState, so a new state needs a branch in each,
     * and in the press handler as well.
     */
    fun isOn(): Boolean {
        return when (state) {
            TrackState.REPEAT -> track.isRepeat()
            TrackState.MUTE -> track.getMute()
            TrackState.GUIDE -> track.isGuide()
            TrackState.VISIBLE -> track.getVisible()
            TrackState.EDITABLE -> track.getEditable()
            TrackState.SOLO -> track.getSoloSwitch()
        }
    }

    private fun getTip(): String {
        return when (state) {
            TrackState.REPEAT -> Messages.instance.translate("CUB3-2947")
            TrackState.MUTE -> Messages.instance.translate("CUB3-1801")
            TrackState.GUIDE -> Messages.instance.translate("CUB3-2399")
            TrackState.VISIBLE -> Messages.instance.translate("CUB3-2943")
            TrackState.EDITABLE -> Messages.instance.translate("CUBI-0382")
            TrackState.SOLO -> Messages.instance.translate("CUB3-2942")
        }
    }

    enum class TrackState {
        MUTE,
        VISIBLE,
        EDITABLE,
        REPEAT,
        GUIDE,
        SOLO,
    }
}
