package com.telvifen.cubism.appCtrlImpl.ui.motionSync

import com.telvifen.core.CopyParam
import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.answer
import com.telvifen.cubism.EditorFixture.button
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.appCtrlImpl.ui.motionSync.data.MotionSyncBakeSetting
import com.telvifen.cubism.doc.animation.AnimationTestSupport
import com.telvifen.cubism.doc.model.id.CMotionSyncSettingId
import com.telvifen.cubism.doc.model.motionSync.CMotionSyncSettingSource
import com.telvifen.cubism.doc.model.motionSync.MotionSyncMappingSetting
import com.telvifen.cubism.doc.model.motionSync.MotionSyncPresetManager
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import javax.swing.JOptionPane
import javax.swing.JRadioButton

/**
 * Animation > Scene > Bake motion sync: the bake settings are chosen in their panel, then the sound
 * is analysed by the motion sync engine, which cannot be had here; the user is told and the track
 * keeps its keys.
 */
class MotionSyncBakeTest {

    @TempDir
    lateinit var dir: File

    @Test
    fun withoutTheEngineTheBakeIsReportedAndNothingChanges() {
        val (_, track) = AnimationTestSupport.sceneWithModel(dir)
        AnimationTestSupport.dropSound(AnimationTestSupport.soundFile(dir))
        onUi {
            val setting = CMotionSyncSettingSource(CMotionSyncSettingId("Voice"), "Voice")
            setting.mapping = MotionSyncPresetManager.defaultPresets().first().mapping.deepCopy(CopyParam.backupParam) as MotionSyncMappingSetting
            track.model.motionSyncSettingSourceSet.addOrUpdateItem(setting)
        }

        // the bake settings panel opens from the item; linear keys are chosen there for the bake
        val kept = MotionSyncBakeSetting()
        val panel = EditorFixture.clickItemForDialog("CMD_BAKE_MOTION_SYNC")
        onUi {
            EditorFixture.components(panel.rootPane).filterIsInstance<JRadioButton>()[1].doClick()
            button(panel.rootPane, "OK").doClick()
        }
        var error = false
        answer { error = EditorFixture.components(it.rootPane).any { c -> c is JOptionPane && c.messageType == JOptionPane.ERROR_MESSAGE }; it.dispose() }
        assertTrue(error, "the failed analysis is shown")
        assertTrue(track.keyParamEffect!!.attrList.all { it.keyFrames.isEmpty() })
        // the choice the bake had is kept for the next one
        val linear = !MotionSyncBakeSetting().isMakingCurve
        kept.saveToConfig()
        assertTrue(linear)
    }
}
