/*
 * Checks parameter creation at the model source level without any dialog. A parameter is added
 * through the handler, and its presence in the source, the root group and a model instance is
 * asserted across undo and redo. Id creation is also checked for a name in use and a free one.
 */
package com.telvifen.cubism.doc.model.param

import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.cubism.doc.model.id.CParameterId
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** A new parameter from the parameter palette, as ParameterEditor.insertParameter adds it. */
class ParameterCreateTest {

    /**
     * A new 100 x 100 source from the default template; JUnit builds a fresh test instance, and so
     * a fresh source, for each test.
     */
    private val source = CModelSource.createNew(CModelSource.defaultTemplate(), 100, 100)

    @Test
    fun aNewParameterReachesTheModelAtItsDefaultAndUndoTakesItAway() {
        val model = source.createModelInstance()
        val angle = CParameterSource(source.handler.createId(CParameterId("ParamAngleX")), "Angle X", -30f, 30f, 10f)

        // The returned object undoes and redoes this single addition.
        val undo = source.handler.addParameter(source.rootParameterGroup, angle, 0)
        // Refreshes the parameter instances so the model created above receives the new parameter.
        source.updateParamInstanceKeepValue()
        assertEquals(listOf(angle), source.allParameters)
        assertTrue(source.rootParameterGroup.children.contains(angle))
        assertEquals(10f, model.parameterSet["ParamAngleX"]!!.value)

        undo.undo()
        // Refreshed again so that the removed parameter also leaves the instance.
        source.updateParamInstance()
        assertTrue(source.allParameters.isEmpty())
        assertNull(model.parameterSet["ParamAngleX"])

        undo.redo()
        source.updateParamInstance()
        // After redo, the parameter is looked up by guid rather than by id.
        assertNotNull(model.parameterSet[angle.guid])
    }

    @Test
    fun anIdInUseGetsANumberAndAFreeIdIsKept() {
        val angle = CParameterSource(source.handler.createId(CParameterId("ParamAngleX")), "Angle X", -30f, 30f, 0f)
        source.handler.addParameter(source.rootParameterGroup, angle)
        assertEquals("ParamAngleX", angle.id.idString)

        // An id in use gets the number 2 appended, while an unused id comes back unchanged.
        assertEquals("ParamAngleX2", source.handler.createId(CParameterId("ParamAngleX")).idString)
        assertEquals("ParamAngleY", source.handler.createId(CParameterId("ParamAngleY")).idString)
    }
}
