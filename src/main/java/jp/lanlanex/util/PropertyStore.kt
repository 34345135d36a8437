package jp.lanlanex.util

import java.awt.Color
import java.awt.Component
import java.awt.Rectangle
import java.awt.Window
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.io.File
import java.util.Properties
import javax.swing.AbstractButton
import javax.swing.JSplitPane
import javax.swing.JTable
import javax.swing.event.ChangeEvent
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import javax.swing.event.ListSelectionEvent
import javax.swing.event.TableColumnModelEvent
import javax.swing.event.TableColumnModelListener
import javax.swing.text.JTextComponent

/**
 * Settings kept under a section (usually the owning class's name) and a key: plain values, and
 * the state of bound components (window bounds, split pane dividers, table column widths, check
 * boxes, text fields).
 *
 * The values are read from property_store.properties in the data directory on first use and
 * written back at exit, or at once when a caller asks to save. Booleans, numbers, strings,
 * colours, rectangles and int arrays are saved; other values live for the session only.
 */
object PropertyStore {
    val instance get() = this

    private const val FILE_NAME = "property_store.properties"

    /**
     * Keys are "section::key". Values keep their Java type between load and save.
     */
    private val values = HashMap<String, Any>()
    private var dirty = false

    /** The file the values were read from; null before the first use. */
    private var loadedFrom: File? = null
    private var hookInstalled = false

    /**
     * e.g. ("Main", "bounds") gives "Main::bounds", which is also the property name in the file.
     */
    private fun id(section: String, key: String) = "$section::$key"

    /**
     * Reads the file of the current data directory on first use. When the data directory has
     * changed since (AppDirs.setDataDir), the values go back to the old file and the new one is
     * read.
     */
    @Synchronized
    private fun ensureLoaded() {
        // The folder is looked up on every access, so a change of the data directory is seen on
        // the next call.
        val f = File(AppDirs.getDataDir(), FILE_NAME)
        if (f == loadedFrom) return
        if (loadedFrom != null) {
            // This runs while loadedFrom still names the old file, so pending changes land there;
            // after clear they would be lost.
            save()
            values.clear()
        }
        // Set before reading, so a missing or unreadable file is not retried on every access.
        loadedFrom = f
        if (f.isFile) {
            try {
                val props = Properties()
                f.inputStream().use { props.load(it) }
                for (name in props.stringPropertyNames()) {
                    // Entries that do not decode are dropped rather than stopping the rest; they
                    // are not written back.
                    decode(props.getProperty(name))?.let { values[name] = it }
                }
            } catch (e: Exception) {
                // A broken file keeps the values read so far; the next save replaces the file with
                // the values held.
                e.printStackTrace()
            }
        }
        // One shutdown hook serves the whole run, even across data directory changes.
        if (!hookInstalled) {
            hookInstalled = true
            // save is synchronized, so the hook thread cannot write while a set is running. It
            // writes only when something changed.
            Runtime.getRuntime().addShutdownHook(Thread { save() })
        }
    }

    /** The stored value, or null when there is none. */
    @JvmStatic
    @Synchronized
    fun findProperty(section: String, key: String): Any? {
        ensureLoaded()
        // Values come back with the type they were stored with, e.g. Int or Rectangle, and callers
        // cast them.
        return values[id(section, key)]
    }

    /** The stored value, or [defaultValue] when there is none. */
    @JvmStatic
    fun get(section: String, key: String, defaultValue: Any?): Any? = findProperty(section, key) ?: defaultValue

    @JvmStatic
    fun getProperty(section: String, key: String, defaultValue: Any?): Any? = get(section, key, defaultValue)

    @JvmStatic
    fun loadValue(section: String, key: String, defaultValue: Any?): Any? = get(section, key, defaultValue)

    /** Stores [value] (null removes it); with [save] the file is written at once. */
    @JvmStatic
    @JvmOverloads
    @Synchronized
    fun set(section: String, key: String, value: Any?, save: Boolean = false) {
        ensureLoaded()
        // A null value removes the key, so the entry also leaves the file at the next save.
        if (value == null) values.remove(id(section, key)) else values[id(section, key)] = value
        // The store is marked dirty even when the value is unchanged.
        dirty = true
        if (save) save()
    }

