package com.telvifen.cubism.appCtrlImpl.ui.shortcut

import java.io.File

/**
 * ショートカット設定の編集用コピー: one [UndoState] per command id, edited by the shortcut
 * setting dialog and written to the user's shortcut file.
 *
 * @param file the user's shortcut file that [save] writes
 */
class ShortcutConfig(private val file: File?) {

    /**
     * The shortcuts of one command: the first ("name") and second ("key") shortcut texts in the
     * saved form ("CTRL+S"); null or "" is no shortcut.
     *
     * @param group the name of the command set the command was first bound in
     * @param id the command id
     */
    class UndoState(private val group: String, private val id: String) : Binding, Command.Impl {
        private var name: String? = null
        private var key: String? = null

        constructor(group: String, id: String, name: String?, key: String?) : this(group, id) {
            this.name = name
            this.key = key
        }

        fun getGroup(): String = group

        fun getId(): String = id

        fun getName(): String? = name

        fun setName(v: String?) {
            name = v
        }

        fun getKey(): String? = key

        fun setKey(v: String?) {
            key = v
        }

        fun getNameStroke(): ShortcutStroke = ShortcutStroke.parse(name)

        fun getKeyStroke(): ShortcutStroke = ShortcutStroke.parse(key)

        /** The non-empty strokes, first shortcut first. */
        fun strokes(): List<ShortcutStroke> = listOf(getNameStroke(), getKeyStroke()).filter { !it.isEmpty() }

        fun copy(): UndoState = UndoState(group, id, name, key)
    }

    /** The bindings, as a list and by command id (both hold the same objects). */
    class BindingTable {
        private val list = ArrayList<UndoState>()
        private val map = HashMap<String, UndoState>()

        fun getList(): MutableList<UndoState> = list

        fun getMap(): MutableMap<String, UndoState> = map

        fun put(binding: UndoState) {
            // An earlier binding of the same id leaves the list and the new one is appended, so
            // list and map hold one binding per id, and re-putting moves a command to the end.
            map.put(binding.getId(), binding)?.let { list.remove(it) }
            list.add(binding)
        }

        /** The bindings whose first or second shortcut is [text]. */
        fun findByShortcut(text: String): List<UndoState> {
            val stroke = ShortcutStroke.parse(text)
            // When the text gives no stroke, the raw texts are compared instead, so texts that do
            // not parse can still be found.
            if (stroke.isEmpty()) return list.filter { it.getName() == text || it.getKey() == text }
            return list.filter { it.getNameStroke() == stroke || it.getKeyStroke() == stroke }
        }
    }

    /** The shortcuts of one command, as the setting dialog's row actions take them ([UndoState]). */
    interface Binding

    /**
     * The bindings of one command group of a [com.telvifen.cubism.ModelGroup], kept in
     * [groupBindings] by [groupName].
     */
    class GroupBindings(val groupName: String) {
        val table = BindingTable()
    }

    /** The bindings kept per command group, the first visit to a group adding its entry. */
    val groupBindings = ArrayList<GroupBindings>()

    /**
     * setAll replaces this table rather than clearing it, so a table got earlier from getTable
     * keeps the old bindings.
     */
    private var table = BindingTable()

    fun getTable(): BindingTable = table

    /** Replaces the bindings with copies of [bindings]. */
    fun setAll(bindings: Collection<UndoState>) {
        val t = BindingTable()
        // Copies, so edits to the table leave the given bindings as they were; with a repeated id
        // the last one wins.
        for (b in bindings) t.put(b.copy())
        table = t
    }

    /** Takes the bindings of the shortcuts in use. */
    fun apply(settings: ShortcutManager.Keymap) {
        setAll(settings.toBindings())
    }

    /** Writes the bindings to the user's shortcut file. */
    fun save() {
        // With no file, save writes nothing.
        file ?: return
        ShortcutExport.write(file, table.getList())
    }
}
