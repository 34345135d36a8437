package com.telvifen.cubism.appCtrlImpl.ui.shortcut

import com.telvifen.cubism.CEAppCtrl
import com.telvifen.cubism.CommandCategory
import com.telvifen.cubism.CommandSet
import com.telvifen.cubism.GroupInfo
import com.telvifen.cubism.ItemInfo
import com.telvifen.cubism.ShortcutRegistry
import com.telvifen.ui.window.CFrame
import com.telvifen.ui.window.CWindow
import com.telvifen.util.log.AppLogger
import org.jdom.Element
import java.awt.KeyboardFocusManager
import java.awt.event.ActionEvent
import java.io.File
import java.net.URL
import javax.swing.AbstractAction
import javax.swing.JComponent
import javax.swing.JFrame
import javax.swing.JMenu
import javax.swing.JMenuBar
import javax.swing.JMenuItem
import javax.swing.KeyStroke
import javax.swing.RootPaneContainer
import javax.swing.text.JTextComponent

/**
 * ショートカット管理: the key bindings of the editor's commands.
 *
 * The shortcuts load in layers ([loadShortcuts]): the editor's map, the platform's map over it,
 * then the user's file. A key bound to a command runs it through the main frame controller, as
 * its menu item or button would: commands of the window's menu bar get the key as their menu
 * accelerator, the others are bound on the window's root pane. The user's changes made in the
 * shortcut setting dialog are kept in the user's file ([save]).
 */
class ShortcutManager : ShortcutSettingDialogController {

    /** The default bindings (editor's map with the platform's over it), by command id. */
    private val defaults = LinkedHashMap<String, ShortcutConfig.UndoState>()

    /**
     * Stays null until loadShortcuts runs, and save() writes nothing while it is null.
     */
    private var userFile: File? = null

    private val keymap = Keymap()

    /**
     * This is an empty setting until loadShortcuts replaces it with one tied to the user's file.
     */
    override var config = ShortcutConfig(null)
        private set

    private val keyBindings = KeyBindings()

    private val accelerators = Accelerators()

    private val windowShortcuts = WindowShortcuts()

    override val bindings: ShortcutConfig
        get() = config

    override val settings: Keymap
        get() = keymap

    /**
     * Loads the editor's map [common], the platform's map [platform] over it, and the user's
     * [userFile] over both (a missing file is no change).
     */
    fun loadShortcuts(common: URL?, platform: URL?, userFile: File) {
        this.userFile = userFile
        // A second load starts from nothing, so commands dropped from the maps lose their
        // defaults.
        defaults.clear()
        val root = common?.let { url -> url.openStream().use { ShortcutExport.readRoot(it) } }
        if (root != null) {
            // Only the editor's map gives the categories, sets and groups shown. The platform's
            // map changes keys only.
            ShortcutRegistry.setGroups(root.children.map { it as Element }.filter { it.name == "category" }.map { readCategory(it) })
        } else {
            AppLogger.error("shortcut map not found : $common", false)
        }
        val platformRoot = platform?.let { url -> url.openStream().use { ShortcutExport.readRoot(it) } }
        for (e in platformRoot?.let { ShortcutExport.commands(it) } ?: emptyList()) {
            val id = e.getAttributeValue("id") ?: continue
            // A platform entry keeps the group of the editor's entry, or gets "" for a command the
            // editor's map lacks. Both its keys replace the editor's, so a missing key2 clears the
            // second key.
            val group = defaults[id]?.getGroup() ?: ""
            defaults[id] = ShortcutConfig.UndoState(group, id, e.getAttributeValue("key") ?: "", e.getAttributeValue("key2"))
        }
        // The keymap is reset to the defaults first, so the user's file changes only the commands
        // it lists.
        keymap.reset(defaults.values)
        if (userFile.isFile) {
            // An unreadable file is logged, and the defaults stay in use.
            ShortcutExport.read(userFile)?.let { keymap.set(it) } ?: AppLogger.warn("not a shortcut file : $userFile")
        }
        // The edited setting is made from the complete keymap, after the user's file is read over
        // it.
        config = ShortcutConfig(userFile)
        config.apply(keymap)
    }

    private fun readCategory(e: Element): CommandCategory {
        val sets = ArrayList<CommandSet>()
        for (s in e.children.map { it as Element }.filter { it.name == "set" }) {
            val set = CommandSet(s.getAttributeValue("name") ?: "")
            for (child in s.children) readNode(child as Element, set, null)
            sets.add(set)
        }
        return CommandCategory(e.getAttributeValue("name") ?: "", sets)
    }

