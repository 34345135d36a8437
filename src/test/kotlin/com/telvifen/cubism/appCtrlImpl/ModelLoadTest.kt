/*
 * Builds older-format model files with XmlSerializer and runs ModelLoadAction on them
 * synchronously through SwingTaskRunner, then checks the target Model. A valid file replaces the
 * target's parameter definitions and canvas. A file holding another kind of object throws
 * IllegalArgumentException and leaves the target as the first load left it.
 */
package com.telvifen.cubism.appCtrlImpl

import com.telvifen.cubism.EditorFixture.appCtrl
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.setting.AppSetting
import com.telvifen.util.SwingTaskRunner
import jp.lanlanex.design.layer.ImageCanvas
import jp.lanlanex.framework.ID
import jp.lanlanex.model3Dp.Model
import jp.lanlanex.xml.serialize.XmlSerializer
import jp.telvifen.cubism.ui.settings.ModelIoSettingsUi
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

/** The model-IO load action: a model file of the older format read into a model, as a progress task. */
class ModelLoadTest {

    @TempDir
    lateinit var dir: File

    @Test
    fun aModelFileReplacesTheModelsContentAndAnotherFileIsRefused() {
        // appCtrl is evaluated only for the side effect of reading it; its value is not used here.
        appCtrl
        val file = File(dir, "old.xml")
        XmlSerializer.save(file, Model().apply {
            canvas = ImageCanvas(320, 240)
            paramDefs.add(Model.ParamDef(ID.Param("PARAM_ANGLE_X"), -30.0, 30.0, 0.0))
        })
        // The target starts with PARAM_OLD, so the assertion can tell a replacement from an
        // append.
        val model = Model().apply { paramDefs.add(Model.ParamDef(ID.Param("PARAM_OLD"), 0.0, 1.0, 0.0)) }
        val reveal = AppSetting.file.menuOpenDirectory
        AppSetting.file.menuOpenDirectory = false
        try {
            onUi { SwingTaskRunner.runSynchronously(ModelLoadAction(file, model, ModelIoSettingsUi(), appCtrl)) }
        } finally {
            AppSetting.file.menuOpenDirectory = reveal
        }
        assertEquals(listOf("PARAM_ANGLE_X"), model.paramDefs.map { it.id.toString() })
        assertEquals(320, model.canvas!!.pixelWidth)

        // a file of something else leaves the model as it was
        val other = File(dir, "other.xml").also { XmlSerializer.save(it, ImageCanvas(1, 1)) }
        // The serialized ImageCanvas is not a Model, and the exception reaches the test through
        // runSynchronously and onUi.
        assertThrows(IllegalArgumentException::class.java) {
            onUi { SwingTaskRunner.runSynchronously(ModelLoadAction(other, model, ModelIoSettingsUi(), appCtrl)) }
        }
        assertEquals(listOf("PARAM_ANGLE_X"), model.paramDefs.map { it.id.toString() })
    }
}
