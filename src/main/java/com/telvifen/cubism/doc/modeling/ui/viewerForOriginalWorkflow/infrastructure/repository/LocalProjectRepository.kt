package com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.infrastructure.repository

import com.telvifen.util.FileUtil
import net.arnx.jsonic.JSON
import java.io.File

/**
 * モデルのフォルダにある設定ファイル (exp3.json, pose3.json ...) の読み書き。
 */
object LocalProjectRepository {
    /** JSON ファイルを読む。最上位がオブジェクトでなければ例外 */
    fun readJson(file: File): Map<*, *> =
        JSON.decode<Any?>(file.readText(Charsets.UTF_8)) as? Map<*, *>
            ?: throw IllegalArgumentException("not a json object : ${file.path}")

    /** [value] を整形した JSON として UTF-8 で書く (フォルダが無ければ作る) */
    fun writeJson(file: File, value: Any) {
        // JSON.encode with true gives indented output. It is written as UTF-8, the same encoding
        // readJson reads.
        FileUtil.writeText(FileUtil.prepare(file), JSON.encode(value, true), "UTF-8")
    }
}
