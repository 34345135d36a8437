package com.telvifen.cubism.view.palette.timeline

import app.text.Messages
import com.telvifen.cubism.doc.animation.CSceneSource
import com.telvifen.cubism.doc.animation.movie.effect.ICMvEffect
import com.telvifen.cubism.doc.animation.movie.effect.attr.CMvAttrF
import com.telvifen.cubism.doc.animation.movie.track.ICMvTrack_Source
import com.telvifen.cubism.view.context.CEViewContext
import com.telvifen.cubism.view.context.CEViewContext_FormAnimationView
import com.telvifen.cubism.view.palette.timeline.Utils.AnimationPreviewSetting
import com.telvifen.cubism.view.palette.timeline.Utils.AttrSelection
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineState
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineUtils
import com.telvifen.cubism.view.palette.timeline.Utils.TrackEditUtils
import com.telvifen.cubism.view.palette.timeline.Utils.WorkspaceController
import com.telvifen.cubism.view.palette.timeline.insidePanel.headerPanel.HeaderRowEditPanel
import com.telvifen.cubism.view.palette.timeline.loopAnimation.LoopRangeDrawer
import com.telvifen.ui.window.BoundsKeyManager
import com.telvifen.undo.GroupUndo
import com.telvifen.util.UUOption
import java.awt.Point

/**
 * The items of the animation menu that act on the timeline: moving the current frame to keys and
 * markers, setting the work area and the selected track at the current frame, the zoom of the
 * timeline, markers, fades, form animation keys, the preview settings and the loop editing aid.
 * Each does nothing while the timeline shows no scene.
 */
object TimelineMenuActions {

    /**
     * Read again on each call. Null while the timeline shows no scene, and then each action
     * returns at once.
     */
    private val scene: CSceneSource? get() = TimelineState.currentSceneSource()

    /** The track selected in the timeline. */
    private val selectedTrack: ICMvTrack_Source? get() = scene?.timelineInfo?.trackSource

    // ------------------------------------------------------------------ navigation

    /** To the key before ([forward]: after) the current frame of the selected attributes, or of all of the scene when none is. */
    fun moveToKey(forward: Boolean) {
        val scene = scene ?: return
        // With no attribute selected, the keys of every attribute of the root track are used.
        val attrs = TimelineState.selectedAttrs.ifEmpty { AttrSelection.getAttrs(scene.rootTrack) }
        // Frames repeated across attributes do no harm, since only the smallest or largest frame
        // is taken.
        moveTo(attrs.flatMap { it.keyFrames.asList() }, forward)
    }

    /** To the key before ([forward]: after) the current frame of the selected track. */
    fun moveToTrackKey(forward: Boolean) {
        val track = selectedTrack ?: return
        moveTo(AttrSelection.getAttrs(track).flatMap { it.keyFrames.asList() }, forward)
    }

    /** To the marker before ([forward]: after) the current frame. */
    fun moveToMarker(forward: Boolean) {
        moveTo(scene?.marker?.keys ?: return, forward)
    }

    /** To the onion skin marker before ([forward]: after) the current frame. */
    fun moveToOnionSkinMarker(forward: Boolean) {
        moveTo(scene?.onionSkinMarker ?: return, forward)
    }

    /** Moves the current frame to the nearest of [frames] before it ([forward]: after it); it stays where there is none. */
    private fun moveTo(frames: Collection<Int>, forward: Boolean) {
        val current = TimelineState.currentFrame
        // The comparisons are strict, so a key on the current frame is passed over. With keys 10,
        // 20 and 30 and the current frame at 20, forward goes to 30 and backward goes to 10.
        val frame = (if (forward) frames.filter { it > current }.minOrNull() else frames.filter { it < current }.maxOrNull()) ?: return
        TimelineState.palette.stop()
        TimelineState.refreshAt(frame)
    }

    // ------------------------------------------------------------------ work area and track

