/*
 * Keeps settings in memory as ordered sections of key/value maps and persists them as one JSON
 * file whose values are typed strings such as "i:12". Each set or remove schedules a save one
 * second later on a daemon thread, and each new change restarts that delay. A shutdown hook saves
 * once more at exit. The save* helpers tie Swing components to keys: they first restore the stored
 * value, then add listeners that call set on each change. The store opens on the data folder the
 * first time a section is needed, unless open was called earlier.
 */
package com.telvifen.util.image2

import com.telvifen.util.ResourceUtils
import com.telvifen.util.log.AppLogger
import net.arnx.jsonic.JSON
import java.awt.Rectangle
import java.awt.Window
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import javax.swing.AbstractButton
import javax.swing.JSplitPane
import javax.swing.JTable
import javax.swing.event.ChangeEvent
import javax.swing.event.ListSelectionEvent
import javax.swing.event.TableColumnModelEvent
import javax.swing.event.TableColumnModelListener

/**
 * 設定値の保存先。値はセクション (クラスキー) とキーで引き、データフォルダの [FILE_NAME] に JSON で保存する。
 *
 * Values of the basic types (text, booleans, numbers, enums and lists of them) are saved with
 * their type, so a Float comes back as a Float. Other values are kept for the session only.
 * Changes are written a moment after they happen and again when the application ends.
 */
object ConfigStore {
    private const val FILE_NAME = "config.json"
    /**
     * Quiet time after the last change before writing, so a burst of changes such as a window drag
     * costs a single write.
     */
    private const val SAVE_DELAY_MILLIS = 1000L

    /**
     * Null until open runs; section and contains use null to trigger the lazy open.
     */
    private var file: File? = null
    /**
     * Insertion-ordered, so the JSON lists sections and keys in the order they were first loaded
     * or set.
     */
    private val sections = LinkedHashMap<String, LinkedHashMap<String, Any?>>()

