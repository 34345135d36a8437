package com.telvifen.util

import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * ZIPファイルの素早い作成用
 */

class ZipBuilder {
    /**
     * エントリ名と内容のbyte配列を収めているペア
     */
    private val mutableEntries = mutableListOf<Pair<String /* name */, ByteArray>>()

    /**
     * Exposes the backing list itself, so later addEntry calls show through this view.
     */
    val entries: List<Pair<String, ByteArray>>
        get() = mutableEntries

    /**
     * ZIPエントリを新規作成します
     *　@param name エントリ名
     * @param data ファイルの内容
     */
    fun addEntry(name: String, data: ByteArray) {
        mutableEntries.add(Pair(name, data))
    }

    /**
     * ZIPエントリを複数登録します
     */
    fun addEntries(newEntries: List<Pair<String, ByteArray>>) {
        mutableEntries.addAll(newEntries)
    }

    /**
     * ZIPファイルに書き出すためのbyte配列を構築します
     */
    fun toZipBytes(): ByteArray =
            ByteArrayOutputStream().use { output ->
                ZipOutputStream(output).use { zip ->
                    entries.forEach { (name, data) ->
                        zip.putNextEntry(ZipEntry(name))
                        zip.write(data)
                        zip.closeEntry()
                    }
                }
                // Read only after the ZipOutputStream is closed, because closing writes the
                // central directory; reading earlier gives an incomplete archive.
                output.toByteArray()
            }

    /**
     * ZIPファイルを書き出します
     *
     * 親ディレクトリが無ければ作成します
     *
     * @param file 出力先ファイル
     */
    fun writeTo(file: File) {
        // parentFile is null for a bare relative file name, so there is nothing to create then.
        file.parentFile?.mkdirs()
        val bytes = toZipBytes()
        FileUtil.writeBytes(file, bytes)
    }

    companion object
}
