/*
 * Works on a scene whose single model track is selected in the timeline, with both scene and track
 * built by AnimationTestSupport in a temporary directory. Reload changes the model file on disk,
 * then checks that the track's model and its key-parameter effect pick up the new parameter.
 * Replace picks another file in the dialog and waits until the track links to it. Each test closes
 * its animations at the end so the next test starts without them.
 */
package com.telvifen.cubism.appCtrlImpl

import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.choose
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.doc.animation.AnimationTestSupport
import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.cubism.doc.model.id.CParameterId
import com.telvifen.cubism.doc.model.param.CParameterSource
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineUtils
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

/** File > Reload model / Replace model: the model file of the selected track read again, or another one linked. */
class ReloadReplaceModelTest {

    @TempDir
    lateinit var dir: File

    @Test
    fun theSelectedTrackReadsItsChangedFileAgain() {
        val (_, track) = AnimationTestSupport.sceneWithModel(dir)
        onUi { TimelineUtils.selectTrack(track) }
        // The test rewrites model.cmo3 in dir, the file it takes the scene's track to have been
        // made from.
        val file = File(dir, "model.cmo3")
        val changed = CModelSource.load(file)
        // Adds a parameter with id ParamBrowL to the root parameter group. The file has to change
        // on disk so that the reload has something new to show.
        changed.handler.addParameter(changed.rootParameterGroup, CParameterSource(CParameterId("ParamBrowL"), "Brow", 0f, 1f, 0f))
        assertTrue(changed.saveModel(file))

        EditorFixture.click("CMD_RELOAD_MODEL")
        assertTrue(track.model.allParameters.any { it.id.idString == "ParamBrowL" })
        // The key-parameter attribute ids are only required to end with the parameter id, so any
        // prefix the effect puts on them is accepted.
        assertTrue(track.keyParamEffect!!.attrList.any { it.id.idString.endsWith("ParamBrowL") })
        AnimationTestSupport.closeAnimations()
    }

    @Test
    fun theSelectedTrackIsLinkedToTheModelFileChosen() {
        val (_, track) = AnimationTestSupport.sceneWithModel(dir)
        onUi { TimelineUtils.selectTrack(track) }
        val other = AnimationTestSupport.modelFile(File(dir, "v2").apply { mkdirs() }, "other")

        // The dialog returned for CMD_REPLACE_MODEL is answered with choose, and the link is then
        // polled because it may be set after choose returns.
        val dialog = EditorFixture.clickItemForDialog("CMD_REPLACE_MODEL")
        choose(dialog, other)
        EditorFixture.await { track.resourceRef.srcFile == other }
        assertEquals(other, track.resourceRef.srcFile)
        AnimationTestSupport.closeAnimations()
    }
}