    @JvmStatic
    fun setProperty(section: String, key: String, value: Any?) = set(section, key, value)

    @JvmStatic
    fun put(section: String, key: String, value: Any?) = set(section, key, value)

    @JvmStatic
    fun store(section: String, key: String, value: Any?, save: Boolean) = set(section, key, value, save)

    /** Writes the values to the data directory, when anything changed since the last write. */
    @JvmStatic
    @Synchronized
    fun save() {
        // Before the first load there is no file to write to.
        val f = loadedFrom ?: return
        if (!dirty) return
        val props = Properties()
        for ((name, value) in values) {
            // Values with no file form (see encode) stay in memory only.
            encode(value)?.let { props.setProperty(name, it) }
        }
        try {
            // On a first run the data directory may not exist yet.
            f.parentFile?.mkdirs()
            f.outputStream().use { props.store(it, "PropertyStore") }
            // This is cleared only after a successful write, so a failed write is tried again at
            // the next save.
            dirty = false
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // ---- bound components ----

    /** Binds the component's state (see [register]) under the key. */
    @JvmStatic
    fun store(section: String, key: String, c: Component) = register(section, key, c)

    /**
     * Restores the component's stored state and keeps it up to date: a table's column widths, a
     * split pane's divider, a button's selection, a text component's text, else the bounds (its
     * preferred size when none are stored, so a window not yet packed does not open empty).
     */
    @JvmStatic
    fun register(section: String, key: String, c: Component) {
        // JTable, JSplitPane, buttons and text components are all Components, so the bounds branch
        // must stay last.
        when (c) {
            is JTable -> bindColumns(section, key, c)
            is JSplitPane -> bindSplitPane(section, key, c, c.dividerLocation)
            is AbstractButton -> bindButton(section, key, c, c.isSelected)
            is JTextComponent -> bindText(section, key, c, c.text)
            else -> bindBounds(section, key, c, null, c.preferredSize.width, c.preferredSize.height)
        }
    }

    /** Binds the bounds; without stored bounds the component gets the size [w] x [h]. */
    @JvmStatic
    fun register(section: String, key: String, c: Component, w: Int, h: Int) = bindBounds(section, key, c, null, w, h)

    /** Binds the bounds; without stored bounds the component gets the bounds given. */
    @JvmStatic
    fun register(section: String, key: String, c: Component, x: Int, y: Int, w: Int, h: Int) =
        bindBounds(section, key, c, java.awt.Point(x, y), w, h)

    @JvmStatic
    fun factory(section: String, key: String, c: Component, w: Int, h: Int) = register(section, key, c, w, h)

    @JvmStatic
    fun factory(section: String, key: String, splitPane: JSplitPane, dividerLocation: Int) =
        bindSplitPane(section, key, splitPane, dividerLocation)

    @JvmStatic
    fun bindFrameBounds(section: String, key: String, c: Component, w: Int, h: Int) = register(section, key, c, w, h)

    @JvmStatic
    fun bindSplitPane(section: String, key: String, splitPane: JSplitPane, defaultLocation: Int) {
        // The cast falls back to the default when the key holds a value of another type.
        splitPane.dividerLocation = get(section, key, defaultLocation) as? Int ?: defaultLocation
        // The listener is added after the restore, so restoring does not write the value back. The
        // same holds for the other bindings.
        splitPane.addPropertyChangeListener(JSplitPane.DIVIDER_LOCATION_PROPERTY) {
            set(section, key, splitPane.dividerLocation)
        }
    }

    @JvmStatic
    fun bindButton(section: String, key: String, button: AbstractButton, defaultValue: Boolean) {
        button.isSelected = get(section, key, defaultValue) as? Boolean ?: defaultValue
        // This fires on every selection change, whether from the user or from code.
        button.addItemListener { set(section, key, button.isSelected) }
    }

    @JvmStatic
    fun bindText(section: String, key: String, text: JTextComponent, defaultValue: String) {
        text.text = get(section, key, defaultValue) as? String ?: defaultValue
        text.document.addDocumentListener(object : DocumentListener {
            // Each edit stores the whole text; set marks the store dirty but does not write the
            // file.
            override fun insertUpdate(e: DocumentEvent) = set(section, key, text.text)
            override fun removeUpdate(e: DocumentEvent) = set(section, key, text.text)
            override fun changedUpdate(e: DocumentEvent) = set(section, key, text.text)
        })
    }

    private fun bindBounds(section: String, key: String, c: Component, location: java.awt.Point?, w: Int, h: Int) {
        // Stored bounds win over any size or place given.
        val stored = findProperty(section, key) as? Rectangle
        if (stored != null) {
            c.bounds = stored
        } else if (w > 0 && h > 0) {
            // A zero or negative size leaves the component as it is, and location is then ignored.
            c.setSize(w, h)
            // A window with no stored or given place is centred on its owner, or on the screen
            // when it has none.
            if (location != null) c.location = location
            else if (c is Window) c.setLocationRelativeTo(c.owner)
        }
        c.addComponentListener(object : ComponentAdapter() {
            override fun componentMoved(e: ComponentEvent) = remember()
            override fun componentResized(e: ComponentEvent) = remember()
            private fun remember() {
                // Only while showing, so sizing before the window opens (pack, setSize above) does
                // not overwrite the stored bounds.
                if (c.isShowing) set(section, key, Rectangle(c.bounds))
            }
        })
    }

    private fun bindColumns(section: String, key: String, table: JTable) {
        val columns = table.columnModel
        fun restore(index: Int) {
            // The store is read on each call, so columns added later see the current widths.
            val widths = findProperty(section, key) as? IntArray ?: return
            // A stored array of another length is applied as far as both reach.
            if (index < widths.size && index < columns.columnCount) columns.getColumn(index).preferredWidth = widths[index]
        }
        // Widths are restored before the listener exists, so restoring saves nothing.
        for (i in 0 until columns.columnCount) restore(i)
        columns.addColumnModelListener(object : TableColumnModelListener {
            // Columns made after binding (a model set later) get their stored width too.
            override fun columnAdded(e: TableColumnModelEvent) = restore(e.toIndex)
            override fun columnMarginChanged(e: ChangeEvent) {
                // The actual widths are stored and are later read back as preferred widths.
                // Nothing is stored while hidden, as during the first layout.
                if (table.isShowing) set(section, key, IntArray(columns.columnCount) { columns.getColumn(it).width })
            }
            override fun columnRemoved(e: TableColumnModelEvent) {}
            override fun columnMoved(e: TableColumnModelEvent) {}
            override fun columnSelectionChanged(e: ListSelectionEvent) {}
        })
    }

    // ---- file form: a type letter, ':' and the value ----

    private fun encode(v: Any): String? = when (v) {
        is Boolean -> "Z:$v"
        is Int -> "I:$v"
        is Long -> "J:$v"
        is Float -> "F:$v"
        is Double -> "D:$v"
        is String -> "S:$v"
        is Color -> "C:${v.rgb}"
        is Rectangle -> "R:${v.x},${v.y},${v.width},${v.height}"
        is IntArray -> "A:" + v.joinToString(",")
        else -> null
    }

    private fun decode(s: String): Any? {
        // Form: one type letter, ':' and the text, e.g. "I:42" or "R:10,20,300,200". Anything else
        // is skipped.
        if (s.length < 2 || s[1] != ':') return null
        val v = s.substring(2)
        return try {
            // Z reads anything but "true" (any case) as false. C is the signed ARGB int with
            // alpha, e.g. opaque white is -1. S keeps everything after "S:".
            when (s[0]) {
                'Z' -> v.toBoolean()
                'I' -> v.toInt()
                'J' -> v.toLong()
                'F' -> v.toFloat()
                'D' -> v.toDouble()
                'S' -> v
                'C' -> Color(v.toInt(), true)
                'R' -> v.split(",").map { it.toInt() }.let { Rectangle(it[0], it[1], it[2], it[3]) }
                'A' -> if (v.isEmpty()) IntArray(0) else v.split(",").map { it.toInt() }.toIntArray()
                else -> null
            }
        } catch (e: RuntimeException) {
            // Bad numbers or a rectangle with fewer than four parts give null, so the entry is
            // dropped.
            null
        }
    }
}
