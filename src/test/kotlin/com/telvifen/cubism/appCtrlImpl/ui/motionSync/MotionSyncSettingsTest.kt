package com.telvifen.cubism.appCtrlImpl.ui.motionSync

import com.telvifen.cubism.CETargetVersion
import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.EditorFixture.pushButtons
import com.telvifen.cubism.doc.model.CModel
import com.telvifen.cubism.doc.model.motionSync.MotionSyncPresetManager
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import javax.swing.JComboBox
import javax.swing.SwingUtilities

/**
 * The motion-sync settings of a model need a model for Cubism 5: the command asks to raise the
 * model's target first; declined, nothing opens; agreed, the target is raised and the settings open,
 * where the add button makes a setting of the model from a preset.
 */
class MotionSyncSettingsTest {

    @Test
    fun theModelIsRaisedToCubism5BeforeItsSettingsOpenAndASettingIsAddedFromAPreset() {
        val doc = EditorFixture.newModel()
        // A new model starts with no target chosen (UNSELECTED, as checked below).
        assertFalse(CModel.isCubism5Version(doc.modelSource.targetVersion))

        val declined = EditorFixture.clickItemForDialog("CMD_MOTION_SYNC")
        // The question is modal and blocks the UI thread, so the press is queued. The last button
        // declines.
        SwingUtilities.invokeLater { pushButtons(declined).last().doClick() }
        // Nothing should open, so there is no event to await; a fixed wait is used instead.
        Thread.sleep(500)
        assertTrue(EditorFixture.openDialogs().isEmpty())
        assertEquals(CETargetVersion.Version.UNSELECTED, doc.modelSource.targetVersion)

        val ask = EditorFixture.clickItemForDialog("CMD_MOTION_SYNC")
        // The first button agrees to raise the target.
        SwingUtilities.invokeLater { pushButtons(ask).first().doClick() }
        // The settings dialog is the one that opens other than the question.
        val settings = EditorFixture.awaitDialog { it !== ask }
        assertTrue(CModel.isCubism5Version(doc.modelSource.targetVersion))
        assertTrue(doc.modelSource.motionSyncSettingSourceSet.sources.isEmpty())

        // The add button, found by its label.
        val choice = EditorFixture.clickForDialog(EditorFixture.button(settings, "追加"))
        EditorFixture.pressOk(choice)
        EditorFixture.awaitClosed(choice)
        val added = doc.modelSource.motionSyncSettingSourceSet.sources.single()
        val preset = MotionSyncPresetManager.defaultPresets().first()
        // The added setting records the preset's id and copies its parameter ids in the same
        // order.
        assertEquals(preset.id.idString, added.presetId)
        assertEquals(preset.mapping.cubismParameters.map { it.parameterId }, added.mapping.cubismParameters.map { it.parameterId })
        // the settings list shows it
        val list = EditorFixture.find<JComboBox<*>>(settings).first()
        // The combo lists only the new setting, shown by its id.
        assertEquals(listOf(added.id.idString), onUi { (0 until list.itemCount).map { (list.getItemAt(it) as MotionSyncUIHelper.MotionSyncComboItem).id } })
        // The settings dialog is left open by the steps above, so it is closed here.
        onUi { settings.dispose() }
    }
}
