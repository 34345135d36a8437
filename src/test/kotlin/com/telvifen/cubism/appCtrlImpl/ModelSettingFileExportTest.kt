/*
 * Builds physics and motion sync settings in a fresh model and checks that their export commands
 * are unreachable from the menus. It then runs each command with a chosen file and reads the
 * written JSON back. The physics case parses the file as a tree of maps and lists and checks
 * fields by key. The motion sync case loads the file through OWData_MotionSync, which is given a
 * project with a base directory, then a file path, then setup, in that order.
 */
package com.telvifen.cubism.appCtrlImpl

import com.telvifen.core.CopyParam
import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.addAngleParameters
import com.telvifen.cubism.doc.gameData.physics.CPhysicsController.CPhysicsSourceType
import com.telvifen.cubism.doc.gameData.physics.CPhysicsInput
import com.telvifen.cubism.doc.gameData.physics.CPhysicsOutput
import com.telvifen.cubism.doc.gameData.physics.CPhysicsSettingsSource
import com.telvifen.cubism.doc.gameData.physics.CPhysicsVertex
import com.telvifen.cubism.doc.model.id.CMotionSyncSettingId
import com.telvifen.cubism.doc.model.id.CPhysicsSettingId
import com.telvifen.cubism.doc.model.motionSync.CMotionSyncSettingSource
import com.telvifen.cubism.doc.model.motionSync.MotionSyncMappingSetting
import com.telvifen.cubism.doc.model.motionSync.MotionSyncPresetManager
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.data.OWData_Project
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.data.motionSync.OWData_MotionSync
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.infrastructure.repository.LocalProjectRepository
import com.telvifen.graphics3d.type.GVector2
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

/** File > Export model setting files > Physics / Motion sync settings: the runtime's setting files, read back (behind the licence). */
class ModelSettingFileExportTest {

    @TempDir
    lateinit var dir: File

    @Test
    fun thePhysicsSettingsAreWrittenAsPhysics3Json() {
        val doc = EditorFixture.newModel()
        val (angle, hair) = addAngleParameters(doc, "ParamAngleX", "ParamHair")
        onUi {
            val set = doc.modelSource.physicsSettingsSourceSet
            set.add(CPhysicsSettingsSource(CPhysicsSettingId("PhysicsSetting1")).apply {
                // The file is expected to write SRC_TO_X as Type "X" and SRC_TO_G_ANGLE as
                // "Angle". The source and destination guids appear as the parameters' ids.
                inputs.add(CPhysicsInput().apply { source = angle.guid; type = CPhysicsSourceType.SRC_TO_X; weight = 60f })
                vertices.add(CPhysicsVertex())
                // Two vertices are added, the second at (0, 10) with radius 10, and the file must
                // list both.
                vertices.add(CPhysicsVertex().apply { position = GVector2(0f, 10f); radius = 10f })
                outputs.add(CPhysicsOutput().apply { destination = hair.guid; type = CPhysicsSourceType.SRC_TO_G_ANGLE; weight = 100f })
            })
            // The FPS of 30 is read back from Meta.Fps. The value is cast to Number so the check
            // does not depend on which numeric class the JSON reader returns.
            set.settingFPS = 30
        }
        assertFalse(EditorFixture.reachable("CMD_EXPORT_PHYSICS_SETTING"))

        val file = File(dir, "hair.physics3.json")
        EditorFixture.commandChoosing("CMD_EXPORT_PHYSICS_SETTING", file)
        val json = LocalProjectRepository.readJson(file)
        assertEquals(30, ((json["Meta"] as Map<*, *>)["Fps"] as Number).toInt())
        val setting = (json["PhysicsSettings"] as List<*>).single() as Map<*, *>
        val input = (setting["Input"] as List<*>).single() as Map<*, *>
        assertEquals(listOf("ParamAngleX", "X"), listOf((input["Source"] as Map<*, *>)["Id"], input["Type"]))
        val output = (setting["Output"] as List<*>).single() as Map<*, *>
        assertEquals(listOf("ParamHair", "Angle"), listOf((output["Destination"] as Map<*, *>)["Id"], output["Type"]))
        assertEquals(2, (setting["Vertices"] as List<*>).size)
    }

    @Test
    fun theMotionSyncSettingsAreWrittenAsMotionSync3Json() {
        val doc = EditorFixture.newModel()
        onUi {
            val setting = CMotionSyncSettingSource(CMotionSyncSettingId("Voice"), "Voice")
            // The mapping comes from the first default preset. The smoothing amount of 7 is what
            // the read-back expects alongside the id "Voice".
            setting.mapping = MotionSyncPresetManager.defaultPresets().first().mapping.deepCopy(CopyParam.backupParam) as MotionSyncMappingSetting
            setting.postProcSetting.smoothAmount = 7
            doc.modelSource.motionSyncSettingSourceSet.addOrUpdateItem(setting)
        }
        assertFalse(EditorFixture.reachable("CMD_EXPORT_MOTION_SYNC_SETTING"))

        val file = File(dir, "voice.motionsync3.json")
        EditorFixture.commandChoosing("CMD_EXPORT_MOTION_SYNC_SETTING", file)
        val read = OWData_MotionSync().apply {
            // baseDir is the temp directory and the path is only the file name, so the reader
            // looks for the exported file inside dir.
            init(OWData_Project().apply { baseDir = dir.path })
            setFilePath(file.name)
            setup()
        }
        // single() also requires the file to hold exactly one setting.
        val setting = read.motionSyncSettingSet!!.sources.single()
        assertEquals("Voice" to 7, setting.id.idString to setting.postProcSetting.smoothAmount)
    }
}
