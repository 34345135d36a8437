/*
 * Wraps a decoded ModelSettingFormat.Setting and resolves the files it references relative to the
 * directory of the setting file itself. The loader reads the setting and records fileName and
 * file. The path getters assert that file is non-null, so they work only on instances where file
 * is set, as the loader does. validate throws on the first reference list found to hold a null
 * entry, and save writes the wrapped setting back as UTF-8 text.
 */
package com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.setting2

import com.telvifen.cubism.AppContext
import com.telvifen.cubism.doc.model.exporter.ModelSettingFormat
import com.telvifen.util.FileUtil

import java.io.File

import kotlin.jvm.JvmField

import net.arnx.jsonic.JSONHint

/**
 * model file
 */
class ModelSetting(val setting: ModelSettingFormat.Setting) {

    @JSONHint(ignore = true)
    @JvmField
    var fileName: String? = null

    @JSONHint(ignore = true)
    @JvmField
    var file: File? = null

    /**
     * Each access builds a new File, so a setting at d/m.json with mocFileName x.moc gives
     * d/x.moc.
     */
    val mocFile: File
        get() = File(file!!.parentFile, setting.fileReferences.mocFileName)

    val textureFiles: List<File>
        get() = setting.fileReferences.textures.map {
            File(file!!.parentFile, it)
        }

    /**
     * Raw names from the setting, unlike textureFiles, which resolves them. Entries can be null
     * until validate rejects them.
     */
    val textureNames: List<String?>
        get() = setting.fileReferences.textures


    val displayName: String?
        get() = setting.fileReferences.displayName

    val motionGroups: List<ModelSettingFormat.Group>
        get() {
            // A setting without groups yields an empty list, so callers can iterate without a null
            // check.
            val re = setting.groups;
            if (re == null)
            {
                return listOf()
            }
            else
            {
                return re;
            }
        }

    val physicsFileName: String?
        get() = setting.fileReferences.physicsFileName

    fun save(outFile: File, isPrettyPrint: Boolean) {
        // Only the wrapped setting is serialized; fileName and file are not part of it.
        val text = AppContext.serialize(setting, isPrettyPrint)
        FileUtil.writeText(outFile, text, "UTF-8")
    }


    /**
     * check setting items nullable and file validation exception occur
     */
    fun validate() {
        if (setting.fileReferences.textures.any { it == null }) {
            throw Exception("File loading error. Textures contains null values.")
        }

        // Expressions and motions may be absent, and the == true comparison lets a null collection
        // pass.
        if (setting.fileReferences.expressions?.any { it == null } == true) {
            throw Exception("File loading error. Expressions contains null values.")
        }
        if (setting.fileReferences.motions?.any { (k, v) -> k == null || v == null } == true) {
            throw Exception("File loading error. Motions contains null values.")
        }
        // The previous check already rejected null motion lists, so the !! here cannot fail.
        if (setting.fileReferences.motions?.any { (_, v) ->
                    v!!.any { it == null }
                } == true) {
            throw Exception("File loading error. Motion values contains null values.")
        }
    }

    companion object ModelSettingLoader {
        /**
         * Unlike the other loaders here, this one makes no existence check, so a missing file is
         * left to ModelSettingFormat.Reader.
         */
        fun load(modelName: File, fileName: String): ModelSetting {
            val file = File(modelName, fileName)

            val re = ModelSettingFormat.Reader.read(file)
            val ms = ModelSetting(re)
            ms.fileName = fileName;
            ms.file = file;
            return ms
        }
    }
}
