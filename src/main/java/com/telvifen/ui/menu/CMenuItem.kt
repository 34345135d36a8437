package com.telvifen.ui.menu

import com.telvifen.inspector.HideInInspector
import com.telvifen.type.CIcon
import com.telvifen.ui.control.CAbstractButton
import com.telvifen.ui.event.ActionEventWrapper
import com.telvifen.ui.swingImpl.ShortcutItem
import com.telvifen.ui.swingImpl.SizedMenuItem
import java.awt.GraphicsEnvironment
import java.awt.Toolkit
import java.awt.event.InputEvent
import java.awt.event.KeyEvent
import javax.swing.JComponent
import javax.swing.JMenuItem
import javax.swing.KeyStroke

/**
 * メニューアイテム.
 *
 * A shortcut ([shortcut], e.g. "Ctrl+D") with a modifier key becomes the item's accelerator; a
 * single key without one is handled by [MenuShortcutRegistry] (a modifier with Tab by
 * [TabShortcutRegistry]) and only shown beside the text, so that typing the key elsewhere does not
 * trigger the item by Swing's own key handling.
 *
 * @param text 表示する文字
 * @param icon 表示するアイコン
 * @param onAction 選ばれたときの処理
 */
open class CMenuItem(
    text: String? = null,
    icon: CIcon? = null,
    onAction: ((ActionEventWrapper) -> Unit)? = null
) : CAbstractButton() {

    /** An item with a text that runs [action] when chosen. */
    constructor(text: String?, action: (ActionEventWrapper) -> Unit) : this(text, null, action)

    init {
        @Suppress("LeakingThis")
        jComponent = initJComponent()
        if (text != null) jMenuItem.text = text
        if (icon != null) this.icon = icon
        if (onAction != null) addOnAction(onAction)
    }

    /**
     * このアイテムのSwingコンポーネントを作る. Called once from the constructor, before the
     * subclass is initialised.
     */
    protected open fun initJComponent(): JComponent = SizedMenuItem()

    @HideInInspector
    val jMenuItem: JMenuItem
        @JvmName("jMenuItemValue") get() = jComponent as JMenuItem

    fun getJMenuItem(): JMenuItem = jMenuItem

    private var singleKeyBinding: MenuShortcutRegistry.ShortcutBinding? = null
    private var tabBinding: TabShortcutRegistry.TabShortcutBinding? = null
    private var singleKeyStroke: KeyStroke? = null

    /**
     * ショートカット ("Ctrl+D", "Shift+Ctrl+Z", "V", "Ctrl+Tab" ...); null or an empty text removes
     * it. Modifiers: Ctrl (Command on macOS), Cmd, Alt, Option, Shift, Meta.
     */
    var shortcut: String? = null
        set(v) {
            field = v
            applyShortcut(v)
        }

    @JvmName("setShortcutValue")
    fun setShortcut(v: String?) {
        shortcut = v
    }

    private fun applyShortcut(s: String?) {
        singleKeyBinding?.unregister()
        singleKeyBinding = null
        tabBinding?.unregister()
        tabBinding = null
        singleKeyStroke = null
        jMenuItem.accelerator = null
        setAcceleratorText("")
        if (s.isNullOrBlank()) return
        val stroke = parseShortcut(s) ?: return
        when {
            // The Tab registry is keyed by the old style modifier mask of the key events (SHIFT 1,
            // CTRL 2, META 4, ALT 8), which a KeyStroke also carries in its low bits.
            stroke.keyCode == KeyEvent.VK_TAB && stroke.modifiers != 0 ->
                tabBinding = TabShortcutRegistry.TabShortcutBinding(this, stroke.modifiers and 0xF)
            stroke.modifiers and (InputEvent.CTRL_DOWN_MASK or InputEvent.META_DOWN_MASK or InputEvent.ALT_DOWN_MASK) == 0 -> {
                singleKeyStroke = stroke
                singleKeyBinding = MenuShortcutRegistry.ShortcutBinding(this, stroke.keyCode)
                setAcceleratorText(KeyEvent.getKeyText(stroke.keyCode))
            }
            else -> jMenuItem.accelerator = stroke
        }
    }

    private fun setAcceleratorText(t: String) {
        (jComponent as? ShortcutItem)?.acceleratorText = t
    }

    /**
     * The single key shortcut becomes a real accelerator while the menu holding the item is open
     * (so the platform menu shows it and the key works there).
     */
    fun singleShortcutOn() {
        val stroke = singleKeyStroke ?: return
        jMenuItem.accelerator = stroke
        setAcceleratorText("")
    }

    /** The menu holding the item has closed: the single key is handled by the registry again. */
    fun singleShortcutOff() {
        val stroke = singleKeyStroke ?: return
        jMenuItem.accelerator = null
        setAcceleratorText(KeyEvent.getKeyText(stroke.keyCode))
    }

    override fun toString(): String = "CMenuItem( text='$text' ) "

    companion object {
        /**
         * ショートカットの文字を KeyStroke にする; null when the key is not known.
         */
        @JvmStatic
        fun parseShortcut(s: String): KeyStroke? {
            val tokens = s.split('+').map { it.trim() }.filter { it.isNotEmpty() }.toMutableList()
            // "Ctrl++" ends in an empty token: the key is the plus sign.
            if (s.trim().endsWith("++")) tokens.add("+")
            if (tokens.isEmpty()) return null
            var modifiers = 0
            for (m in tokens.dropLast(1)) {
                modifiers = modifiers or when (m.uppercase()) {
                    "CTRL", "CONTROL", "CMD", "COMMAND" -> menuShortcutMask()
                    "ALT", "OPTION" -> InputEvent.ALT_DOWN_MASK
                    "SHIFT" -> InputEvent.SHIFT_DOWN_MASK
                    "META" -> InputEvent.META_DOWN_MASK
                    else -> return null
                }
            }
            val key = tokens.last()
            val keyCode = KeyStroke.getKeyStroke(key.uppercase())?.keyCode?.takeIf { it != KeyEvent.VK_UNDEFINED }
                ?: if (key.length == 1) KeyEvent.getExtendedKeyCodeForChar(key[0].code) else KeyEvent.VK_UNDEFINED
            if (keyCode == KeyEvent.VK_UNDEFINED) return null
            return KeyStroke.getKeyStroke(keyCode, modifiers)
        }

        /** Ctrl, or Command on macOS. */
        private fun menuShortcutMask(): Int =
            if (GraphicsEnvironment.isHeadless()) InputEvent.CTRL_DOWN_MASK
            else Toolkit.getDefaultToolkit().menuShortcutKeyMaskEx
    }
}