    /** Adds the group or command [e] to [group], or to [set] when [group] is null. */
    private fun readNode(e: Element, set: CommandSet, group: GroupInfo?) {
        when (e.name) {
            "group" -> {
                val g = GroupInfo(e.getAttributeValue("name") ?: "", set)
                for (child in e.children) readNode(child as Element, set, g)
                if (group == null) set.add(g) else group.add(g)
            }
            "command" -> {
                val id = e.getAttributeValue("id") ?: return
                // A command without a name is shown under its id.
                val item = ItemInfo(id, e.getAttributeValue("name") ?: id, set, group)
                if (group == null) set.add(item) else group.add(item)
                // A command listed in several places keeps the shortcuts of its first place.
                if (!defaults.containsKey(id)) {
                    defaults[id] = ShortcutConfig.UndoState(set.getName(), id, e.getAttributeValue("key") ?: "", e.getAttributeValue("key2"))
                }
            }
        }
    }

    /** The shortcuts in use. */
    fun keymap(): Keymap = keymap

    fun keyBindings(): KeyBindings = keyBindings

    fun getAccelerators(): Accelerators = accelerators

    fun getWindowShortcuts(): WindowShortcuts = windowShortcuts

    /** Writes the shortcuts in use to the user's file. */
    fun save() {
        val file = userFile ?: return
        // A failed write is logged and not thrown, so the shortcuts in use are unchanged.
        try {
            ShortcutExport.write(file, keymap.toBindings())
        } catch (e: Exception) {
            AppLogger.error("shortcut file not written : $file : $e")
        }
    }

    /**
     * Only the shortcuts in use go back to the defaults. The bindings being edited (config) are
     * untouched.
     */
    override fun reload() {
        keymap.reset(defaults.values)
    }

    override fun restoreDefaults() {
        // Only the edited bindings change. The keymap stays as it is until they are applied.
        config.setAll(defaults.values)
    }

    override fun exportTo(file: File) {
        ShortcutExport.write(file, config.getTable().getList())
    }

    override fun importFrom(file: File): Boolean {
        val imported = ShortcutExport.read(file) ?: return false
        for (b in imported) {
            // An imported command keeps the group it has in the table, and takes the file's group
            // only when it is new.
            val group = config.getTable().getMap()[b.getId()]?.getGroup() ?: b.getGroup()
            config.getTable().put(ShortcutConfig.UndoState(group, b.getId(), b.getName(), b.getKey()))
        }
        return true
    }

    /** The shortcuts of a command. */
    class Binding(val id: String, val strokes: List<ShortcutStroke>) {
        /** The first shortcut as the user reads it ("Ctrl+C"). */
        fun keyText(): String = strokes.first().displayText()
    }

    /** The shortcuts in use, by command id. */
    class Keymap {
        /**
         * Insertion order is kept, and it decides which command gets a key two commands share on a
         * window.
         */
        private val map = LinkedHashMap<String, ShortcutConfig.UndoState>()

        /** The shortcuts of [id], null when it has none. */
        fun findBinding(id: String): Binding? {
            val strokes = map[id]?.strokes() ?: return null
            return if (strokes.isEmpty()) null else Binding(id, strokes)
        }

        /** Whether [id] is a command of the map (with or without shortcuts). */
        fun contains(id: String): Boolean = map.containsKey(id)

        /**
         * This is the map's live key set, not a copy.
         */
        fun commandIds(): Set<String> = map.keys

        /** Copies of the bindings. */
        fun toBindings(): List<ShortcutConfig.UndoState> = map.values.map { it.copy() }

        /** Takes the edited bindings of [config]. */
        fun apply(config: ShortcutConfig) {
            set(config.getTable().getList())
        }

        internal fun set(bindings: Collection<ShortcutConfig.UndoState>) {
            // An id already present keeps its group. A new id is appended at the end of the order.
            for (b in bindings) {
                val group = map[b.getId()]?.getGroup() ?: b.getGroup()
                map[b.getId()] = ShortcutConfig.UndoState(group, b.getId(), b.getName(), b.getKey())
            }
        }

        internal fun reset(bindings: Collection<ShortcutConfig.UndoState>) {
            map.clear()
            set(bindings)
        }
    }

