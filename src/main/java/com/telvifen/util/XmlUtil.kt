/*
 * Reads XML into JDOM documents from strings or streams and writes documents as UTF-8, to files in
 * pretty format or to strings. parseString turns any parse failure into null after printing it,
 * while parseStream lets the parser's exceptions reach the caller.
 */
package com.telvifen.util

import org.jdom.Document
import org.jdom.Element
import org.jdom.input.SAXBuilder
import org.jdom.output.Format
import org.jdom.output.XMLOutputter
import java.io.File
import java.io.InputStream
import java.io.StringReader

/**
 * XML (JDOM) の読み書き
 */
object XmlUtil {
    private const val DEFAULT_INDENT = "  "

    /** 文字列を XML として読む。読めなければ null */
    fun parseString(text: String): Document? = try {
        SAXBuilder().build(StringReader(text))
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }

    fun parseStream(input: InputStream): Document = SAXBuilder().build(input)

    /** [document] を UTF-8 で [file] に書く */
    fun writeDocument(
        file: File,
        document: Document,
        indent: String = DEFAULT_INDENT,
        textMode: Format.TextMode = Format.TextMode.TRIM,
    ) {
        // Creates missing parent folders, so writing into a new directory does not fail.
        file.absoluteFile.parentFile?.mkdirs()
        val format = Format.getPrettyFormat().setIndent(indent).setTextMode(textMode).setEncoding("UTF-8")
        file.outputStream().use { XMLOutputter(format).output(document, it) }
    }

    /** [root] を根要素とする文書を [file] に書く */
    fun saveElement(file: File, root: Element) {
        // An element already in a document is written with that whole document; a detached one
        // becomes the root of a new document.
        val document = root.document ?: Document(root)
        writeDocument(file, document)
    }

    /** [pretty] なら [indent] で字下げして、そうでなければ詰めて文字列にする */
    fun toXmlString(document: Document, indent: String, pretty: Boolean): String {
        // The raw format adds no indentation or line breaks and keeps whitespace as it is.
        val format = if (pretty) Format.getPrettyFormat().setIndent(indent) else Format.getRawFormat()
        return XMLOutputter(format.setEncoding("UTF-8")).outputString(document)
    }
}
