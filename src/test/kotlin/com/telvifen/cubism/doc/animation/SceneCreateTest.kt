/*
 * Drives the editor through EditorFixture and AnimationTestSupport to check three things: adding
 * scenes to one shared animation, switching the timeline by choosing a scene view's tab, and
 * copying the scenes of a saved animation file into the open animation. UI state is read and
 * changed inside onUi blocks. Dialogs raised by a click are handled one at a time by answer calls,
 * in the order they appear.
 */
package com.telvifen.cubism.doc.animation

import com.telvifen.cubism.CETargetVersion
import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.answer
import com.telvifen.cubism.EditorFixture.button
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.doc.animation.movie.track.CMvTrack_Live2DModel_Source
import com.telvifen.cubism.setting.AppSetting
import com.telvifen.cubism.view.gl.SGFramework.Panel.SGViewArea
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineState
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotSame
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

/** Animation > Scene > Add Scene (the timeline shows the scene of the view chosen) and Animation > Material > Import scenes from an animation file (a model file is refused with a warning). */
class SceneCreateTest {

    /**
     * JUnit injects a new temporary directory for each test; the import test saves its animation
     * file there and expects its model file there.
     */
    @TempDir
    lateinit var dir: File

    @Test
    fun addSceneMakesAnAnimationThenAddsToIt() {
        EditorFixture.newModel()
        val first = AnimationTestSupport.addScene()
        // The first scene added creates the animation, and that animation is built for the SDK.
        assertEquals(CETargetVersion.Animation.FOR_SDK, first.animation.targetVersion)
        val second = AnimationTestSupport.addScene()
        // Identity check: the second scene must join the same animation object, not a new one.
        assertTrue(second.animation === first.animation)
        // Scenes are listed in the order they were added.
        assertEquals(listOf(first.sceneSource, second.sceneSource), second.animation.scenes)
        // The view made current is the one of the scene added last.
        assertTrue(onUi { EditorFixture.appCtrl.currentViewContext?.doc } === second)
    }

    @Test
    fun theTimelineShowsTheSceneOfTheViewChosen() {
        EditorFixture.newModel()
        val first = AnimationTestSupport.addScene()
        val second = AnimationTestSupport.addScene()
        assertSame(second.sceneSource, onUi { TimelineState.currentSceneSource() })

        // the tab of the first scene's view, chosen as a click on it does
        onUi {
            // first throws if no open view has the first scene as its document.
            val area = EditorFixture.appCtrl.allViewContext.first { it.doc === first }.viewArea as SGViewArea
            // tabbedBox!! throws if the area is not held in a tabbed box.
            area.tabbedBox!!.select(area)
        }
        assertSame(first.sceneSource, onUi { TimelineState.currentSceneSource() })
    }

    @Test
    fun scenesOfAnotherAnimationFileAreCopiedIn() {
        // With no animation open, the one made by sceneWithModel is checked below to differ from
        // the one addScene makes.
        AnimationTestSupport.closeAnimations()
        val (source) = AnimationTestSupport.sceneWithModel(dir)
        // The name lets the imported copy be recognised.
        onUi { source.sceneSource.sceneName = "Walk" }
        val sourceFile = File(dir, "walk.can3")
        // saveDocument reports success as true.
        assertTrue(onUi { source.animationContent.saveDocument(sourceFile, AppSetting.file.saveOption()) })

        EditorFixture.newModel()
        val target = AnimationTestSupport.addScene()
        assertNotSame(source.animation, target.animation)
        onUi { EditorFixture.appCtrl.currentProject.remove(source) }
        // the animation of the file is not open: the scenes go to the only other one

        // a model file is refused with a warning
        EditorFixture.clickChoosing("CMD_IMPORT_SCENE_FROM_ANIMATION", File(dir, "model.cmo3"))
        // The handler records whether the dialog is a message and disposes it either way.
        var warned = false
        answer { warned = EditorFixture.isMessage(it); it.dispose() }
        assertTrue(warned)

        EditorFixture.clickChoosing("CMD_IMPORT_SCENE_FROM_ANIMATION", sourceFile)
        answer { EditorFixture.yes(it) }
        answer { button(it.rootPane, "OK").doClick() }
        // Polls until the copied scene arrives, since the import finishes only after both dialogs
        // are answered.
        EditorFixture.await { target.animation.scenes.size == 2 }

        // Index 1: the copy follows the scene made by addScene.
        val imported = target.animation.scenes[1]
        assertEquals("Walk", imported.sceneName)
        // The copy gets a guid of its own.
        assertNotSame(source.sceneSource.guid, imported.guid)
        // single() fails unless exactly one model track came across.
        val track = imported.allTracks.filterIsInstance<CMvTrack_Live2DModel_Source>().single()
        assertEquals(File(dir, "model.cmo3"), track.resourceRef.srcFile)
        assertTrue(target.animation.resourceManager.getResource(track.resourceGuid) != null)
    }
}