    /** Binds the shortcuts in use to windows. */
    inner class KeyBindings {

        /**
         * Binds the shortcuts to [window], replacing what an earlier call bound there. Menu items
         * of its menu bar whose command has a shortcut get the first one typing never makes as
         * their accelerator; every other shortcut is bound on the root pane, unless the window
         * binds that key itself.
         */
        fun register(window: CWindow) {
            // A window without a root pane gets no shortcuts.
            val root = (window.jWindow as? RootPaneContainer)?.rootPane ?: return
            val inputMap = root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
            @Suppress("UNCHECKED_CAST")
            (root.getClientProperty(BOUND_KEY) as? List<KeyStroke>)?.forEach { inputMap.remove(it) }
            // Records which stroke of a command became a menu accelerator, so the root pane does
            // not bind it a second time.
            val accelerated = HashSet<Pair<String, ShortcutStroke>>()
            for (item in menuItems((window.jWindow as? JFrame)?.jMenuBar)) {
                val id = item.actionCommand ?: continue
                // Items of commands outside the keymap keep whatever accelerator they have.
                if (!keymap.contains(id)) continue
                // For example, strokes [Delete, Ctrl+D] make Ctrl+D the accelerator, and Delete is
                // bound on the root pane. With no such stroke the accelerator is set to null.
                val stroke = keymap.findBinding(id)?.strokes?.firstOrNull { it.isCommandStroke() }
                item.accelerator = stroke?.toKeyStroke()
                if (stroke != null) accelerated.add(id to stroke)
            }
            val bound = ArrayList<KeyStroke>()
            for (id in keymap.commandIds()) {
                for (stroke in keymap.findBinding(id)?.strokes ?: continue) {
                    if (accelerated.contains(id to stroke)) continue
                    val keyStroke = stroke.toKeyStroke() ?: continue
                    // A key the window binds itself (Escape closing a dialog) stays the window's.
                    if (inputMap.get(keyStroke) != null) continue
                    // All strokes of a command share one action key, for example "shortcut.save".
                    inputMap.put(keyStroke, ACTION_PREFIX + id)
                    root.actionMap.put(ACTION_PREFIX + id, CommandAction(id))
                    bound.add(keyStroke)
                }
            }
            // Kept on the root pane so the next call can remove exactly these keys.
            root.putClientProperty(BOUND_KEY, bound)
        }

        private fun menuItems(bar: JMenuBar?): List<JMenuItem> {
            val result = ArrayList<JMenuItem>()
            fun walk(item: JMenuItem) {
                // Submenus are walked down, and only leaf items are collected. Separators are not
                // JMenuItems and drop out.
                if (item is JMenu) item.menuComponents.filterIsInstance<JMenuItem>().forEach { walk(it) } else result.add(item)
            }
            // A window without a menu bar gives no items.
            for (i in 0 until (bar?.menuCount ?: 0)) bar!!.getMenu(i)?.let { walk(it) }
            return result
        }
    }

    /** The menu accelerators of the main frame. */
    inner class Accelerators {
        fun install(frame: CFrame) {
            keyBindings.register(frame)
        }
    }

    /** Windows (modeless dialogs) in which the main window's shortcuts work too. */
    inner class WindowShortcuts {
        fun addWindow(window: CWindow) {
            keyBindings.register(window)
        }
    }

    /**
     * Runs a command from its key. A key that typing makes (no Ctrl, Meta or Alt) is left to an
     * editable text field that has the focus.
     */
    private class CommandAction(private val id: String) : AbstractAction() {
        override fun accept(sender: Any?): Boolean {
            // Without a current key event (the action run some other way) only isEnabled decides.
            val event = java.awt.EventQueue.getCurrentEvent() as? java.awt.event.KeyEvent
            if (event != null && !ShortcutStroke.of(event).isCommandStroke()) {
                val focus = KeyboardFocusManager.getCurrentKeyboardFocusManager().focusOwner
                // Returning false keeps the command from running, for example a plain Delete typed
                // into an editable field.
                if (focus is JTextComponent && focus.isEditable) return false
            }
            return isEnabled
        }

        override fun actionPerformed(e: ActionEvent) {
            // The command goes to the main frame controller whichever window the key was pressed
            // in.
            CEAppCtrl.getInstance().getMainFrameCtrl().actionPerformed(id)
        }
    }

    companion object {
        private const val BOUND_KEY = "ShortcutManager.bound"
        /**
         * This prefix keeps the action keys of shortcuts apart from the keys of the window's own
         * actions.
         */
        private const val ACTION_PREFIX = "shortcut."
    }
}
