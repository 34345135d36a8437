package com.telvifen.cubism.appCtrlImpl

import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.doc.modeling.CModelingEditMode_Main
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** File > New: a blank model from the template, opened in the modeling mode. */
class NewModelTest {

    @Test
    fun aNewModelHasOneRootPartAndOneRootGroupOnTheDefaultCanvas() {
        val doc = EditorFixture.newModel()
        val source = doc.modelSource

        assertEquals(listOf(source.rootPart), source.allParts)
        assertEquals(listOf(source.rootParameterGroup), source.parameterGroupSet.groups)
        assertTrue(source.allDrawables.isEmpty() && source.allDeformers.isEmpty())
        // The default canvas is 1000 x 2000 pixels.
        assertEquals(listOf(1000, 2000), listOf(source.canvas.pixelWidth, source.canvas.pixelHeight))
        assertTrue(doc.currentEditMode is CModelingEditMode_Main)

        // each new model is a model of its own, and the current document
        val next = EditorFixture.newModel()
        // A second new model gets its own guid and becomes the current document; the first is not
        // reused.
        assertNotEquals(source.guid, next.modelSource.guid)
        assertSame(next, onUi { EditorFixture.appCtrl.currentDoc })
    }
}
