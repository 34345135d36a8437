/*
 * Each test gets a new model with a selected 2 x 2 warp from selectedWarp, plus that warp's single
 * keyform and a copy of its grid taken before any command. The first test records the original
 * shape, moves one grid value, restores the shape and undoes the restore. The second expands the
 * grid through the command's dialog.
 */
package com.telvifen.cubism.doc.model.deformer

import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.find
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.EditorFixture.pushButtons
import com.telvifen.cubism.doc.model.deformer.warp.CWarpDeformerForm
import com.telvifen.cubism.doc.model.extension.deformerOriginalShape.DeformerOriginalShapeHandler
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import javax.swing.JTextField

/** The deformer tools of the Modeling menu on the selected warp deformer: its original shape, and expanding it. */
class DeformerMaintenanceTest {

    private val doc = EditorFixture.newModel()
    private val warp = selectedWarp(doc)
    private val form = warp.keyforms.single() as CWarpDeformerForm
    /**
     * toList copies the values, so later writes to form.positions leave this baseline as it is.
     */
    private val grid = form.positions.toList()

    @Test
    fun theRecordedOriginalShapeComesBackAfterTheGridWasMoved() {
        EditorFixture.click("CMD_UPDATE_DEFORMER_SHAPE")
        assertEquals(grid, DeformerOriginalShapeHandler.originalShapeOf(warp)!!.positions.toList())

        // Written straight into the array rather than through a command; the undo below then
        // returns to this value, 50.
        onUi { form.positions[0] = 50f; doc.modelSource.updateModelInstances() }
        EditorFixture.click("CMD_RESTORE_ORIGINAL_SHAPE")
        assertEquals(grid, form.positions.toList())

        EditorFixture.command("CMD_UNDO")
        assertEquals(50f, form.positions[0])
    }

    @Test
    fun expandingScalesTheGridAboutItsCentreByThePercentageAsked() {
        val dialog = EditorFixture.clickItemForDialog("CMD_EXPAND_WARP_DEFORMER")
        onUi {
            // The dialog's only text field takes a percentage: 150 scales by 1.5.
            find<JTextField>(dialog).single().text = "150"
            pushButtons(dialog).first().doClick()
        }
        onUi { }
        // Scaled by 1.5 about 200, the centre of the 0 to 400 grid: 0 becomes -100, 400 becomes
        // 500, and 200 stays where it is.
        assertEquals(grid.map { (it - 200f) * 1.5f + 200f }, form.positions.toList())
    }
}
