package com.telvifen.cubism.view.palette.timeline

import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.doc.animation.AnimationTestSupport
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineState
import com.telvifen.ui.menu.CMenuItem
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import javax.swing.AbstractButton

/** Play and stop of the timeline: once through the work area, or looping until stopped. */
class PlaybackTest {

    /** The loop toggle of the timeline's tool bar. */
    private fun loopButton(): AbstractButton = onUi {
        // Found by its tool tip; fails unless exactly one button has it.
        EditorFixture.components(TimelineState.palette.rootPane().jComponent)
            .filterIsInstance<AbstractButton>().single { it.toolTipText == "Loop playback" }
    }

    /** A new scene in the timeline, its work area frames 5 to 20, at [frame]. */
    private fun sceneWithWorkArea(frame: Int) = AnimationTestSupport.run {
        EditorFixture.newModel()
        val doc = addScene()
        showTimeline()
        onUi {
            // Work area 5 to 20, with the playhead at the given frame.
            doc.movieInfo.workspaceStart = 5
            doc.movieInfo.workspaceEnd = 20
            TimelineState.setCurrentFrame(frame)
        }
        doc
    }

    @Test
    fun playbackRunsThroughTheWorkAreaOrLoopsUntilStopped() {
        sceneWithWorkArea(5)
        val loop = loopButton()
        // Loop off, so playback stops by itself at the end of the work area.
        if (onUi { loop.isSelected }) onUi { loop.doClick() }

        EditorFixture.click("CMD_PLAY_STOP")
        assertTrue(onUi { TimelineState.palette.isPlaying })
        // It played once from 5 and stopped on the work area's last frame, 20.
        EditorFixture.await { !TimelineState.palette.isPlaying }
        assertEquals(20, onUi { TimelineState.currentFrame })

        // Loop on, played again from the start of the work area.
        onUi { loop.doClick() }
        onUi { TimelineState.setCurrentFrame(5) }
        EditorFixture.click("CMD_PLAY_STOP")
        Thread.sleep(1500)
        // 15 frames at 30 fps take half a second: it went round and still plays
        assertTrue(onUi { TimelineState.palette.isPlaying })
        EditorFixture.click("CMD_PLAY_STOP")
        EditorFixture.await { !TimelineState.palette.isPlaying }
        // Stopped by hand, somewhere inside the work area.
        assertTrue(onUi { TimelineState.currentFrame } in 5..20)
    }

    /** Animation > Go to start / end (of the scene or work area) and previous / next frame move the playhead. */
    @Test
    fun theAnimationMenuMovesThePlayhead() {
        val doc = sceneWithWorkArea(10)
        val view = EditorFixture.appCtrl.mainFrameCtrl.viewCtrl
        fun choose(item: CMenuItem): Int = onUi { item.jMenuItem.doClick(); TimelineState.currentFrame }

        // From 10: the scene start is 0, then next frame 1 and previous frame 0 again.
        assertEquals(0, choose(view.menuItem_move_start))
        assertEquals(1, choose(view.menuItem_next_frame))
        assertEquals(0, choose(view.menuItem_prev_frame))
        assertEquals(5, choose(view.menuItem_move_start_workspace))
        assertEquals(20, choose(view.menuItem_move_end_workspace))
        val end = onUi { doc.movieInfo.duration }
        assertEquals(end, choose(view.menuItem_move_end))
        // the next frame stops at the end of the scene
        assertEquals(end, choose(view.menuItem_next_frame))
    }
}
