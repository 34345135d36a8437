/*
 * Reads a model JSON file as UTF-8 text, decodes it with JSONIC into a ModelJsonData and keeps the
 * result in modelJson, which stays null until a load gets that far. Motion groups decode into a
 * MotionMap of named MotionLists of Motion entries. The toString overrides on these nested types
 * build the indented text that load writes to the info log.
 */
package com.telvifen.cubism.doc.model.io.json

import com.telvifen.util.log.AppLogger
import net.arnx.jsonic.JSON
import java.io.File
import java.nio.charset.Charset

/**
 * モデルJSONファイル読込み
 */
class ModelJsonLoader {
    var modelJson: ModelJsonData? = null
        private set

    fun load(modelJsonFile: File) {
        // 拡張子が .json でなくてもエラーログを出すだけで読込みは続行する
        if (!modelJsonFile.name.endsWith(".json")) {
            AppLogger.error("Not supported file : $modelJsonFile")
        }
        // Kotlin assert only checks when JVM assertions are enabled; otherwise a missing file
        // shows up as an exception from readText below.
        assert(modelJsonFile.exists())

        // file is set before reading and decoding, so if either step throws, file already names
        // the new path while modelJson still holds the earlier result.
        file = modelJsonFile
        val str = modelJsonFile.readText(Charset.forName("UTF-8"))
        val json = JSON.decode<ModelJsonData>(str, ModelJsonData::class.java)
        modelJson = json

        AppLogger.info("-- model json --\n" + modelJson)
    }

    private var file: File? = null

    data class ModelJsonData(
            var version: String = "",
            var model: String = "",
            var textures: List<String> = emptyList(),
            var motions: MotionMap = MotionMap(),
            var expressions: List<Any?>? = null,
            var physics: String? = null
    ){
        /**
         * trimMargin strips each line up to and including its leading '|', giving one "name :
         * value" line per field.
         */
        override fun toString(): String {
            return """
                    |version : $version
                    |model : $model
                    |textures : ${textures.joinToString()}
                    |motions :
                    |$motions
                    |
                    |expresions:
                    |$expressions
                    |
                    |physics : $physics
                    |""".trimMargin()
        }
    }

    /**
     * LinkedHashMap keeps the motion groups in insertion order; toString prints each group as
     * 'key' :[...] and joins groups with a comma and newline.
     */
    class MotionMap : LinkedHashMap<String, MotionList>() {
        override fun toString(): String {
            return keys.joinToString(",\n") { key ->
                "'$key' :[" + get(key) + "]"
            }
        }
    }

    class MotionList : ArrayList<Motion>() {
        override fun toString(): String {
            return joinToString(prefix = "\n    ", separator = ",\n    ", postfix = "\n") { "$it" }
        }
    }

    data class Motion(
            var file: String = "",
            var sound: String? = null
    )

    companion object
}
