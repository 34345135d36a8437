/*
 * Holds a model's parameter, parameter-group and part lists, which JSONIC decodes from the
 * Parameters, ParameterGroups and Parts keys of a JSON file. Keys absent from the JSON leave the
 * empty-list defaults. The loader resolves the file under a directory and throws if the file is
 * absent. It then decodes the whole stream and sets the fileName and file fields, which the JSON
 * mapping ignores.
 */
package com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.setting2

import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException

import kotlin.jvm.JvmField

import net.arnx.jsonic.JSON
import net.arnx.jsonic.JSONHint

class ModelDefinition {

    @JSONHint(ignore = true)
    @JvmField
    var fileName: String? = null

    @JSONHint(ignore = true)
    @JvmField
    var file: File? = null

    @JSONHint(name = "Parameters", ordinal = 2)
    @JvmField
    var parameters: List<ParameterEntry> = listOf()

    @JSONHint(name = "ParameterGroups", ordinal = 3)
    @JvmField
    var parameterGroups: List<ParameterGroupEntry> = listOf()

    @JSONHint(name = "Parts", ordinal = 4)
    @JvmField
    var parts: List<PartEntry> = listOf()

    /**
     * The ordinal values in these hints order the keys when JSONIC writes the objects.
     */
    class ParameterEntry {
        @JSONHint(name = "Id", ordinal = 1)
        @JvmField
        var id: String? = null

        @JSONHint(name = "GroupId", ordinal = 2)
        @JvmField
        var groupId: String? = null

        @JSONHint(name = "Name", ordinal = 2)
        @JvmField
        var name: String? = null
    }

    class ParameterGroupEntry {
        @JSONHint(name = "Id", ordinal = 1)
        @JvmField
        var id: String? = null

        @JSONHint(name = "Name", ordinal = 3)
        @JvmField
        var name: String? = null
    }

    class PartEntry {
        @JSONHint(name = "Id", ordinal = 1)
        @JvmField
        var id: String? = null

        @JSONHint(name = "Name", ordinal = 3)
        @JvmField
        var name: String? = null
    }

    companion object ModelDefinitionLoader {
        fun load(modelName: File, fileName: String): ModelDefinition? {

            val file = File(modelName, fileName)
            // An absent file throws a FileNotFoundException with no message; the loader does not
            // return null here.
            if (!file.exists()) {
                throw FileNotFoundException()
            }

            // use closes the stream even when decoding throws, and decode errors reach the caller.
            val dx = BufferedInputStream(FileInputStream(file)).use { inData ->
                JSON.decode(inData, ModelDefinition::class.java)
            }

            // Set after decoding, because the ignore hints keep these fields out of the JSON
            // mapping.
            dx.fileName = fileName
            dx.file = file

            return dx
        }
    }
}
