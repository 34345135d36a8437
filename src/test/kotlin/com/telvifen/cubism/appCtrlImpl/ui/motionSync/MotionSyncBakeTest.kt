package com.telvifen.cubism.appCtrlImpl.ui.motionSync

import com.telvifen.core.CopyParam
import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.button
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.appCtrlImpl.ui.motionSync.data.MotionSyncBakeSetting
import com.telvifen.cubism.doc.animation.AnimationTestSupport
import com.telvifen.cubism.doc.animation.movie.effect.attr.CMvAttrF
import com.telvifen.cubism.doc.model.id.CMotionSyncSettingId
import com.telvifen.cubism.doc.model.motionSync.CMotionSyncSettingSource
import com.telvifen.cubism.doc.model.motionSync.MotionSyncMappingSetting
import com.telvifen.cubism.doc.model.motionSync.MotionSyncPresetManager
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import javax.swing.JRadioButton

/**
 * Animation > Scene > Bake motion sync: the bake settings are chosen in their panel, then the sound
 * is analysed with the model's motion-sync setting (by the stand-in engine, which follows its
 * loudness), and the mouth of the model track takes keys that open it while the sound is loud and
 * close it when it falls silent; Edit > Undo takes the bake back.
 */
class MotionSyncBakeTest {

    @TempDir
    lateinit var dir: File

    @Test
    fun theMouthIsKeyedOpenWhileTheSoundIsLoudAndClosedWhenItIsSilent() {
        // The model has ParamMouthOpenY in its lip sync group, which the bake keys.
        val (_, track) = AnimationTestSupport.sceneWithModel(dir)
        // one second, loud for its first half
        val sound = AnimationTestSupport.dropSound(AnimationTestSupport.soundFile(dir))
        onUi {
            val setting = CMotionSyncSettingSource(CMotionSyncSettingId("Voice"), "Voice")
            // The mapping is deep-copied, so the model's setting does not share it with the
            // preset.
            setting.mapping = MotionSyncPresetManager.defaultPresets().first().mapping.deepCopy(CopyParam.backupParam) as MotionSyncMappingSetting
            track.model.motionSyncSettingSourceSet.addOrUpdateItem(setting)
        }

        // the bake settings panel opens from the item; linear keys are chosen there for the bake
        val kept = MotionSyncBakeSetting()
        val panel = EditorFixture.clickItemForDialog("CMD_BAKE_MOTION_SYNC")
        onUi {
            // The second radio button is the linear-key choice.
            EditorFixture.components(panel.rootPane).filterIsInstance<JRadioButton>()[1].doClick()
            button(panel.rootPane, "OK").doClick()
        }
        EditorFixture.awaitClosed(panel)
        val mouth = onUi { track.keyParamEffect!!.attrList.single { it.id.idString.endsWith("ParamMouthOpenY") } as CMvAttrF }
        val fps = track.sceneSource.movieInfo.fps
        // Frames from 0.1 s to 0.3 s, inside the loud half; at 30 fps these are frames 3 to 9.
        fun loud() = onUi { ((fps * 0.1).toInt()..(fps * 0.3).toInt()).map { mouth.getDoubleValue(it) } }
        // Frame at 0.9 s, inside the silent half.
        val silent = onUi { mouth.getDoubleValue((fps * 0.9).toInt()) }
        assertTrue(loud().all { it > 0.3 } && silent < 0.05, "${loud()}, $silent")
        // Edit > Undo takes the bake back as one step: its keys go, the sound track dropped before stays
        EditorFixture.click("CMD_UNDO")
        assertTrue(loud().all { it < 0.05 }, "${loud()}")
        assertTrue(onUi { sound in track.sceneSource.allTracks })
        // the choice the bake had is kept for the next one
        val linear = !MotionSyncBakeSetting().isMakingCurve
        // The chosen setting is read first and the old one saved back before the assert, so a
        // failure does not leave the choice changed.
        kept.saveToConfig()
        assertTrue(linear)
    }
}
