/*
 * Checks copying parameter values from one model and pasting them into another.
 * modelWithParameters opens a new model each time with the given ids, so the paste goes to the
 * second model. Values are matched by id: ids missing in the target are dropped and target ids
 * without a copied value keep their default.
 */
package com.telvifen.cubism.appCtrlImpl.ui.copyParamSet

import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.click
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.cubism.doc.model.id.CParameterId
import com.telvifen.cubism.doc.model.param.CParameterSource
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** Edit > Copy / Paste Parameter Values: the values of one model put on another by parameter id. */
class ParamValueClipboardTest {

    /** A new model with the parameters [ids] (range -30..30), as the parameter palette adds them. */
    private fun modelWithParameters(vararg ids: String): CModelSource {
        val source = EditorFixture.newModel().modelSource
        onUi {
            for (id in ids) {
                // Each id is also the parameter's name, with range -30..30 and default 0; the id
                // is built directly rather than through the handler.
                source.handler.addParameter(source.rootParameterGroup, CParameterSource(CParameterId(id), id, -30f, 30f, 0f))
            }
            // Refreshes the parameter instance after all parameters are added, so
            // currentInstance's parameter set can be read and set by id.
            source.updateParamInstance()
        }
        return source
    }

    /**
     * Maps each id string of the current instance to its value.
     */
    private fun CModelSource.values() = currentInstance!!.parameterSet.parameters.associate { it.id.idString to it.value }

    @Test
    fun theCopiedValuesArePastedOnTheParametersOfTheSameIdInAnotherModel() {
        val first = modelWithParameters("ParamAngleX", "ParamAngleY")
        onUi {
            first.currentInstance!!.parameterSet["ParamAngleX"]!!.value = 12f
            first.currentInstance!!.parameterSet["ParamAngleY"]!!.value = -7f
        }
        click("CMD_COPY_PARAM_SET")

        val second = modelWithParameters("ParamAngleX", "ParamBodyX")
        // The paste goes to the second model, the one opened last.
        click("CMD_PASTE_PARAM_SET")
        // ParamAngleY has no match here and is dropped, and ParamBodyX keeps its default of 0.
        assertEquals(mapOf("ParamAngleX" to 12f, "ParamBodyX" to 0f), second.values())
        // The source model's values are left unchanged by the paste.
        assertEquals(mapOf("ParamAngleX" to 12f, "ParamAngleY" to -7f), first.values())
    }
}
