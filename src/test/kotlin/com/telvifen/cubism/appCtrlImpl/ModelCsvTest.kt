/*
 * Tests the CSV export and import commands for object ids, parameter ids and the model info. Each
 * command is first checked as unreachable from the menus and then run directly with a file chosen
 * for its dialog. Each case writes the file, checks or edits its text and imports it back. It then
 * reads the model to see what changed.
 */
package com.telvifen.cubism.appCtrlImpl

import com.telvifen.cubism.EditorFixture
import com.telvifen.cubism.EditorFixture.answer
import com.telvifen.cubism.EditorFixture.choose
import com.telvifen.cubism.EditorFixture.onUi
import com.telvifen.cubism.addAngleParameters
import com.telvifen.cubism.doc.model.EffectParameterType
import com.telvifen.cubism.newModelWithMesh
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

/** File > CSV: ids and names of the objects and parameters, and the model's info, written and read back (behind the licence). */
class ModelCsvTest {

    @TempDir
    lateinit var dir: File

    @Test
    fun objectIdsAreRenamedFromTheFileAsOneUndoStep() {
        val (_, mesh) = newModelWithMesh()
        assertFalse(EditorFixture.reachable("CMD_CSV_EXPORT_MODEL_IDS"))
        assertFalse(EditorFixture.reachable("CMD_CSV_IMPORT_MODEL_IDS"))
        val file = File(dir, "ids.csv")
        EditorFixture.commandChoosing("CMD_CSV_EXPORT_MODEL_IDS", file)
        val old = mesh.id.idString
        val lines = file.readLines()
        assertEquals("GUID,ID,Name", lines[0])
        // The assertion message is the whole list of lines, so a failure shows what was written.
        assertTrue("${mesh.guid.uuidString},$old,${mesh.localName}" in lines, "$lines")

        // The name is quoted because it holds a comma, and the import must read it as one field.
        file.writeText("GUID,ID,Name\n${mesh.guid.uuidString},ArtMeshFace,\"Face, front\"\n")
        EditorFixture.commandChoosing("CMD_CSV_IMPORT_MODEL_IDS", file)
        assertEquals("ArtMeshFace" to "Face, front", mesh.id.idString to mesh.localName)
        // One undo brings back the old id, showing the import was recorded as a single step.
        EditorFixture.command("CMD_UNDO")
        assertEquals(old, mesh.id.idString)
    }

    @Test
    fun parameterIdsAreRenamedAndATakenIdIsRefused() {
        val doc = EditorFixture.newModel()
        val (x, y) = addAngleParameters(doc, "ParamAngleX", "ParamAngleY")
        assertFalse(EditorFixture.reachable("CMD_CSV_EXPORT_PARAMETER_IDS"))
        assertFalse(EditorFixture.reachable("CMD_CSV_IMPORT_PARAMETER_IDS"))
        val file = File(dir, "params.csv")
        EditorFixture.commandChoosing("CMD_CSV_EXPORT_PARAMETER_IDS", file)
        // The row held the id and then the name, both ParamAngleX. Replacing that pair renames the
        // id and the name together.
        file.writeText(file.readText().replace("ParamAngleX,ParamAngleX", "ParamHeadX,Head X"))
        EditorFixture.commandChoosing("CMD_CSV_IMPORT_PARAMETER_IDS", file)
        assertEquals("ParamHeadX" to "Head X", x.id.idString to x.name)

        // an id another parameter has is refused with a message, and nothing changes
        file.writeText(file.readText().replace(",ParamAngleY,", ",ParamHeadX,"))
        // commandLater leaves the command waiting so that the file dialog, and then the refusal
        // message, can each be answered in turn.
        EditorFixture.commandLater("CMD_CSV_IMPORT_PARAMETER_IDS")
        answer { choose(it, file) }
        answer(EditorFixture::isMessage) { EditorFixture.pressOk(it) }
        assertEquals("ParamAngleY", y.id.idString)
    }

    @Test
    fun theModelInfoGivesTheEffectGroupsTheirParameters() {
        val doc = EditorFixture.newModel()
        val (x, y) = addAngleParameters(doc, "ParamEyeL", "ParamMouth")
        val groups = doc.modelSource.modelInfo.effectParameterGroups
        onUi { groups.getParameterGroup(EffectParameterType.EYE_BLINK).add(x.guid) }
        assertFalse(EditorFixture.reachable("CMD_CSV_EXPORT_MODEL_INFO"))
        assertFalse(EditorFixture.reachable("CMD_CSV_IMPORT_MODEL_INFO"))
        val file = File(dir, "info.csv")
        EditorFixture.commandChoosing("CMD_CSV_EXPORT_MODEL_INFO", file)
        // Only the eye blink group has a parameter, so the export has the header and just one row.
        assertEquals(listOf("Group,ID", "EyeBlink,ParamEyeL"), file.readLines())

        file.appendText("LipSync,ParamMouth\n")
        EditorFixture.commandChoosing("CMD_CSV_IMPORT_MODEL_INFO", file)
        // The appended lip sync row fills that group, while the eye blink row keeps its parameter.
        assertEquals(listOf(y.guid), groups.getParameterGroup(EffectParameterType.LIPSYNC))
        assertEquals(listOf(x.guid), groups.getParameterGroup(EffectParameterType.EYE_BLINK))
    }
}
