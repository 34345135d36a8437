/*
 * Checks three debug commands on a model that has one added parameter, ParamBreath. The dump must
 * print that id to standard output, the verify command must simply run, and the test copy command
 * must open a new current document. That document must hold its own copies of the model source and
 * the parameter, with the same root part name and canvas width.
 */
package com.telvifen.cubism.appCtrlImpl.commands

import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.appCtrl
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.doc.model.id.CParameterId
import com.telvifen.cubism.doc.model.param.CParameterSource
import com.telvifen.cubism.doc.modeling.CModelingDocument
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream
import java.io.PrintStream

/** Debug: dump the model to the console, verify it, and copy it into a new document (test 1). */
class DumpVerifyTestModelTest {

    @Test
    fun theModelIsDumpedVerifiedAndCopiedIntoANewDocument() {
        val doc = EditorFixture.newModel()
        onUi {
            val source = doc.modelSource
            // The parameter gives the dump and the copy an id that the checks can look for.
            source.handler.addParameter(source.rootParameterGroup,
                    CParameterSource(source.handler.createId(CParameterId("ParamBreath")), "Breath", 0f, 1f, 0f))
        }
        val console = System.out
        val printed = ByteArrayOutputStream()
        // Standard output is redirected with autoflush into a buffer; the finally block restores
        // the console even if the click throws.
        System.setOut(PrintStream(printed, true))
        try {
            EditorFixture.click("CMD_DEBUG_DUMP_MODEL")
        } finally {
            System.setOut(console)
        }
        assertTrue(printed.toString().contains("ParamBreath"), printed.toString())

        // Nothing is asserted here; the command only has to run.
        EditorFixture.click("CMD_DEBUG_VERIFY_MODEL")

        EditorFixture.click("CMD_TEST_TARO_1")
        // The copy command makes the new document current, and the cast requires it to be a
        // modeling document.
        val copy = onUi { appCtrl.currentDoc } as CModelingDocument
        assertNotSame(doc, copy)
        assertNotSame(doc.modelSource, copy.modelSource)
        assertEquals(listOf("ParamBreath"), copy.modelSource.allParameters.map { it.id.idString })
        // The parameter in the copy is a separate object from the original, though it has the same
        // id.
        assertNotSame(doc.modelSource.allParameters.single(), copy.modelSource.allParameters.single())
        assertEquals(doc.modelSource.rootPart.localName, copy.modelSource.rootPart.localName)
        assertEquals(doc.modelSource.canvas.pixelWidth, copy.modelSource.canvas.pixelWidth)
    }
}
