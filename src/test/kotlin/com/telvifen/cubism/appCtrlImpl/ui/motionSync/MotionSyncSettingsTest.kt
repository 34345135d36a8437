package com.telvifen.cubism.appCtrlImpl.ui.motionSync

import com.telvifen.cubism.CETargetVersion
import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.EditorFixture.pushButtons
import com.telvifen.cubism.doc.model.CModel
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import javax.swing.SwingUtilities

/**
 * The motion-sync settings of a model need a model for Cubism 5: the command asks to raise the
 * model's target first; declined, nothing opens; agreed, the target is raised and the settings open.
 */
class MotionSyncSettingsTest {

    @Test
    fun theModelIsRaisedToCubism5BeforeItsSettingsOpen() {
        val doc = EditorFixture.newModel()
        assertFalse(CModel.isCubism5Version(doc.modelSource.targetVersion))

        val declined = EditorFixture.clickItemForDialog("CMD_MOTION_SYNC")
        SwingUtilities.invokeLater { pushButtons(declined).last().doClick() }
        Thread.sleep(500)
        assertTrue(EditorFixture.openDialogs().isEmpty())
        assertEquals(CETargetVersion.Version.UNSELECTED, doc.modelSource.targetVersion)

        val ask = EditorFixture.clickItemForDialog("CMD_MOTION_SYNC")
        SwingUtilities.invokeLater { pushButtons(ask).first().doClick() }
        val settings = EditorFixture.awaitDialog { it !== ask }
        assertTrue(CModel.isCubism5Version(doc.modelSource.targetVersion))
        onUi { settings.dispose() }
    }
}
