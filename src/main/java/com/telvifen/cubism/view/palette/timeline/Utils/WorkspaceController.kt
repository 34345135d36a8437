package com.telvifen.cubism.view.palette.timeline.Utils

import com.telvifen.cubism.doc.animation.movie.track.ICMvTrack_Source

/**
 * Drags of the workspace (the frames played) and of the scene length on the header, and of the
 * range of a track on its row. The header drags change the scene settings inside the edit the
 * header opened; a track drag has changed its track already and is followed here by the view.
 */
object WorkspaceController {
    enum class WorkspaceEditType {
        TrackWorkspaceStart,
        TrackWorkspaceEnd,
        TrackWorkspaceAll,
        WorkspaceStart,
        WorkspaceEnd,
        WorkspaceAll,
        DurationEnd,
    }

    /**
     * Values captured when a drag starts; each edit computes from them, not from the last step.
     */
    private var dragFrame = 0
    private var dragStartX = 0
    private var startWorkspaceStart = 0
    private var startWorkspaceEnd = 0
    private var startDuration = 0

    /** True while ranges must not change (nothing shown, or playing). */
    fun isLocked(): Boolean = TimelineState.isLocked() || TimelineState.palette.isPlaying

    /** A drag of the scene end begins at [x]. */
    fun startDurationDrag(x: Int) {
        dragStartX = x
        // With no scene the drag starts from a duration of 0.
        startDuration = TimelineState.currentSceneSource()?.movieInfo?.duration ?: 0
    }

    /** A drag of the whole workspace begins at [frame]. */
    fun startWorkspaceDrag(frame: Int) {
        dragFrame = frame
        val info = TimelineState.currentSceneSource()?.movieInfo ?: return
        startWorkspaceStart = info.workspaceStart
        startWorkspaceEnd = info.getWorkspaceEnd(true)
    }

    /** The drag [type] reached [x]. */
    fun edit(x: Int, type: WorkspaceEditType, track: ICMvTrack_Source?) {
        val frame = TimelineState.pixelToFrame(x.toFloat())
        val info = TimelineState.currentSceneSource()?.movieInfo
        // Locked or no scene: the settings stay as they are, but autoscroll and the redraw still
        // run.
        if (info != null && !isLocked()) {
            when (type) {
                // The start is kept in 0..workspace end, so it never passes the end.
                WorkspaceEditType.WorkspaceStart -> info.workspaceStart = frame.coerceIn(0, info.getWorkspaceEnd(true))
                // The end is kept between the start and the duration.
                WorkspaceEditType.WorkspaceEnd -> info.workspaceEnd = frame.coerceIn(info.workspaceStart, info.duration)
                WorkspaceEditType.WorkspaceAll -> {
                    val length = startWorkspaceEnd - startWorkspaceStart
                    // The length is kept and the start moves by the frames dragged. The end stays
                    // within the duration. Example: workspace 10..30, duration 100, drag from 50
                    // to 95: start 55 is held at 80, end 100. If the length exceeds the duration,
                    // the start is 0.
                    val start = (startWorkspaceStart + frame - dragFrame).coerceIn(0, (info.duration - length).coerceAtLeast(0))
                    info.workspaceStart = start
                    info.workspaceEnd = start + length
                }
                // The change is the difference of the frames of the two x positions. The duration
                // stays at least 1, and a locked duration is not changed.
                WorkspaceEditType.DurationEnd ->
                    if (!info.durationLock) info.duration = (startDuration + TimelineState.pixelToFrame(x.toFloat()) - TimelineState.pixelToFrame(dragStartX.toFloat())).coerceAtLeast(1)
                else -> {}
            }
            // Only header drags change data of the open edit here. Track drags changed their track
            // already.
            if (type != WorkspaceEditType.TrackWorkspaceStart && type != WorkspaceEditType.TrackWorkspaceEnd && type != WorkspaceEditType.TrackWorkspaceAll) {
                TrackEditUtils.markPending()
            }
        }
        // Autoscroll follows the pointer even when nothing was changed.
        AutoScroller.start(x, AutoScroller.Target.MoveKeys)
        TimelineState.redraw(true)
    }

    /** The drag ended. */
    fun endDrag() {
        // Stops and clears the autoscroll, then redraws.
        AutoScroller.stop()
        AutoScroller.clear()
        TimelineState.redraw(true)
    }
}
