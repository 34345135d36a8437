package com.telvifen.cubism.appCtrlImpl.ui.shortcut

import com.telvifen.cubism.AppContext
import com.telvifen.util.log.AppLogger
import org.jdom.Document
import org.jdom.Element
import org.jdom.input.SAXBuilder
import org.jdom.output.Format
import org.jdom.output.XMLOutputter
import java.io.File
import java.io.InputStream
import java.io.StringReader
import org.xml.sax.InputSource

/**
 * ショートカットファイルの読み書き.
 *
 * A shortcut file is `<shortcuts version="40">` holding `<command id=".." key=".." key2=".."/>`
 * elements (key: the first shortcut, key2: the second, in the saved text form "CTRL+S"). The
 * editor's own map also holds `<category name>` / `<set name>` / `<group name>` elements around
 * its commands, which give the tree of the shortcut setting dialog; a user file, an exported file
 * and the platform map list the commands flat. A command with `key=""` has no shortcut.
 */
object ShortcutExport {
    const val ROOT = "shortcuts"
    const val VERSION = "40"

    /** The file an export proposes: the shortcut file's name in the user's home folder. */
    @JvmStatic
    fun defaultFile(): File = File(System.getProperty("user.home"), AppContext.shortcutFileName())

    /** Reads the root element of a shortcut file, null when it is not one. */
    @JvmStatic
    fun readRoot(input: InputStream): Element? = try {
        val builder = SAXBuilder()
        // Every external entity resolves to empty input, so a DOCTYPE in the file makes the parser
        // read nothing else.
        builder.setEntityResolver { _, _ -> InputSource(StringReader("")) }
        val root = builder.build(input).rootElement
        // Well-formed XML with another root element is not a shortcut file and gives null.
        if (root.name == ROOT) root else null
    } catch (e: Exception) {
        AppLogger.warn("shortcut file not read : $e")
        null
    }

    /** The `<command>` elements under [root] at any depth, in document order. */
    @JvmStatic
    fun commands(root: Element): List<Element> {
        val result = ArrayList<Element>()
        for (child in root.children) {
            val e = child as Element
            // Other elements are descended into, so commands inside category, set and group
            // elements are found as well.
            if (e.name == "command") result.add(e) else result.addAll(commands(e))
        }
        return result
    }

    /** The bindings of a flat shortcut file; null when [file] is not a shortcut file. */
    @JvmStatic
    fun read(file: File): List<ShortcutConfig.UndoState>? {
        // Parsing builds the whole tree, so the stream can be closed before the commands are read.
        val root = file.inputStream().use { readRoot(it) } ?: return null
        return commands(root).mapNotNull { e ->
            val id = e.getAttributeValue("id") ?: return@mapNotNull null
            // A command without id is skipped; a missing set gives group "", a missing key gives
            // "" (no first shortcut) and a missing key2 gives null.
            ShortcutConfig.UndoState(e.getAttributeValue("set") ?: "", id, e.getAttributeValue("key") ?: "", e.getAttributeValue("key2"))
        }
    }

    /** Writes [bindings] as a flat shortcut file. */
    @JvmStatic
    fun write(file: File, bindings: List<ShortcutConfig.UndoState>) {
        val root = Element(ROOT).setAttribute("version", VERSION)
        for (b in bindings) {
            val e = Element("command").setAttribute("id", b.getId())
            // set is written only for a non-empty group, which read turns back into "".
            if (b.getGroup().isNotEmpty()) e.setAttribute("set", b.getGroup())
            // key is always written, key2 only when there is a second stroke.
            e.setAttribute("key", b.getNameStroke().toText())
            val second = b.getKeyStroke()
            if (!second.isEmpty()) e.setAttribute("key2", second.toText())
            root.addContent(e)
        }
        // absoluteFile gives a bare file name a parent, so missing folders are created first.
        file.absoluteFile.parentFile?.mkdirs()
        file.outputStream().use { XMLOutputter(Format.getPrettyFormat()).output(Document(root), it) }
    }
}
