/*
 * Checks how the editor relinks the model file behind an animation track, using files placed in
 * subfolders of a JUnit temporary directory. The first test selects a track and replaces its file
 * through CMD_REPLACE_TRACK_RESOURCE. It then checks the track, the resource manager and the
 * modified flag. The second test saves an animation, moves its model file away and reopens the
 * animation. It answers the missing-file dialogs by picking the file's new place, and checks that
 * the reopened track points there.
 */
package com.telvifen.cubism.appCtrlImpl

import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.answer
import com.telvifen.cubism.EditorFixture.button
import com.telvifen.cubism.EditorFixture.choose
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.doc.animation.AnimationTestSupport
import com.telvifen.cubism.doc.animation.CSceneDocument
import com.telvifen.cubism.doc.animation.movie.track.CMvTrack_Live2DModel_Source
import com.telvifen.cubism.setting.AppSetting
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineUtils
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

/** The file a track links to: replaced from the menu, and found again when it has moved. */
class RelinkResourceTest {

    @TempDir
    lateinit var dir: File

    @Test
    fun theSelectedTrackIsLinkedToAnotherModelFile() {
        // The steps run in order: a model document, then a scene, then a visible timeline, then a
        // track made by dropping the old model file onto the scene.
        EditorFixture.newModel()
        val doc = AnimationTestSupport.addScene()
        AnimationTestSupport.showTimeline()
        val old = AnimationTestSupport.modelFile(dir, "old")
        // The new file sits in its own subfolder v2, so the relinked path differs from the old one
        // by directory as well as by name.
        val new = AnimationTestSupport.modelFile(File(dir, "v2").apply { mkdirs() }, "new")
        val track = AnimationTestSupport.dropModel(old)
        onUi { TimelineUtils.selectTrack(track) }

        EditorFixture.clickChoosing("CMD_REPLACE_TRACK_RESOURCE", new)
        // The relink may finish after clickChoosing returns, so the test polls until the track's
        // source file is the new one.
        EditorFixture.await { track.resourceRef.srcFile == new }
        val resources = doc.animation.resourceManager
        assertNull(resources.getResourceFor(old), "the file no track uses any more is dropped")
        // The resource that the track's GUID refers to must still exist after the swap.
        assertTrue(resources.getResource(track.resourceGuid) != null)
        assertTrue(doc.isModified)
    }

    @Test
    fun aModelFileThatMovedIsAskedForWhenTheAnimationOpens() {
        EditorFixture.newModel()
        val doc = AnimationTestSupport.addScene()
        val model = AnimationTestSupport.modelFile(File(dir, "models").apply { mkdirs() })
        AnimationTestSupport.dropModel(model)
        // The animation is saved under anim/ while the model lives under models/, so the saved
        // link crosses folders. Renaming the model file afterwards leaves that link pointing at a
        // file that no longer exists.
        val file = File(dir, "anim/walk.can3").apply { parentFile.mkdirs() }
        assertTrue(onUi { doc.animationContent.saveDocument(file, AppSetting.file.saveOption()) })
        val moved = File(dir, "elsewhere/model.cmo3").apply { parentFile.mkdirs() }
        assertTrue(model.renameTo(moved))

        EditorFixture.clickChoosing("CMD_OPEN", file)
        // the file is not found: pick it
        answer { button(it.rootPane, "...").doClick() }
        answer { choose(it, moved) }
        // Waits until the current document is a scene document that is not the original instance
        // and was loaded from the saved file.
        EditorFixture.await { (EditorFixture.appCtrl.currentDoc as? CSceneDocument)?.let { it !== doc && it.animationContent.file == file } == true }
        val opened = onUi { EditorFixture.appCtrl.currentDoc as CSceneDocument }
        // single() also asserts that the reopened scene has exactly one model track.
        val track = opened.sceneSource.allTracks.filterIsInstance<CMvTrack_Live2DModel_Source>().single()
        assertEquals(moved, track.resourceRef.srcFile)
        assertTrue(track.resourceRef.isValid)
    }
}
