package com.telvifen.cubism.view.palette.timeline

import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.doc.animation.AnimationTestSupport
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineState
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

/** The room of the timeline palette: its track rows get the larger share, above the graph editor. */
class TimelineLayoutTest {

    @TempDir
    lateinit var dir: File

    @Test
    fun bothRowsOfASceneWithTwoTracksShow() {
        AnimationTestSupport.sceneWithModel(dir, timeline = true)
        AnimationTestSupport.dropModel(AnimationTestSupport.modelFile(dir, "second"))
        val palette = TimelineState.palette
        val rows = onUi { TimelineState.currentScene().allTracks.map { palette.findRowPanel(it)!!.jComponent } }
        assertEquals(2, rows.size)
        EditorFixture.await { rows.all { it.isShowing && it.height > 0 } }
        onUi {
            EditorFixture.appCtrl.mainFrameCtrl.mainFrame.jFrame.validate()
            for (row in rows) assertEquals(row.height, row.visibleRect.height)
            assertTrue(palette.scrollPane().height > palette.graphEditor().height)
        }
    }
}
