package com.telvifen.cubism.appCtrlImpl

import app.text.Messages
import com.telvifen.core.id.DummyId
import com.telvifen.cubism.CEAppCtrl
import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.cubism.doc.model.EffectParameterType
import com.telvifen.cubism.doc.model.ModelHandler
import com.telvifen.cubism.doc.model.id.CParameterControllableId
import com.telvifen.cubism.doc.model.id.CParameterId
import com.telvifen.cubism.doc.model.id.CPartId
import com.telvifen.cubism.doc.modeling.CModelingDocument
import com.telvifen.type.CParameterGuid
import com.telvifen.ui.window.ExtensionFileFilter
import com.telvifen.ui.window.FileChooser
import com.telvifen.undo.LambdaUndo
import com.telvifen.undo.SimpleUndo
import com.telvifen.util.UUOption
import java.io.File

/**
 * File > CSV: the ids and names of the objects or of the parameters of the current model, and the
 * model's info (the parameters of its eye blink and lip sync groups), written to a CSV file (a
 * header, then a row an item) and read back from such a file. Reading renames the ids and names
 * that its rows list, or gives the groups the parameters listed, as one undo step; a row whose id
 * is not valid, is taken, or names nothing of the model is refused with a message, and nothing
 * changes.
 */
object ModelCsvCommand {

    /**
     * Shared by the reading and the writing, so both ask for .csv files.
     */
    private val filter = ExtensionFileFilter("(*.csv)", "csv", "csv")

    /**
     * Its size is the number of fields each id row must have; row[2] below relies on the size
     * check.
     */
    private val ID_HEADER = listOf("GUID", "ID", "Name")

    private val INFO_HEADER = listOf("Group", "ID")

    /** An item's id and name, and how to give it others. */
    private class Named(val id: String, val name: String, val set: (String, String) -> Unit)

    /** The objects of [source] (not the root part), by guid. */
    private fun objects(source: CModelSource): Map<String, Named> =
        source.allObjects.filter { it.id != CPartId.rootId() }.associate { obj ->
            obj.guid.uuidString to Named(obj.id.idString, obj.localName) { id, name ->
                // an id of the same kind as the object's
                obj.assignId(obj.id.javaClass.getConstructor(String::class.java).newInstance(id) as CParameterControllableId)
                obj.localName = name
            }
        }

    /** The parameters of [source], by guid. */
    private fun parameters(source: CModelSource): Map<String, Named> =
        source.allParameters.associate { param ->
            param.guid.uuidString to Named(param.id.idString, param.name) { id, name ->
                param.id = CParameterId(id)
                param.name = name
            }
        }

    /**
     * The rows follow the order of the map, which keeps the order of the model's objects or
     * parameters.
     */
    fun exportObjectIds(ctrl: CEAppCtrl) = exportIds(ctrl, ::objects)

    fun exportParameterIds(ctrl: CEAppCtrl) = exportIds(ctrl, ::parameters)

    /**
     * Renamed objects need the model instances rebuilt; renamed parameters keep their current
     * values.
     */
    fun importObjectIds(ctrl: CEAppCtrl) = importIds(ctrl, ::objects) { it.updateModelInstances() }

    fun importParameterIds(ctrl: CEAppCtrl) = importIds(ctrl, ::parameters) { it.updateParamInstanceKeepValue() }

    private fun exportIds(ctrl: CEAppCtrl, items: (CModelSource) -> Map<String, Named>) {
        val doc = ctrl.currentDoc as? CModelingDocument ?: return
        // The guid comes first because reading finds each item by it; ids and names may change,
        // the guid does not.
        write(ctrl, doc, listOf(ID_HEADER) + items(doc.modelSource).map { (guid, item) -> listOf(guid, item.id, item.name) })
    }

