package com.telvifen.serialize

import org.apache.logging.log4j.LogManager
import org.jdom.Document
import org.jdom.input.SAXBuilder
import org.jdom.output.Format
import org.jdom.output.XMLOutputter
import java.io.BufferedInputStream
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.util.zip.GZIPInputStream

/**
 * Saves an object graph to a file or a byte array as an XML document ([XmlWriter]) and loads it
 * back ([XmlReader]). Documents are written as UTF-8 XML; gzip-compressed documents are read too.
 */
object UUSerialize {
    val instance get() = this

    private val logger = LogManager.getLogger(UUSerialize::class.java)

    /**
     * Writes [obj] to [file]; [version] (when not negative) is stored as the document's file
     * format version.
     *
     * @return true when the file was written
     */
    fun serializeToFile(file: File, obj: Any?, version: Long = -1, prettyPrint: Boolean = true): Boolean {
        // Any exception, including one from building the document, is logged and reported as
        // false.
        return try {
            val document = XmlWriter().createDocument(obj, version)
            // absoluteFile gives a bare relative name a parent directory to create.
            file.absoluteFile.parentFile?.mkdirs()
            file.outputStream().buffered().use { writeDocument(document, it, prettyPrint) }
            true
        } catch (e: Exception) {
            logger.error("failed to save ${file.path}", e)
            false
        }
    }

    /**
     * Unlike serializeToFile, failures here propagate to the caller.
     */
    fun serializeToBytes(obj: Any?, version: Long = -1): ByteArray {
        val out = ByteArrayOutputStream()
        writeDocument(XmlWriter().createDocument(obj, version), out, false)
        return out.toByteArray()
    }

    fun deserializeFromFile(file: File): Any? = XmlReader(getXmlFromSerializedFile(file)).readRoot()

    fun deserializeFromBytes(bytes: ByteArray): Any? = XmlReader(readDocument(ByteArrayInputStream(bytes))).readRoot()

    /** The XML document of a serialized file, without reading its objects. */
    fun getXmlFromSerializedFile(file: File): Document = file.inputStream().use { readDocument(it) }

    private fun writeDocument(document: Document, out: OutputStream, prettyPrint: Boolean) {
        // Text is kept exactly as written; pretty printing only indents between elements.
        val format = (if (prettyPrint) Format.getPrettyFormat() else Format.getRawFormat())
            .setEncoding("UTF-8")
            .setTextMode(Format.TextMode.PRESERVE)
        XMLOutputter(format).output(document, out)
        out.flush()
    }

    private fun readDocument(input: InputStream): Document {
        val buffered = BufferedInputStream(input)
        // mark(2) lets the first two bytes be peeked and then pushed back. 0x1f 0x8b is the gzip
        // header; input shorter than two bytes reads as plain XML.
        buffered.mark(2)
        val gzip = buffered.read() == 0x1f && buffered.read() == 0x8b
        buffered.reset()
        return SAXBuilder().build(if (gzip) GZIPInputStream(buffered) else buffered)
    }
}
