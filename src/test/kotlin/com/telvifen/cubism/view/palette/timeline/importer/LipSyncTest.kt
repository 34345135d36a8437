/*
 * Runs the two lip sync commands through their dialogs, accepting each with OK, on a model scene
 * with a generated sound file. A helper reads the lip sync value from the key attribute of a model
 * track's lip sync effect. Frame 4 lies inside the tone and frame 24 in the silence, so their
 * values show whether the sound was followed.
 */
package com.telvifen.cubism.view.palette.timeline.importer

import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.answer
import com.telvifen.cubism.EditorFixture.button
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.doc.animation.AnimationTestSupport
import com.telvifen.cubism.doc.animation.movie.effect.CMvEffect_LipSync
import com.telvifen.cubism.doc.animation.movie.effect.attr.CMvAttrF
import com.telvifen.cubism.doc.animation.movie.track.CMvTrack_JavaSoundTrack_Source
import com.telvifen.cubism.doc.animation.movie.track.CMvTrack_Live2DModel_Source
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

/** Lip sync keyed from the loudness of a sound: on a model track, and in scenes made from sounds. */
class LipSyncTest {

    @TempDir
    lateinit var dir: File

    /**
     * The !! fails the test at once if the track has no lip sync effect.
     */
    private fun lipSync(track: CMvTrack_Live2DModel_Source) =
        track.lipSyncEffect!!.getAttr(CMvEffect_LipSync.getLipSyncKey()) as CMvAttrF

    @Test
    fun lipSyncOfAModelTrackFollowsTheSoundAndUndoes() {
        val (_, track) = AnimationTestSupport.sceneWithModel(dir)
        AnimationTestSupport.dropSound(AnimationTestSupport.soundFile(dir))

        EditorFixture.clickItemForDialog("CMD_LIPSYNC")
        answer { button(it.rootPane, "OK").doClick() }
        // the tone sounds in the first half second (15 frames) and is silent after
        val attr = lipSync(track)
        // A key every second frame from 0 to 30, which makes 16 keys.
        assertEquals((0..30 step 2).toList(), attr.keyFrames.toList())
        assertEquals(1.0, onUi { attr.getDoubleValue(4) })
        assertEquals(0.0, onUi { attr.getDoubleValue(24) })

        EditorFixture.command("CMD_UNDO")
        // Undo takes every key out of the same attribute object that was read before.
        assertTrue(attr.keyFrames.isEmpty())
    }

    @Test
    fun aSceneIsMadeForEverySoundOfTheAnimation() {
        val (doc) = AnimationTestSupport.sceneWithModel(dir)
        AnimationTestSupport.dropSound(AnimationTestSupport.soundFile(dir, "hello"))

        EditorFixture.clickItemForDialog("CMD_CREATE_SCENE_FROM_SOUNDS")
        answer { button(it.rootPane, "OK").doClick() }

        // Found by the sound file's name without its extension.
        val scene = doc.animation.scenes.single { it.sceneName == "hello" }
        // 30 frames, the same length the model track gets below.
        assertEquals(30, scene.movieInfo.duration)
        val sound = scene.allTracks.filterIsInstance<CMvTrack_JavaSoundTrack_Source>().single()
        // The sound track refers to the dropped file in the temporary directory.
        assertEquals(File(dir, "hello.wav"), sound.resourceRef.srcFile)
        val track = scene.allTracks.filterIsInstance<CMvTrack_Live2DModel_Source>().single()
        assertEquals(30, track.duration)
        assertEquals(1.0, onUi { lipSync(track).getDoubleValue(4) })
        assertEquals(0.0, onUi { lipSync(track).getDoubleValue(24) })
    }
}