    /** One row an effect group's parameter: the group's name and the parameter's id. */
    fun exportModelInfo(ctrl: CEAppCtrl) {
        val doc = ctrl.currentDoc as? CModelingDocument ?: return
        val source = doc.modelSource
        // Rows come grouped by type in the order of the entries; a guid with no parameter in the
        // model is left out.
        val rows = EffectParameterType.entries.flatMap { type ->
            source.modelInfo.effectParameterGroups.getParameterGroup(type).mapNotNull { guid ->
                source.parameterSourceSet[guid]?.let { listOf(type.groupName, it.id.idString) }
            }
        }
        write(ctrl, doc, listOf(INFO_HEADER) + rows)
    }

    private fun importIds(ctrl: CEAppCtrl, items: (CModelSource) -> Map<String, Named>, update: (CModelSource) -> Unit) {
        val doc = ctrl.currentDoc as? CModelingDocument ?: return
        val rows = read(ctrl, ID_HEADER) ?: return
        val source = doc.modelSource
        val all = items(source)
        // Each new id that passes is added, so two rows giving the same new id are refused as a
        // duplicate.
        val registry = source.handler.createIdRegistry()
        val renames = ArrayList<Pair<Named, Named>>()
        for ((i, row) in rows.withIndex()) {
            // A short row still gives an id (or "") for the message.
            val id = row.getOrElse(1) { "" }
            // Parsing gives every row at least one field, so row[0] is there.
            val item = all[row[0]]
            if (row.size != ID_HEADER.size || item == null) return refuseInvalid(i, id)
            // An id left as it is skips the check.
            if (id != item.id) {
                when (source.handler.checkIdValidity(id, true, registry)) {
                    ModelHandler.NameCheckResult.ERROR_INVALID -> return refuseInvalid(i, id)
                    ModelHandler.NameCheckResult.ERROR_DUPLICATE -> return refuseDuplicate(id)
                    ModelHandler.NameCheckResult.OK -> registry.addId(DummyId(id))
                }
            }
            // The name is taken as written, unchecked; the item's own setter is kept so the new
            // values go to the same object.
            renames += item to Named(id, row[2], item.set)
        }
        val mode = doc.editMode_modeling
        val undo = mode.beginEdit("Import CSV")
        // Every row has been checked before this, so a refused row leaves the model as it was.
        renames.forEach { (_, new) -> new.set(new.id, new.name) }
        // Undo gives back the old id and name of each item, redo the new ones, in the same order.
        undo += LambdaUndo("Import CSV", renames,
            { list -> list.forEach { (old, _) -> old.set(old.id, old.name) } },
            { list -> list.forEach { (_, new) -> new.set(new.id, new.name) } })
        mode.endEdit {
            // Runs as the edit ends, after the renames.
            update(source)
            doc.updateLastModifiedTime()
            ctrl.refreshViews()
        }
    }

    /** The effect groups take the parameters that the rows list, in their order; a group not listed is emptied. */
    fun importModelInfo(ctrl: CEAppCtrl) {
        val doc = ctrl.currentDoc as? CModelingDocument ?: return
        val rows = read(ctrl, INFO_HEADER) ?: return
        val source = doc.modelSource
        // Every type gets a list, so a type that no row names ends up empty.
        val groups = EffectParameterType.entries.associateWith { ArrayList<CParameterGuid>() }
        for ((i, row) in rows.withIndex()) {
            val id = row.getOrElse(1) { "" }
            // The group's name must match exactly, case included.
            val group = groups.entries.firstOrNull { it.key.groupName == row[0] }?.value
            // The first parameter with that id.
            val param = source.allParameters.firstOrNull { it.id.idString == id }
            if (row.size != INFO_HEADER.size || group == null || param == null) return refuseInvalid(i, id)
            // A parameter may sit in both groups, but only once in each.
            if (param.guid in group) return refuseDuplicate(id)
            group += param.guid
        }
        val mode = doc.editMode_modeling
        val undo = mode.beginEdit("Import CSV")
        // Added before the groups change.
        undo += SimpleUndo("Import CSV", source.modelInfo)
        groups.forEach { (type, guids) ->
            source.modelInfo.effectParameterGroups.getParameterGroup(type).apply { clear(); addAll(guids) }
        }
        mode.endEdit {
            doc.updateLastModifiedTime()
            ctrl.refreshViews()
        }
    }