    /**
     * A single daemon thread, so saves never overlap and never keep the JVM running.
     */
    private val saver = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "ConfigStore").apply { isDaemon = true } }
    private var pendingSave: ScheduledFuture<*>? = null

    /** 列の追加後にレイアウトの再適用が予定されている */
    @Volatile
    private var refreshPending = false

    init {
        // Writes whatever changed since the last save, including a save still waiting on its
        // delay.
        Runtime.getRuntime().addShutdownHook(Thread { save() })
    }

    /**
     * Binds the store to [dir] and loads what is saved there. Without this call the store opens
     * on the data folder ([ResourceUtils.getDataDir]) when first used.
     */
    @Synchronized
    fun open(dir: File) {
        file = File(dir, FILE_NAME)
        // Clearing before load drops everything from a previously opened folder, session-only
        // values included.
        sections.clear()
        load()
    }

    @Synchronized
    private fun section(classKey: String): LinkedHashMap<String, Any?> {
        if (file == null) open(ResourceUtils.getDataDir())
        return sections.getOrPut(classKey) { LinkedHashMap() }
    }

    // ------------------------------------------------------------------ values

    /** 保存されている値。なければ null */
    @Synchronized
    fun get(classKey: String, key: String): Any? = section(classKey)[key]

    /** 保存されている値。なければ [defaultValue] */
    @Synchronized
    fun get(classKey: String, key: String, defaultValue: Any?): Any? {
        val s = section(classKey)
        // containsKey tells a stored null from a missing key, so a key set to null returns null,
        // not defaultValue.
        return if (s.containsKey(key)) s[key] else defaultValue
    }

    @Synchronized
    fun set(classKey: String, key: String, value: Any?) {
        section(classKey)[key] = value
        scheduleSave()
    }

    @Synchronized
    fun remove(classKey: String, key: String): Any? {
        // A save is scheduled even when the key was not present.
        val old = section(classKey).remove(key)
        scheduleSave()
        return old
    }

    /** いずれかのセクションに [key] の値がある */
    @Synchronized
    fun contains(key: String): Boolean {
        if (file == null) open(ResourceUtils.getDataDir())
        return sections.values.any { it.containsKey(key) }
    }

    // ------------------------------------------------------------------ bound components

    /**
     * Restores the selection of [button] (or sets [defaultValue]) and saves it on every change.
     */
    fun saveButtonState(classKey: String, key: String, button: AbstractButton, defaultValue: Boolean) {
        // A stored value that is not a Boolean falls back to defaultValue.
        button.isSelected = get(classKey, key, defaultValue) as? Boolean ?: defaultValue
        // Added after the restore, so restoring does not write the value straight back.
        button.addItemListener { set(classKey, key, button.isSelected) }
    }

    /**
     * Restores the bounds of [window]; with nothing saved it gets [width] x [height] and is
     * centred on [parent]. Later moves and resizes are saved.
     */
    fun saveWindowBounds(classKey: String, key: String, window: Window, width: Int, height: Int, parent: Window?) {
        // Bounds are stored as four numbers: x, y, width, height.
        val saved = (get(classKey, key) as? List<*>)?.map { (it as Number).toInt() }
        if (saved != null && saved.size == 4) {
            val r = Rectangle(saved[0], saved[1], saved[2], saved[3])
            // Pulls bounds saved on a screen that is no longer attached back onto an existing one.
            DebugLogger.moveToScreen(r)
            window.bounds = r
        } else {
            window.setSize(width, height)
            window.setLocationRelativeTo(parent)
        }
        val listenerKey = "$classKey/$key"
        // A second call for the same window and key does not add a second saver.
        if (window.componentListeners.any { it is BoundsSaver && it.key == listenerKey }) return
        window.addComponentListener(BoundsSaver(listenerKey, classKey, key))
    }

    /**
     * key is the "classKey/valueKey" text that saveWindowBounds uses to spot duplicates.
     */
    private class BoundsSaver(val key: String, private val classKey: String, private val valueKey: String) : ComponentAdapter() {
        override fun componentMoved(e: ComponentEvent) = store(e)
        override fun componentResized(e: ComponentEvent) = store(e)

        private fun store(e: ComponentEvent) {
            val w = e.component as Window
            // Moves and resizes of a hidden window, such as during setup, are not saved.
            if (!w.isShowing) return
            val b = w.bounds
            set(classKey, valueKey, listOf(b.x, b.y, b.width, b.height))
        }
    }

    /** 分割位置を復元 (なければ [defaultDividerLocation]) し、変わるたびに保存する */
    fun saveSplitPaneDivider(classKey: String, key: String, pane: JSplitPane, defaultDividerLocation: Int) {
        // A stored value that is not a Number falls back to defaultDividerLocation.
        pane.dividerLocation = (get(classKey, key, defaultDividerLocation) as? Number)?.toInt() ?: defaultDividerLocation
        pane.addPropertyChangeListener(JSplitPane.DIVIDER_LOCATION_PROPERTY) {
            set(classKey, key, pane.dividerLocation)
        }
    }

    /**
     * Restores the column order and widths of [table] (widths from [defaultColumnWidths] when
     * nothing is saved) and saves them whenever columns are moved or resized.
     */
    fun saveTableColumns(classKey: String, key: String, table: JTable, defaultColumnWidths: IntArray?) {
        // Default widths apply only when no layout is saved; a saved layout is applied next and
        // overrides them.
        if (get(classKey, key) == null && defaultColumnWidths != null) {
            val columns = table.columnModel
            for (i in 0 until minOf(columns.columnCount, defaultColumnWidths.size)) {
                columns.getColumn(i).preferredWidth = defaultColumnWidths[i]
            }
        }
        // Applied before the listeners are added, so restoring the layout does not save it again.
        refreshTableLayout(classKey, key, table, false)
        val model = table.columnModel
        model.addColumnModelListener(ColumnMoveRefresher(classKey, key, table))
        model.addColumnModelListener(ColumnAddRefresher(classKey, key, table))
        model.addColumnModelListener(object : TableColumnModelListener {
            // Width changes arrive as margin changes; each one saves the whole layout.
            override fun columnMarginChanged(e: ChangeEvent) = saveColumnLayout(classKey, key, table)
            override fun columnAdded(e: TableColumnModelEvent) {}
            override fun columnRemoved(e: TableColumnModelEvent) {}
            override fun columnMoved(e: TableColumnModelEvent) {}
            override fun columnSelectionChanged(e: ListSelectionEvent) {}
        })
    }

    /** 列の並び (モデル上の列番号) と幅を保存する */
    fun saveColumnLayout(classKey: String, key: String, table: JTable) {
        // Example: view columns with model indices 2, 0, 1 and widths 80, 120, 60 are saved as [2,
        // 80, 0, 120, 1, 60].
        val columns = table.columnModel.columns.toList()
        set(classKey, key, columns.flatMap { listOf(it.modelIndex, it.width) })
    }

    /**
     * Applies the saved column order and widths to [table]; with [save] the layout that results
     * is saved again.
     */
    fun refreshTableLayout(classKey: String, key: String, table: JTable, save: Boolean) {
        // With nothing saved, the table keeps its current layout.
        val saved = (get(classKey, key) as? List<*>)?.map { (it as Number).toInt() } ?: return
        val model = table.columnModel
        // Each pair names the model column for view slot viewIndex and its width.
        for ((viewIndex, pair) in saved.chunked(2).withIndex()) {
            // Stops at a pair cut short or once the saved list has more columns than the table.
            if (pair.size < 2 || viewIndex >= model.columnCount) break
            // A saved model index that the table no longer has is skipped, and its view slot keeps
            // whatever column is already there.
            val from = (0 until model.columnCount).firstOrNull { model.getColumn(it).modelIndex == pair[0] } ?: continue
            // Columns are moved into place slot by slot from the left, so slots already filled
            // keep the saved order.
            if (from != viewIndex) model.moveColumn(from, viewIndex)
            model.getColumn(viewIndex).preferredWidth = pair[1]
        }
        if (save) saveColumnLayout(classKey, key, table)
    }

    /**
     * refreshPending is only set and read through these two methods.
     */
    fun setRefreshPending(pending: Boolean) {
        refreshPending = pending
    }

    fun isRefreshPending(): Boolean = refreshPending

    // ------------------------------------------------------------------ file

    @Synchronized
    private fun scheduleSave() {
        // cancel(false) lets a save that is already running finish and drops only one that is
        // still waiting.
        pendingSave?.cancel(false)
        pendingSave = saver.schedule({ save() }, SAVE_DELAY_MILLIS, TimeUnit.MILLISECONDS)
    }

    @Synchronized
    private fun load() {
        val f = file ?: return
        // No file yet means the store starts empty.
        if (!f.isFile) return
        try {
            // A top level that is not a JSON object is ignored.
            val root = JSON.decode<Any?>(f.readText(Charsets.UTF_8)) as? Map<*, *> ?: return
            for ((classKey, values) in root) {
                val section = sections.getOrPut(classKey.toString()) { LinkedHashMap() }
                // A section that is not an object is skipped.
                for ((key, encoded) in (values as? Map<*, *>) ?: continue) {
                    // Each value is decoded on its own, so one unreadable value, such as an enum
                    // constant that no longer exists, is logged and skipped while the rest still
                    // loads.
                    try {
                        section[key.toString()] = decode(encoded)
                    } catch (e: Exception) {
                        AppLogger.warn("ConfigStore: skipped unreadable value $classKey / $key")
                    }
                }
            }
        } catch (e: Exception) {
            AppLogger.warn("ConfigStore: cannot read ${f.absolutePath} : $e")
        }
    }

    @Synchronized
    private fun save() {
        // If the store was never opened there is nothing to write.
        val f = file ?: return
        val root = LinkedHashMap<String, Any?>()
        for ((classKey, values) in sections) {
            val encodedValues = LinkedHashMap<String, Any?>()
            for ((key, value) in values) {
                // Values that fail isSavable stay in memory for the session but are left out of
                // the file.
                if (isSavable(value)) encodedValues[key] = encode(value)
            }
            // Every section is written, even one whose values were all left out.
            root[classKey] = encodedValues
        }
        try {
            f.absoluteFile.parentFile?.mkdirs()
            // Writing to a .tmp sibling first means a failed write leaves the previous file
            // intact.
            val temp = File(f.absolutePath + ".tmp")
            temp.writeText(JSON.encode(root, true), Charsets.UTF_8)
            // renameTo may refuse to replace an existing file on some platforms; in that case the
            // old file is deleted and the rename is tried once more.
            if (!temp.renameTo(f)) {
                f.delete()
                temp.renameTo(f)
            }
        } catch (e: Exception) {
            AppLogger.warn("ConfigStore: cannot write ${f.absolutePath} : $e")
        }
    }

    /**
     * A list counts only if every element does, and nested lists are checked the same way.
     */
    private fun isSavable(value: Any?): Boolean = when (value) {
        null, is String, is Boolean, is Int, is Long, is Float, is Double, is Short, is Byte, is Char, is Enum<*> -> true
        is List<*> -> value.all { isSavable(it) }
        else -> false
    }

    /** 値を型付きの文字列 ("i:12" など) にする。リストは型付き文字列のリスト */
    private fun encode(value: Any?): Any = when (value) {
        // The type letter tells decode which type to rebuild, and the colon keeps the payload at
        // index 2. Examples: 12L gives "l:12", true gives "b:true", and null gives "n:".
        null -> "n:"
        is String -> "s:$value"
        is Boolean -> "b:$value"
        is Int -> "i:$value"
        is Long -> "l:$value"
        is Float -> "f:$value"
        is Double -> "d:$value"
        is Short -> "h:$value"
        is Byte -> "y:$value"
        is Char -> "c:$value"
        is Enum<*> -> "e:${value.declaringJavaClass.name}:${value.name}"
        is List<*> -> value.map { encode(it) }
        else -> throw IllegalArgumentException(value.javaClass.name)
    }

    private fun decode(encoded: Any?): Any? {
        // Lists come back as ArrayLists with each element decoded.
        if (encoded is List<*>) return encoded.mapTo(ArrayList()) { decode(it) }
        // Every value that is not a list must be a typed string; anything else throws, and load
        // then skips that value.
        val text = encoded as String
        // Drops the type letter and colon: "i:12" gives "12".
        val payload = text.substring(2)
        return when (text[0]) {
            'n' -> null
            's' -> payload
            'b' -> payload.toBoolean()
            'i' -> payload.toInt()
            'l' -> payload.toLong()
            'f' -> payload.toFloat()
            'd' -> payload.toDouble()
            'h' -> payload.toShort()
            'y' -> payload.toByte()
            'c' -> payload[0]
            'e' -> {
                // The last colon splits the class from the constant name, because Java class names
                // cannot contain a colon. Example: "e:a.b.Mode:FAST" gives class a.b.Mode and
                // constant FAST.
                val cls = Class.forName(payload.substringBeforeLast(':'))
                val name = payload.substringAfterLast(':')
                // A name that is not one of the constants throws NoSuchElementException, which
                // load turns into a skipped value.
                cls.enumConstants.first { (it as Enum<*>).name == name }
            }
            else -> throw IllegalArgumentException(text)
        }
    }
}
