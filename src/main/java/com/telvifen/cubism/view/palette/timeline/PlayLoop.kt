/*
 * Runs timeline playback as a loop that blocks its caller for as long as the palette reports
 * playing. Each pass works out the frame from the wall time elapsed since
 * TimelineState.PlaybackClock started. It then either wraps to the workspace start or stops at the
 * workspace end, repaints the scene and the timeline near the cursor, and refreshes TimelineState
 * unless it is locked. Finally it sleeps for the rest of the frame interval. The shared endReached
 * flag is set on a wrap and cleared once the clock restarts from the workspace start.
 */
package com.telvifen.cubism.view.palette.timeline

import com.telvifen.cubism.doc.animation.CSceneInstance
import com.telvifen.cubism.view.palette.timeline.Utils.FrameRate
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineState
import com.telvifen.cubism.view.palette.timeline.loopAnimation.LoopRangeDrawer
import com.telvifen.ui.control.CTwoStateIconButton
import java.awt.Point
import javax.swing.SwingUtilities
import kotlin.jvm.internal.Ref.BooleanRef

    internal class PlayLoop(
            private val sceneInstance: CSceneInstance,
            private val palette: InternalCtrl_TimelinePalette,
            private val endReached: BooleanRef
    ) : () -> Unit {

        override fun invoke() {
            var nPrev = 0L

            var nWake = System.currentTimeMillis()

            // Milliseconds per frame, scaled by zoom. At 30 fps and zoom 100 it is 33.3 ms, and at
            // zoom 200 it is 16.7 ms, so playback steps frames twice as often.
            val dMSPerFrame = 1000.0 / sceneInstance.source.movieInfo.fps * (100.0 / palette.currentZoom())
            var nDelta = 0L

            var cursorXCurrent: Int? = null
            var cursorXPrev: Int?

            TimelineState.PlaybackClock.startTime = System.currentTimeMillis()
            TimelineState.PlaybackClock.startFrame = TimelineState.currentFrame

            while (palette.isPlaying) {
                val nNow = nWake

                // At or past the workspace end, a looping palette jumps to the workspace start and
                // flags endReached. Otherwise playback stops, the play button returns to MAIN and
                // the frame is clamped to the end.
                sceneInstance.getCurrentTime().framePos = if (sceneInstance
                                .getCurrentTime().framePos >= TimelineState.document.movieInfo.getWorkspaceEnd(true)) {
                    FrameRate.reset()
                    if (palette.isLooping) {
                        endReached.element = true
                        TimelineState.document.movieInfo.workspaceStart
                    } else {
                        palette.isPlaying = false
                        palette.getPlayButton()?.setState(CTwoStateIconButton.ButtonState.MAIN)
                        TimelineState.document.movieInfo.getWorkspaceEnd(true)
                    }
                } else {
                    // Frame derived from the wall time elapsed since the playback clock started
                    val elapsedMs = System.currentTimeMillis() - TimelineState.PlaybackClock.startTime
                    // Truncating division. A start frame of 10, 100 ms elapsed and 33.3 ms per
                    // frame give 10 + 3 = 13.
                    val frameCount = (elapsedMs / dMSPerFrame).toInt()
                    TimelineState.PlaybackClock.startFrame + frameCount
                }
                TimelineState.setCurrentFrame(sceneInstance.getCurrentTime().framePos)

                // Without restarting the clock, elapsed time would keep producing frames past the
                // end, and every pass would wrap again.
                if (endReached.element) {
                    // Restart the playback clock from the workspace start after wrapping around
                    FrameRate.zoomScale = palette.currentZoom()
                    endReached.element = false
                    TimelineState.PlaybackClock.startTime = System.currentTimeMillis()
                    TimelineState.PlaybackClock.startFrame = TimelineState.document.movieInfo.workspaceStart
                }
                palette.sceneView?.repaintCanvas()
                // At the workspace start the whole timeline canvas is repainted. Elsewhere, only
                // strips around the new x and the previously stored x are repainted.
                if (TimelineState.currentFrame == palette
                                .document.movieInfo.workspaceStart) {
                    repaintNearCursor(null)
                } else {
                    val p = Point(
                            LoopRangeDrawer.toPixels(TimelineState.currentFrame),
                            0
                    )
                    val point_s1 = SwingUtilities
                            .convertPoint(palette.scrollWidget.jPanel, p, palette.timelineCanvas.jPanel)
                    cursorXPrev = cursorXCurrent
                    repaintNearCursor(p.x)
                    repaintNearCursor(cursorXPrev)
                    cursorXCurrent = point_s1.x
                }

                // Skipped while TimelineState is locked; the frame update and repaints above still
                // happen.
                if (!TimelineState.isLocked()) {
                    // 前面已经推进过sceneInstance
                    TimelineState
                            .updateState(false, true, false, false, true)
                }

                val nCurrent = System.currentTimeMillis()
                // The wait subtracts this pass's work time and the previous oversleep, with a
                // floor of 2 ms. With 33.3 ms per frame, 10 ms of work and 1 ms of oversleep, it
                // is 22 ms.
                var nWait = (dMSPerFrame - (nCurrent - nNow) - nDelta).toLong()
                if (nWait < 2L) {
                    nWait = 2L
                }

                Thread.sleep(nWait)

                nWake = System.currentTimeMillis()
                // How much longer the sleep actually lasted than requested; this is taken off the
                // next wait.
                nDelta = nWake - nCurrent - nWait
            }
        }

        /**
         * A null x repaints the whole canvas. Otherwise a 50-pixel-wide, full-height strip centred
         * on x is repainted, so x = 300 covers 275 to 325.
         */
        private fun repaintNearCursor(cursorX: Int?) {
            if (cursorX == null) {
                palette.timelineCanvas.jPanel.repaint()
            } else {
                palette.timelineCanvas.jPanel.repaint(cursorX - 50 / 2, 0, 50, palette.timelineCanvas.height)
            }
        }
    }