    /** The message of an invalid id, telling the row (counted from 1, the header being the first). */
    private fun refuseInvalid(index: Int, id: String) =
        UUOption.showInformationOnFrame(String.format(Messages.translate("CUB3-1112"), index + 2, id))

    private fun refuseDuplicate(id: String) = UUOption.showInformationOnFrame(String.format(Messages.translate("CUB3-1113"), id))

    private fun write(ctrl: CEAppCtrl, doc: CModelingDocument, rows: List<List<String>>) {
        val chooser = FileChooser.saveFileChooser()
        chooser.setFileFilter(filter)
        chooser.setSelectedFile(File(doc.modelSource.name + ".csv"))
        val file = chooser.showSaveDialog(ctrl.mainFrameCtrl.mainFrame.jFrame) ?: return
        // Lines end in "\n" and the text is UTF-8 with no byte order mark.
        file.writeText(rows.joinToString("") { row -> row.joinToString(",") { quote(it) } + "\n" }, Charsets.UTF_8)
    }

    /** [field] as a CSV field: quoted when it holds a comma, a quote or a line break. */
    private fun quote(field: String): String =
        if (field.any { it in ",\"\r\n" }) "\"" + field.replace("\"", "\"\"") + "\"" else field

    /**
     * The rows below the header of the CSV file the user picks; null when none is picked, or, with a
     * message, when its first row is not [header].
     */
    private fun read(ctrl: CEAppCtrl, header: List<String>): List<List<String>>? {
        val chooser = FileChooser.openFileChooser()
        chooser.setFileFilter(filter)
        val file = chooser.showOpenDialog(ctrl.mainFrameCtrl.mainFrame) ?: return null
        // A byte order mark would stick to "GUID" and fail the header check.
        val rows = parse(file.readText(Charsets.UTF_8).removePrefix("\uFEFF"))
        if (rows.firstOrNull() != header) {
            // The message shows the first row as it was read, or nothing for an empty file.
            refuseInvalid(-1, rows.firstOrNull()?.joinToString(",") ?: "")
            return null
        }
        return rows.drop(1)
    }

    /** The rows of [text]: fields split at commas; a quoted field may hold commas, doubled quotes and line breaks. Blank lines are skipped. */
    private fun parse(text: String): List<List<String>> {
        val rows = ArrayList<List<String>>()
        var row = ArrayList<String>()
        val field = StringBuilder()
        var quoted = false
        var i = 0
        while (i < text.length) {
            val c = text[i]
            when {
                // A doubled quote inside quotes gives one quote; the i++ here skips the second.
                quoted && c == '"' && text.getOrNull(i + 1) == '"' -> field.append(text[i++])
                // Any other quote only switches quoting and is not kept, even in the middle of a
                // field.
                c == '"' -> quoted = !quoted
                !quoted && c == ',' -> row += field.toString().also { field.clear() }
                !quoted && (c == '\n' || c == '\r') -> {
                    // "\r\n" ends one row, not two; a lone "\r" ends a row too.
                    if (c == '\r' && text.getOrNull(i + 1) == '\n') i++
                    row += field.toString().also { field.clear() }
                    rows += row
                    row = ArrayList()
                }
                else -> field.append(c)
            }
            i++
        }
        // The last row when the text does not end in a line break; a trailing comma leaves an
        // empty last field. An unclosed quote takes the rest of the text into the field.
        if (field.isNotEmpty() || row.isNotEmpty()) rows += row.apply { add(field.toString()) }
        // A blank line gives a row of one empty field, dropped here.
        return rows.filter { it != listOf("") }
    }
}
