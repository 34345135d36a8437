package com.telvifen.serialize.archiver

import com.telvifen.graphics.CWritableImage
import com.telvifen.serialize.CompressOption
import com.telvifen.serialize.DontObfuscateForDebug
import com.telvifen.type.CArrayList
import com.telvifen.util.FileUtil
import com.telvifen.util.XmlUtil
import org.jdom.Element
import java.io.BufferedOutputStream
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.util.zip.ZipInputStream

@DontObfuscateForDebug()
class ArchiveReader {
    /**
     * Shared by every read; each read seeks first, so reads follow one another and never run in
     * parallel.
     */
    private val input: RandomAccess.Reader
    //header
    private var previewImage: ArchiveFormat.PreviewHeader = ArchiveFormat.PreviewHeader()
    private var header: ArchiveFormat.ArchiveHeader = ArchiveFormat.ArchiveHeader()
    /**
     * Entries in the order the header lists them; extract walks this list.
     */
    private val fileInfoList: CArrayList<ArchiveFormat.FileEntry> =
            CArrayList()
    /**
     * A later entry with the same path replaces the earlier one here, but both stay in
     * fileInfoList.
     */
    private val pathToFileInfoMap: HashMap<String, ArchiveFormat.FileEntry> = HashMap()
    /**
     * Only entries with a non-empty tag are indexed, in header order.
     */
    private val tagToFileInfoMap: HashMap<String, CArrayList<ArchiveFormat.FileEntry>> = HashMap()
    private var tmp_charArray = CharArray(256)
    private var loadedPreviewImage: CWritableImage? = null
    /**
     * Reads the header right away, so a malformed archive fails here rather than on first use.
     */
    constructor(file: File) {
        input = RandomAccess.FileReader(file)
        this.readHeader()
    }
    constructor(bytes: ByteArray) {
        input = RandomAccess.ArrayReader(bytes)
        this.readHeader()
    }

    /**
     * Returns null for a tag no entry carries, including "" and null tags, which are never
     * indexed.
     */
    fun getTaggedFilePath(tag: String): Array<String>? {
        val files = tagToFileInfoMap[tag] ?: return null
        return files.map { it.filePath }.toTypedArray()
    }

    /**
     * Takes the first tagged entry in header order; an unknown tag gives null, not an exception.
     */
    fun getFirstFileByTag(tag: String): ByteArray? {
        val paths = getTaggedFilePath(tag)
        return if (paths == null || paths.size == 0) {
            null
        } else getFileByFilePath(paths[0])
    }

    /**
     * An unknown path throws IllegalStateException instead of returning null.
     */
    fun getFileByFilePath(path: String): ByteArray? {
        val fileInfo = pathToFileInfoMap[path]
                ?: throw IllegalStateException("not found : $path")
        val offset = if (fileInfo.isObfuscated) header.count else NOT_OBFUSCATED
        val compressOption = fileInfo.compressOption
        input.seek(fileInfo.startPos)
        val result = input.readBytes(fileInfo.fileSize, null, offset)
        return if (compressOption != CompressOption.RAW) {
            val zip = ZipInputStream(ByteArrayInputStream(result))
            // ZipInputStream yields no data until nextEntry positions it, and only this first
            // entry is read.
            zip.nextEntry
            zip.readBytes()
        } else {
            result
        }
    }

    /**
     * Same lookup and decoding as getFileByFilePath, but the bytes reach the caller as a stream.
     */
    fun readFileByFilePath(path: String, readFunc: (InputStream) -> Unit) {
        val fileInfo = pathToFileInfoMap[path]
                ?: throw IllegalStateException("not found : $path")
        val offset = if (fileInfo.isObfuscated) header.count else NOT_OBFUSCATED
        input.seek(fileInfo.startPos)
        val result = input.readBytes(fileInfo.fileSize, null, offset)
        val ins: InputStream
        if (fileInfo.compressOption != CompressOption.RAW) {
            val zip = ZipInputStream(ByteArrayInputStream(result))
            zip.nextEntry
            ins = zip
        } else {
            ins = ByteArrayInputStream(result)
        }
        readFunc(ins)
        // The stream is closed once readFunc returns, so readFunc must not keep it for later.
        ins.close()
    }

