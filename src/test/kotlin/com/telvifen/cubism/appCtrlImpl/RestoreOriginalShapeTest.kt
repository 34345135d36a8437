package com.telvifen.cubism.appCtrlImpl

import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.command
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.doc.model.deformer.RotationDeformerFactory
import com.telvifen.cubism.doc.model.deformer.warp.CWarpDeformerForm
import com.telvifen.cubism.doc.modeling.CModelingEditMode_Main
import com.telvifen.graphics3d.type.GRectF
import com.telvifen.type.CDeformerGuid
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** Modeling > Restore Original Shape: the selected deformer gets the shape recorded for it back. */
class RestoreOriginalShapeTest {

    @Test
    fun theRecordedShapeComesBackAsOneStep() {
        val doc = EditorFixture.newModel()
        val source = doc.modelSource
        val editMode = doc.currentEditMode as CModelingEditMode_Main
        val form = onUi {
            val warp = RotationDeformerFactory.createWarpDeformer(
                source.currentInstance!!, "Warp", null, 0, CDeformerGuid.rootGuid(), 1, 1, 1, 1, GRectF(100f, 100f, 200f, 200f)
            ).first
            source.updateModelInstances()
            editMode.selector.clearSelection()
            editMode.selector.addSelected(warp)
            warp.keyforms.single() as CWarpDeformerForm
        }
        val recorded = form.positions.toList()
        command("CMD_UPDATE_DEFORMER_SHAPE")
        onUi {
            form.positions[0] = 50f
            source.updateModelInstances()
        }
        val moved = form.positions.toList()

        command("CMD_RESTORE_ORIGINAL_SHAPE")
        assertEquals(recorded, form.positions.toList())
        command("CMD_UNDO")
        assertEquals(moved, form.positions.toList())
    }
}
