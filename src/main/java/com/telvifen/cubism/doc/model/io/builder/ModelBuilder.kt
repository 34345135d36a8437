/*
 * Takes a snapshot of a model at build time by deep copy and setup; BuiltModel writes that
 * snapshot and turns a false result from saveModel into an IOException.
 */
package com.telvifen.cubism.doc.model.io.builder

import com.telvifen.core.CopyParam
import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.serialize.UUSerialize
import java.io.File
import java.io.IOException

/**
 * 書き出すモデルを組み立てる: [build] の時点のモデルの写しを取り、それを [BuiltModel.write] で書く。
 *
 * 書き出す形式はこのエディタのモデルの保存形式（シリアライズ）と同じ。
 */
class ModelBuilder(private val source: CModelSource) {

    /** 組み立てたモデル */
    class BuiltModel(val source: CModelSource) {
        /** [file] に書く */
        @Throws(IOException::class)
        fun write(file: File) {
            if (!source.saveModel(file)) throw IOException("cannot write model : ${file.path}")
        }
    }

    /** いまのモデルの写しから組み立てる（この後にモデルを変えても書き出す内容は変わらない） */
    fun build(): BuiltModel {
        // The deep copy is set up before it is handed over, so later edits to the source cannot
        // reach the written output.
        val copy = source.deepCopy(CopyParam.backupParam)
        copy.setup()
        return BuiltModel(copy)
    }
}
