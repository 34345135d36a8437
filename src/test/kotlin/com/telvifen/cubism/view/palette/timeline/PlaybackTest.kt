package com.telvifen.cubism.view.palette.timeline

import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.doc.animation.AnimationTestSupport
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineState
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import javax.swing.AbstractButton

/** Play and stop of the timeline: once through the work area, or looping until stopped. */
class PlaybackTest {

    /** The loop toggle of the timeline's tool bar. */
    private fun loopButton(): AbstractButton = onUi {
        EditorFixture.components(TimelineState.palette.rootPane().jComponent)
            .filterIsInstance<AbstractButton>().single { it.toolTipText == "Loop playback" }
    }

    @Test
    fun playbackRunsThroughTheWorkAreaOrLoopsUntilStopped() {
        EditorFixture.newModel()
        val doc = AnimationTestSupport.addScene()
        AnimationTestSupport.showTimeline()
        onUi {
            doc.movieInfo.workspaceStart = 5
            doc.movieInfo.workspaceEnd = 20
            TimelineState.setCurrentFrame(5)
        }
        val loop = loopButton()
        if (onUi { loop.isSelected }) onUi { loop.doClick() }

        EditorFixture.command("CMD_PLAY_STOP")
        assertTrue(onUi { TimelineState.palette.isPlaying })
        EditorFixture.await { !TimelineState.palette.isPlaying }
        assertEquals(20, onUi { TimelineState.currentFrame })

        onUi { loop.doClick() }
        onUi { TimelineState.setCurrentFrame(5) }
        EditorFixture.command("CMD_PLAY_STOP")
        Thread.sleep(1500)
        // 15 frames at 30 fps take half a second: it went round and still plays
        assertTrue(onUi { TimelineState.palette.isPlaying })
        EditorFixture.command("CMD_PLAY_STOP")
        EditorFixture.await { !TimelineState.palette.isPlaying }
        assertTrue(onUi { TimelineState.currentFrame } in 5..20)
    }
}
