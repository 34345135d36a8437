/*
 * Sets the model's target version through the tool bar's version combo and checks that the
 * document follows. Choosing 4.0 on a new model opens no dialog. After the root part is given an
 * inverted clipping mask with one clip guid, choosing 3.0 raises a notice, which is closed with
 * its first button before the new version is checked.
 */
package com.telvifen.cubism.view

import com.telvifen.cubism.CETargetVersion
import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.appCtrl
import com.telvifen.cubism.EditorFixture.find
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.type.CDrawableGuid
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import javax.swing.JButton
import javax.swing.SwingUtilities

/** The target version box of the tool bar: the model takes the version chosen, and is told what the version cannot export. */
class TargetVersionTest {

    @Test
    fun theChosenVersionIsTheModelsAndItsUnsupportedFeaturesAreShown() {
        val doc = EditorFixture.newModel()
        val combo = onUi { appCtrl.mainFrameCtrl.viewCtrl.targetVersionSelector().jComboBox }
        onUi { combo.selectedItem = CETargetVersion.Version.CUBISM_4_0 }
        // This empty UI task lets the work queued by the selection finish before the model is
        // read.
        EditorFixture.onUi { }
        assertEquals(CETargetVersion.Version.CUBISM_4_0, doc.modelSource.targetVersion)
        assertTrue(EditorFixture.openDialogs().isEmpty())

        // an inverted clipping mask is not exported for 3.0
        onUi {
            doc.modelSource.rootPart.invertClippingMask = true
            doc.modelSource.rootPart.clipGuidList.add(CDrawableGuid())
        }
        // The selection is queued without waiting, because the notice it raises would hold up a
        // call that waits for it; the test thread then finds the notice and closes it.
        SwingUtilities.invokeLater { combo.selectedItem = CETargetVersion.Version.CUBISM_3_0 }
        val notice = EditorFixture.awaitDialog()
        onUi { find<JButton>(notice).first().doClick() }
        // Once the notice is closed, the version is still set to 3.0.
        assertEquals(CETargetVersion.Version.CUBISM_3_0, doc.modelSource.targetVersion)
        assertEquals(CETargetVersion.Version.CUBISM_3_0, onUi { combo.selectedItem })
    }
}
