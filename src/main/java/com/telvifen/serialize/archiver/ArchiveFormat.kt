/*
 * Describes the archive layout: format marker constants, a per-file entry record, preview and
 * archive headers, and type-number enums. Header fields are mutable and start at NOT_INIT or zero,
 * and the decode overloads reverse an XOR with an integer key.
 */
package com.telvifen.serialize.archiver

import com.telvifen.serialize.CompressOption
import com.telvifen.serialize.DontObfuscateForDebug
import java.nio.charset.Charset

@DontObfuscateForDebug
object ArchiveFormat {
    val ARCHIVE_FORMAT = charArrayOf('C', 'A', 'F', 'F')
    val ARCHIVE_VERSION = intArrayOf(0, 0, 0)
    val UTF_8 = Charset.forName("UTF-8")
    // preview画像を保持した際の、プレビュー画像の要素名。
    val TAG_PREVIEW = "preview"
    val TAG_MAIN_XML = "main_xml"
    val ARCHIVE_XML_WHEN_EXTRACT = ".archive.xml"

    //------ -------- -------- -------- --------
    // ファイル管理データ
    //------ -------- -------- -------- --------
    class FileEntry(
        val filePath: String, // file path
        val tag: String,    // ID
        var startPos: Long, // start pos
        val fileSize: Int,  //file size
        val obfuscate: Boolean,
        val compressOption: CompressOption

    ) {
        var data: ByteArray? = null
        var offset: Long = 0L

        val isObfuscated: Boolean
            get() = obfuscate
    }

    //------ -------- -------- -------- --------
    // ヘッダ
    //------ -------- -------- -------- --------

    /** 像格納領域のデータ型 */
    enum class PreviewType(val typeNo: Int) {
        NOT_INIT(0x0),
        PNG(0x01),
        NO_PREVIEW(0x7f);

        companion object {
            /**
             * first throws NoSuchElementException when no entry has the number, so an unknown byte
             * such as 0x05 fails rather than returning null.
             */
            fun fromTypeNo(no: Int) = values().first { it.typeNo == no }

            /** The entry for a type number read as one byte from the header. */
            fun fromId(id: Byte) = fromTypeNo(id.toInt())
        }
    }

    /** 画像の色フォーマット */
    enum class ColorType(val typeNo: Int) {
        NOT_INIT(0x0),
        ARGB(0x01),
        RGB(0x02),
        NO_PREVIEW(0x7f);

        companion object {
            /**
             * Same lookup as PreviewType: an unmatched number throws instead of yielding null.
             */
            fun fromTypeNo(no: Int) = values().first { it.typeNo == no }

            /** The entry for a type number read as one byte from the header. */
            fun fromId(id: Byte) = fromTypeNo(id.toInt())
        }
    }

    // Obfuscater
    fun decode(value: Int, obfuscateKey: Int): Int = value xor obfuscateKey
    /**
     * After truncation only the low 16 bits of the key matter, and XOR with the same key again
     * restores the value.
     */
    fun decode(value: Short, obfuscateKey: Int): Short = (value.toInt() xor obfuscateKey).toShort()
    fun decode(value: Byte, obfuscateKey: Int): Byte = (value.toInt() xor obfuscateKey).toByte()
    /**
     * The key fills both halves of the mask, so key 0x12345678 gives 0x1234567812345678, and a
     * negative key sign-extends, leaving the upper half all ones.
     */
    fun decode(value: Long, obfuscateKey: Int): Long = value xor (obfuscateKey.toLong() or (obfuscateKey.toLong() shl 32))

    /**
     * プレビュー画像のヘッダ
     */
    class PreviewHeader {
        var previewType: PreviewType = PreviewType.NOT_INIT
        var colorType: ColorType = ColorType.NOT_INIT
        var width: Int = 0
        var height: Int = 0
        var dataOffset: Long = 0L  // dataの開始位置
        var dataSize: Int = 0
    }

    class ArchiveHeader {
        /**
         * Cloned so that changes to a header never alter the shared constant arrays.
         */
        var format = ARCHIVE_FORMAT.clone()
        var version = ARCHIVE_VERSION.clone()
        // 読み込み用バッファーと通常データ
        var formatBuffer = CharArray(4)
        var versionBuffer = IntArray(3)
        var count = 0
    }

}
