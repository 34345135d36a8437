/*
 * Runs the model and embedded model export commands directly, after checking the menus cannot
 * reach them. It then loads each written file and compares its parameter ids. export() turns
 * AppSetting.file.menuOpenDirectory off for the run. It puts the old value back in finally, even
 * when the command throws.
 */
package com.telvifen.cubism.appCtrlImpl

import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.answer
import com.telvifen.cubism.EditorFixture.choose
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.addAngleParameters
import com.telvifen.cubism.doc.animation.AnimationTestSupport
import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.cubism.setting.AppSetting
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

/** File > Export model setting files > Model / Embedded model: the model written for the runtime, read back. */
class ModelExportTest {

    @TempDir
    lateinit var dir: File

    private fun export(cmd: String, file: File) {
        val reveal = AppSetting.file.menuOpenDirectory
        AppSetting.file.menuOpenDirectory = false
        try {
            // commandLater leaves the file dialog open so that answer can fill in the target file.
            // The empty onUi block then runs before the caller reads the file.
            EditorFixture.commandLater(cmd)
            answer { choose(it, file) }
            onUi { }
        } finally {
            AppSetting.file.menuOpenDirectory = reveal
        }
    }

    @Test
    fun theModelAndTheModelOfTheSelectedTrackAreWrittenAndReadBack() {
        val doc = EditorFixture.newModel()
        addAngleParameters(doc, "ParamAngleX", "ParamAngleY")
        // without a licence the export menu is off
        assertFalse(EditorFixture.reachable("CMD_EXPORT_MODEL"))
        assertFalse(EditorFixture.reachable("CMD_EXPORT_EMBEDDED_MODEL"))

        // what the items run past the gate
        val file = File(dir, "chara.moc3")
        export("CMD_EXPORT_MODEL", file)
        assertEquals(listOf("ParamAngleX", "ParamAngleY"), CModelSource.load(file).allParameters.map { it.id.idString })

        val (scene, track) = AnimationTestSupport.sceneWithModel(dir)
        // The embedded export is expected to write the model of the track updated here, whose
        // parameters differ from those of the first model.
        onUi { scene.sceneSource.timelineInfo.updateTrack(track) }
        val embedded = File(dir, "embedded.moc3")
        export("CMD_EXPORT_EMBEDDED_MODEL", embedded)
        assertEquals(listOf("ParamAngleX", "ParamMouthOpenY"), CModelSource.load(embedded).allParameters.map { it.id.idString })
        AnimationTestSupport.closeAnimations()
    }
}