    /**
     * Sets the start ([start]) or the end of the work area at the current frame, as a drag of its
     * handle does; a start after the end or an end before the start is refused.
     */
    fun setWorkspaceBound(start: Boolean) {
        val scene = scene ?: return
        val info = scene.movieInfo
        val frame = TimelineState.currentFrame
        // Both ends are inclusive. With the end at 100, a start anywhere from 0 to 100 is
        // accepted.
        val range = if (start) 0..info.getWorkspaceEnd(true) else info.workspaceStart..info.duration
        // A locked work area or a frame out of range returns silently, with no message.
        if (WorkspaceController.isLocked() || frame !in range) return
        TimelineUtils.beginEdit(scene.loopMotionEditAssist)
        if (start) info.workspaceStart = frame else info.workspaceEnd = frame
        TimelineUtils.endEdit()
        TimelineState.redraw(true)
    }

    /**
     * Trims the selected track to start ([start]) or to end at the current frame (the frame stays
     * on the track), as a drag of its handle does; a start at or after its end, or an end before
     * its start, is refused.
     */
    fun setTrackBound(start: Boolean) {
        val track = selectedTrack ?: return
        val frame = TimelineState.currentFrame
        // The end is exclusive. A start must be below it, and any frame from the start onward may
        // become the last frame.
        val valid = if (start) frame < track.end else frame >= track.start
        if (WorkspaceController.isLocked() || !track.editableInHierarchy || !valid) return
        // End = frame + 1 keeps the current frame on the track. Frame 49 gives an end of 50.
        editTrack(track) { if (start) TrackEditUtils.trimStart(track, frame) else TrackEditUtils.trimEnd(track, frame + 1) }
    }

    /** Moves the selected track (with its keys and the tracks in it) so that it starts at the current frame. */
    fun moveTrackToIndicator() {
        val track = selectedTrack ?: return
        // delta is negative when the indicator is before the track. A delta of 0 returns before
        // any edit is recorded.
        val delta = TimelineState.currentFrame - track.start
        if (WorkspaceController.isLocked() || !track.editableInHierarchy || delta == 0) return
        editTrack(track) { TrackEditUtils.shiftTrack(track, delta, true) }
    }

    private fun editTrack(track: ICMvTrack_Source, edit: () -> Unit) {
        // The order is commit, change, then finish, which keeps the change as one edit. Refresh
        // and redraw run only after it has ended.
        TrackEditUtils.commitTrackEdit(track, trackOnly = true)
        edit()
        TrackEditUtils.finishEdit()
        TimelineState.refresh()
        TimelineState.redraw(true)
    }

    // ------------------------------------------------------------------ zoom

    /** Zooms the timeline out or in until the whole scene fills its width. */
    fun showFullScene() {
        val info = scene?.movieInfo ?: return
        showFrames(0, info.aeDuration)
    }

    /** Zooms the timeline out or in until the work area fills its width. */
    fun showFullWorkspace() {
        val info = scene?.movieInfo ?: return
        // The +1 counts the end frame itself. Start 10 and end 19 show 10 frames.
        showFrames(info.workspaceStart, info.getWorkspaceEnd(true) + 1)
    }

    /** Puts the zoom of the timeline back to its default and scrolls to the current frame. */
    fun showDefaultZoom() {
        scene ?: return
        setScale(TimelineState.DEFAULT_SCALE)
        TimelineState.palette.scrollToFrame(TimelineState.currentFrame)
    }

    /** Zooms the timeline so that the frames [from] to [to] fill its width, and scrolls to [from]. */
    private fun showFrames(from: Int, to: Int) {
        val viewport = TimelineState.getViewport()
        // At least one frame, so equal bounds never divide by zero. A width of 800 over 200 frames
        // gives 4 pixels per frame.
        setScale(viewport.width.toFloat() / (to - from).coerceAtLeast(1))
        // Scrolled after setScale has validated the scroll pane, so the position is set against
        // the new width.
        viewport.viewPosition = Point(LoopRangeDrawer.toPixels(from), viewport.viewPosition.y)
    }

