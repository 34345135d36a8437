package com.telvifen.cubism.doc.model.deformer.autoface

import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.find
import com.telvifen.cubism.EditorFixture.pushButtons
import com.telvifen.cubism.newModelWithMesh
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.addAngleParameters
import com.telvifen.cubism.doc.model.deformer.warp.CWarpDeformerSource
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import javax.swing.JComboBox
import javax.swing.SwingUtilities
import kotlin.math.roundToInt

/**
 * Modeling > automatic face deformer on the selected face mesh: a warp deformer over it, holding the
 * mesh where it was, then the dialog that takes it as the face and the head's X and Y angle
 * parameters keys it on both and opens the face sliders.
 */
class AutoFaceDeformerTest {

    @Test
    fun theFaceWarpIsKeyedOnBothAnglesAndTheSlidersOpen() {
        val (doc, mesh) = newModelWithMesh()
        val source = doc.modelSource
        val (angleX, angleY) = addAngleParameters(doc, "ParamAngleX", "ParamAngleY")
        fun onCanvas() = onUi {
            val model = doc.editMode_modeling.currentModel!!
            model.getObject(mesh.guid)!!.allPointRefEx.map { it.getPosOnCanvas().let { p -> listOf(p.x.roundToInt(), p.y.roundToInt()) } }
        }
        val before = onCanvas()

        // The warp already exists when the setup dialog shows.
        val setup = EditorFixture.clickItemForDialog("CMD_AUTO_FACE_DEFORMER")
        val warp = onUi { source.allDeformers.single() } as CWarpDeformerSource
        assertEquals(warp.guid, mesh.targetDeformerGuid)
        // the mesh stays where it was on the canvas, its points now in the warp's space
        assertEquals(before, onCanvas())

        // the face part's deformer, then the X and Y parameters and the side
        val combos = onUi { find<JComboBox<*>>(setup) }
        onUi {
            combos[0].selectedIndex = 1
            combos[combos.size - 3].selectedIndex = 0
            combos[combos.size - 2].selectedIndex = 1
            combos[combos.size - 1].selectedIndex = 0
        }
        // invokeLater rather than onUi, because the click opens a modal dialog, and waiting on the
        // UI thread would not return until that dialog closed.
        SwingUtilities.invokeLater { pushButtons(setup).first().doClick() }
        // the sliders are told to be ready, then open
        val ready = EditorFixture.awaitDialog { it.title == "Message" }
        onUi { pushButtons(ready).first().doClick() }
        // The sliders dialog is the one that is neither the setup nor the message.
        val sliders = EditorFixture.awaitDialog { it !== setup && it !== ready }
        assertEquals(listOf(angleX.guid to listOf(-30f, 0f, 30f), angleY.guid to listOf(-30f, 0f, 30f)),
            warp.keyformGridSource.keyformBindings.map { it.parameterGuid to it.keys.toList() })
        // 3 keys on X times 3 keys on Y gives 9 keyforms.
        assertEquals(9, warp.keyforms.size)
        // Neither dialog is closed by the steps above, so both are disposed here.
        onUi { sliders.dispose(); setup.dispose() }
    }
}