    /**
     * 画像を取り出す
     *
     * @return 画像
     */
    fun getPreviewImage(): CWritableImage? {
        // A preview is loaded only if its type is not NO_PREVIEW, width is nonzero and dataOffset
        // is nonzero; otherwise this returns null.
        if (previewImage.previewType != ArchiveFormat.PreviewType.NO_PREVIEW
                && previewImage.width != 0
                && previewImage.dataOffset != 0L) {
            // The decoded image is cached, so only the first call seeks and reads.
            if (loadedPreviewImage == null) {
                input.seek(previewImage.dataOffset)
                val data = input.readBytes(previewImage.dataSize, null, NOT_OBFUSCATED)
                loadedPreviewImage = CWritableImage.fromBytes(data)
            }
        }
        return loadedPreviewImage
    }

    fun close() {
        input.close()
    }

    /**
     * Existing files at the same paths are overwritten.
     */
    fun extract(extractDir: File) {
        extract_exe(extractDir)
    }

    /**
     * @throws Exception ファイルフォーマットを読んでるとき
     */
    @Throws(Exception::class)//ヘッダ読み込み
    private fun readHeader() {
        // Reads, in order, the four archive id chars and three version bytes; the asserts compare
        // the id with ARCHIVE_FORMAT only when assertions are enabled.
        run {
            header.format = charArrayOf(
                    input.readByte(NOT_OBFUSCATED).toChar(),
                    input.readByte(NOT_OBFUSCATED).toChar(),
                    input.readByte(NOT_OBFUSCATED).toChar(),
                    input.readByte(NOT_OBFUSCATED).toChar())
            assert(header.format[0] == ArchiveFormat.ARCHIVE_FORMAT[0])
            assert(header.format[1] == ArchiveFormat.ARCHIVE_FORMAT[1])
            assert(header.format[2] == ArchiveFormat.ARCHIVE_FORMAT[2])
            assert(header.format[3] == ArchiveFormat.ARCHIVE_FORMAT[3])
            header.version = intArrayOf(input.readByte(NOT_OBFUSCATED).toInt(), input.readByte(NOT_OBFUSCATED).toInt(), input.readByte(NOT_OBFUSCATED).toInt())
        }
        run {
            // Then a second id and version, followed by count, the key for the entry table.
            header.formatBuffer = charArrayOf(
                    input.readByte(NOT_OBFUSCATED).toChar(),
                    input.readByte(NOT_OBFUSCATED).toChar(),
                    input.readByte(NOT_OBFUSCATED).toChar(),
                    input.readByte(NOT_OBFUSCATED).toChar())
            header.versionBuffer = intArrayOf(input.readByte(NOT_OBFUSCATED).toInt(), input.readByte(NOT_OBFUSCATED).toInt(), input.readByte(NOT_OBFUSCATED).toInt())
            header.count = input.readInt(NOT_OBFUSCATED)
        }
        //読み込み用のキー
        val key: Int = header.count
        // Reads past eight bytes of the header; the preview header follows.
        input.skip(8)
        //プレビュー画像ヘッダを読み込み
        previewImage.previewType = ArchiveFormat.PreviewType.Companion.fromId(input.readByte(NOT_OBFUSCATED))
        previewImage.colorType = ArchiveFormat.ColorType.Companion.fromId(input.readByte(NOT_OBFUSCATED))
        input.skip(2)
        previewImage.width = input.readShort(NOT_OBFUSCATED).toInt()
        previewImage.height = input.readShort(NOT_OBFUSCATED).toInt()
        previewImage.dataOffset = input.readLong(NOT_OBFUSCATED)
        previewImage.dataSize = input.readInt(NOT_OBFUSCATED)
        input.skip(8)
        //ファイル情報を読み込み
        val fileInfoCount = input.readInt(key)
        for (i in 0 until fileInfoCount) {
            val path = input.readString(key)
            val tag = input.readString(key)
            val startPos = input.readLong(key)
            val fileSize = input.readInt(key)
            val isObfuscated = input.readBoolean(key)
            val compressOption = CompressOption.Companion.fromId(input.readByte(key))
            // Each entry ends with eight bytes that are read past.
            input.skip(8)
            val fileEntry = ArchiveFormat.FileEntry(path, tag, startPos, fileSize, isObfuscated, compressOption)
            fileInfoList.add(fileEntry)
            // A null filePath fails here, so every indexed entry has a path.
            pathToFileInfoMap[fileEntry.filePath!!] = fileEntry
            val tagName = fileEntry.tag
            if (tagName != null && tagName != "") {
                var list = tagToFileInfoMap[tagName]
                if (list == null) {
                    list = CArrayList()
                    tagToFileInfoMap[tagName] = list
                }
                list!!.add(fileEntry)
            }
        }
    }