    /** Sets the pixels per frame and lays out the rows to the new width at once. */
    private fun setScale(scale: Float) {
        TimelineState.scale = scale
        TimelineState.redraw(true)
        // Validated at once, so that a scroll made right after setScale sees the new size.
        TimelineState.palette.scrollPane().jScrollPane.validate()
    }

    // ------------------------------------------------------------------ scene

    /** Opens the dialog of a new marker at the current frame (the marker is added with a text). */
    fun addMarker() {
        scene ?: return
        HeaderRowEditPanel.editMarker(TimelineState.currentFrame)
    }

    /**
     * Gives the selected attributes the fade in and out of the scene, as the individual setting of
     * the fade dialog gives its values; refused with a message when no attribute is selected.
     */
    fun reflectFade() {
        val info = scene?.movieInfo ?: return
        // Only CMvAttrF attributes take the fade, and any other selected attribute is ignored. A
        // selection without one gets the message.
        val attrs = TimelineState.selectedAttrs.filterIsInstance<CMvAttrF>()
        if (attrs.isEmpty()) {
            UUOption.showInformation(Messages.identity("Select the attributes to give the fade of the scene."))
            return
        }
        val undo = GroupUndo("Reflect Fade")
        // Each track's effect undo is prepared once, before any value changes.
        for (track in attrs.map { it.track }.distinct()) undo += track.handler.prepareEffectUndo()
        TrackEditUtils.beginEditWith(undo) { TimelineState.refresh() }
        for (attr in attrs) {
            // Both values are milliseconds taken from the scene's movie info and written into each
            // attribute's options.
            attr.setOptionParam(ICMvEffect.fadeInParamKey(), info.fadeInMSec)
            attr.setOptionParam(ICMvEffect.fadeOutParamKey(), info.fadeOutMSec)
        }
        TrackEditUtils.finishEdit()
        TimelineUtils.refresh()
    }

    /**
     * Keys every object the form animation of the form animation view [view] animates with the
     * form it shows at the current frame; refused with a message outside a form animation view or
     * before an object is animated.
     */
    fun createFormAnimationKey(view: CEViewContext?) {
        val handler = (view as? CEViewContext_FormAnimationView)?.model?.formAnimationHandler
        val track = handler?.getCurrentSource()
        // orEmpty turns a missing view, handler or form map into an empty list, so all three cases
        // reach the same message.
        val guids = handler?.formAnimationSet?.getFormMap(handler.isLocalFormAnimation())?.keys?.toList().orEmpty()
        if (handler == null || track == null || guids.isEmpty()) {
            UUOption.showInformation(Messages.identity("Edit a form in the form animation view first: its keys are made from the forms animated."))
            return
        }
        TrackEditUtils.commitTrackEdit(track)
        handler.createKeyFrames(guids)
        TrackEditUtils.finishEdit()
        TimelineUtils.refreshKeys()
    }

    /** Shows the preview settings in a dialog; Cancel puts back the values they had. */
    fun showPreviewSettings() {
        val setting = AnimationPreviewSetting
        // Taken before the dialog opens, because the dialog edits the settings object directly and
        // Cancel has to put these values back.
        val before = Triple(setting.onionSkinBefore, setting.onionSkinAfter, setting.playbackThinning)
        if (!UUOption.showInspectorDialog(Messages.identity("Animation preview settings"), setting, width = 300,
                boundsKey = BoundsKeyManager.BoundsKey.AppCtrl_Setting)) {
            setting.onionSkinBefore = before.first
            setting.onionSkinAfter = before.second
            setting.playbackThinning = before.third
        }
        TimelineState.redraw(false)
    }

    /**
     * Turns the loop editing aid of the scene on or off, as one edit; the key rows and the header
     * edits read it. Returns whether it is on now (false without a scene).
     */
    fun switchLoopEditingSupport(): Boolean {
        val scene = scene ?: return false
        TimelineUtils.beginEdit(false)
        scene.loopMotionEditAssist = !scene.loopMotionEditAssist
        TimelineUtils.endEdit()
        TimelineState.redraw(true)
        // Read back after the edit, so the caller gets the state that was actually stored.
        return scene.loopMotionEditAssist
    }
}
