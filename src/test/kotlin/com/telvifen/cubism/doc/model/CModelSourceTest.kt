/*
 * Round-trips CModelSource through a file without the editor UI. The first test builds a model in
 * memory with one part and one parameter, saves it to the temp directory, loads it back and
 * compares guid, canvas size, target version, the part's id and parent, and the parameter's range
 * and group. The second test checks that load throws IOException for a text file and for a
 * serialized object that is not a model.
 */
package com.telvifen.cubism.doc.model

import com.telvifen.cubism.CETargetVersion
import com.telvifen.cubism.doc.model.id.CParameterId
import com.telvifen.cubism.doc.model.id.CPartId
import com.telvifen.cubism.doc.model.param.CParameterSource
import com.telvifen.cubism.doc.model.parts.CPartSource
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.io.IOException

/** The model behind File > New, Save and Open: the model source and its file. */
class CModelSourceTest {

    @TempDir
    lateinit var dir: File

    @Test
    fun savedModelReadsBackWithItsPartsAndParameters() {
        // A model from the default template on a 640 x 480 canvas, read back below as pixelWidth
        // and pixelHeight.
        val source = CModelSource.createNew(CModelSource.defaultTemplate(), 640, 480)
        source.targetVersion = CETargetVersion.Versions.latest()
        // The part is registered with the model and then attached under the root part; the loaded
        // copy checks that parent link.
        val part = CPartSource.create("Face", source, source.handler.createId(CPartId("PartFace")))
        source.handler.addPartUndo(part)
        source.rootPart.handler.addPartChild(part)
        // The three numbers come back as minValue -30, maxValue 30 and defaultValue 5.
        val angle = CParameterSource(source.handler.createId(CParameterId("ParamAngleX")), "Angle X", -30f, 30f, 5f)
        source.handler.addParameter(source.rootParameterGroup, angle)

        val file = File(dir, "face.cmo3")
        assertTrue(source.saveModel(file))
        val loaded = CModelSource.load(file)

        assertEquals(source.guid, loaded.guid)
        assertEquals(listOf(640, 480), listOf(loaded.canvas.pixelWidth, loaded.canvas.pixelHeight))
        assertEquals(CETargetVersion.Versions.latest(), loaded.targetVersion)
        // single fails unless exactly one loaded part is named Face.
        val face = loaded.allParts.single { it.localName == "Face" }
        assertEquals("PartFace", face.id.idString)
        assertEquals(loaded.rootPart, face.parent)
        // single expects the added parameter to be the only one in the loaded model.
        val param = loaded.allParameters.single()
        assertEquals("ParamAngleX", param.id.idString)
        assertEquals(listOf(-30f, 30f, 5f), listOf(param.minValue, param.maxValue, param.defaultValue))
        assertEquals(loaded.rootParameterGroup, param.parentGroup)
    }

    @Test
    fun openingAFileThatIsNoModelFails() {
        // Text under the model extension must make load throw, not return a model.
        val text = File(dir, "notes.cmo3").apply { writeText("not a model") }
        assertThrows(IOException::class.java) { CModelSource.load(text) }
        // a well-formed file of another object is no model either
        val other = File(dir, "canvas.cmo3")
        // Writes the template's canvas with the same serializer, giving a well-formed file whose
        // root object is not a model source.
        com.telvifen.serialize.UUSerialize.serializeToFile(other, CModelSource.defaultTemplate().canvas)
        assertThrows(IOException::class.java) { CModelSource.load(other) }
    }
}