    /**
     * Writes each entry under extractDir, then archive.xml-style metadata named by
     * ARCHIVE_XML_WHEN_EXTRACT.
     */
    @kotlin.Throws(kotlin.Exception::class) private fun extract_exe(extractDir: File) {
        FileUtil.ensureDirectory(extractDir)
        for (fileEntry in fileInfoList) {
            val f = File(extractDir, fileEntry.filePath)
            // Rejects an entry whose path leaves extractDir before any directory or file is
            // created for it.
            checkInsideDirectory(extractDir, f, fileEntry.filePath)
            f.parentFile?.mkdirs()
            // The elvis branch leaves an empty file when no data comes back; the continue below
            // then skips writing.
            val data: ByteArray? = this.getFileByFilePath(fileEntry.filePath) ?: run {
                f.createNewFile()
                null
            }
            data ?: continue
            val bos = BufferedOutputStream(FileOutputStream(f))
            bos.write(data)
            bos.flush()
            bos.close()
        }
        val root = Element("root")
        //version
        run {
            val info = header.format
            val version = header.version
            root.setAttribute("archive_id", String.format("%c%c%c%c", info[0], info[1], info[2], info[3]))
            // Version bytes join with dots, so 1, 2, 3 becomes "1.2.3".
            root.setAttribute("archive_version", "${version[0]}.${version[1]}.${version[2]}")
        }
        //formatVersion
        run {
            val info = header.formatBuffer
            val formatVersion = header.versionBuffer
            root.setAttribute("format_id", String.format("%c%c%c%c", info[0], info[1], info[2], info[3]))
            root.setAttribute("format_version", "${formatVersion[0]}.${formatVersion[1]}.${formatVersion[2]}")
        }
        // Records the header key so the XML keeps what was needed to read the entries.
        root.setAttribute("obfuscateKey", header.count.toString() + "")
        //preview
        run {
            val e2 = Element("preview")
            root.addContent(e2)
            e2.setAttribute("imageFormat", previewImage.previewType.toString() + "")
            e2.setAttribute("colorType", previewImage.colorType.toString() + "")
            e2.setAttribute("width", previewImage.width.toString() + "")
            e2.setAttribute("height", previewImage.height.toString() + "")
            // Offsets are written as eight-digit hex, so 4096 becomes "0x00001000".
            e2.setAttribute("startPos", String.format("0x%08X", previewImage.dataOffset))
            e2.setAttribute("fileSize", previewImage.dataSize.toString() + "")
        }
        //files
        run {
            val files = Element("files")
            root.addContent(files)
            for (fileInfo in fileInfoList) {
                val fileElem = Element("file")
                files.addContent(fileElem)
                fileElem.setAttribute("filePath", fileInfo.filePath)
                // Adding "" turns a null tag into the text "null".
                fileElem.setAttribute("tag", fileInfo.tag + "")
                fileElem.setAttribute("startPos", String.format("0x%08X", fileInfo.startPos))
                fileElem.setAttribute("fileSize", fileInfo.fileSize.toString() + "")
                fileElem.setAttribute("isObfuscated", fileInfo.isObfuscated.toString() + "")
                fileElem.setAttribute("compressOption", fileInfo.compressOption.toString() + "")
            }
        }
        run {
            val f = File(extractDir, ArchiveFormat.ARCHIVE_XML_WHEN_EXTRACT)
            XmlUtil.saveElement(f, root)
        }
    }

    /**
     * Compares canonical paths, so ".." and symbolic links are resolved before the check.
     */
    private fun checkInsideDirectory(dir: File, target: File, path: String?) {
        val base = dir.canonicalFile.toPath()
        val resolved = target.canonicalFile.toPath()
        // With dir /out, entry "../x" resolves to /x and throws; entry "" resolves to /out itself
        // and also throws. Path.startsWith compares whole name elements, so /outside is not inside
        // /out.
        if (resolved == base || !resolved.startsWith(base)) {
            throw IllegalStateException("invalid entry path : $path")
        }
    }

    companion object {
        /**
         * Key value passed to reads of data that is not keyed.
         */
        private var NOT_OBFUSCATED = 0
    }
}
