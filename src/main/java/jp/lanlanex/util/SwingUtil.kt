package jp.lanlanex.util

import java.awt.Component
import java.awt.Container
import java.awt.Frame
import java.awt.Insets
import java.awt.KeyEventDispatcher
import java.awt.KeyboardFocusManager
import java.awt.Rectangle
import java.awt.Window
import java.awt.event.ActionEvent
import java.awt.event.ActionListener
import java.awt.event.HierarchyEvent
import java.awt.event.HierarchyListener
import java.awt.event.InputEvent
import java.awt.event.KeyEvent
import java.awt.event.KeyListener
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.AbstractAction
import javax.swing.AbstractButton
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JFrame
import javax.swing.JTextField
import javax.swing.KeyStroke
import javax.swing.SwingConstants
import javax.swing.SwingUtilities
import javax.swing.UIManager
import javax.swing.plaf.metal.MetalLookAndFeel

/**
 * Swing helpers of the framework: the windows that own dialogs, global key listeners, key
 * bindings and small component set-ups.
 */
object SwingUtil {
    val instance get() = this

    /** The menu shortcut modifier (Command on macOS, Ctrl elsewhere), as an old-style event mask. */
    @JvmField
    val PRIMARY_MODIFIER_MASK: Int = if (AppDirs.isMac()) InputEvent.META_MASK else InputEvent.CTRL_MASK

    /** The second modifier of shortcuts (Alt, Option on macOS), as an old-style event mask. */
    @JvmField
    val SECONDARY_MODIFIER_MASK: Int = InputEvent.ALT_MASK

    /** The menu shortcut modifier as an extended mask, for menu accelerators. */
    @JvmStatic
    val menuShortcutMask: Int
        get() = if (AppDirs.isMac()) InputEvent.META_DOWN_MASK else InputEvent.CTRL_DOWN_MASK

    /** Set by the stand-alone viewer, whose frame is the main frame of the process. */
    @JvmStatic
    var viewerMode: Boolean = false

    /**
     * Copied on write, so the dispatcher iterates over a snapshot while listeners are added or
     * removed.
     */
    private val globalKeyListeners = CopyOnWriteArrayList<KeyListener>()
    private var dispatcherInstalled = false

    /**
     * All Escape bindings share this one action key.
     */
    private const val ESCAPE_ACTION = "jp.lanlanex.util.SwingUtil.escape"

    /** The main frame: the first visible frame of the process, else the first one created. */
    @JvmStatic
    fun getMainFrame(): JFrame? {
        // Disposed frames stay in Frame.getFrames(), and isDisplayable leaves them out. Frames
        // that are not JFrames are never returned.
        val frames = Frame.getFrames().filterIsInstance<JFrame>().filter { it.isDisplayable }
        return frames.firstOrNull { it.isVisible } ?: frames.firstOrNull()
    }

    /** The focused window of the process, or null when none of its windows is active. */
    @JvmStatic
    fun activeWindow(): Window? = KeyboardFocusManager.getCurrentKeyboardFocusManager().activeWindow

    /** The window new dialogs belong to: the active window, else the main frame. */
    @JvmStatic
    fun ownerWindow(): Window? = activeWindow() ?: getMainFrame()

    @JvmStatic
    fun getDialogOwner(): Window? = ownerWindow()

    @JvmStatic
    fun getDialogParent(): Component? = ownerWindow()

    /**
     * Adds a listener that hears every key event of the process, whatever component has the
     * focus. It must be removed again with [removeGlobalKeyListener].
     */
    @JvmStatic
    fun addGlobalKeyListener(listener: KeyListener) {
        // The dispatcher is installed before the first listener is added. A listener added twice
        // is still called only once per event.
        installDispatcher()
        globalKeyListeners.addIfAbsent(listener)
    }

    @JvmStatic
    fun removeGlobalKeyListener(listener: KeyListener) {
        // Removing a listener that is not in the list does nothing.
        globalKeyListeners.remove(listener)
    }

    /** The same as [addGlobalKeyListener]. */
    @JvmStatic
    fun addKeyListener(listener: KeyListener) = addGlobalKeyListener(listener)

    @JvmStatic
    fun removeKeyListener(listener: KeyListener) = removeGlobalKeyListener(listener)

    private fun installDispatcher() {
        // The dispatcher is never removed. With an empty list it only returns false.
        if (dispatcherInstalled) return
        dispatcherInstalled = true
        // Dispatchers run before the focused component gets the event, so global listeners hear
        // keys first.
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(KeyEventDispatcher { e ->
            // The list is copied on write, so a listener may remove itself while handling.
            for (l in globalKeyListeners) {
                when (e.id) {
                    KeyEvent.KEY_PRESSED -> l.keyPressed(e)
                    KeyEvent.KEY_RELEASED -> l.keyReleased(e)
                    KeyEvent.KEY_TYPED -> l.keyTyped(e)
                }
            }
            // The event still goes on to the focused component.
            false
        })
    }

    /**
     * Readies Swing for a tool window opened outside the application: when no look and feel has
     * been chosen yet (Swing's default Metal), the system look and feel is installed.
     */
    @JvmStatic
    fun prepare() {
        // Only Metal counts as not chosen, so Metal set on purpose is also replaced by the system
        // look and feel.
        if (UIManager.getLookAndFeel() is MetalLookAndFeel) {
            try {
                // Components that already exist keep the old look until initComponent updates
                // them.
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName())
            } catch (e: Exception) {
                // On failure Metal stays installed.
                e.printStackTrace()
            }
        }
    }

    @JvmStatic
    fun createTextField(): JTextField = JTextField()

    /** The component takes no focus, so key strokes stay with the window's key handling. */
    @JvmStatic
    fun disableFocus(c: Component) {
        c.isFocusable = false
    }

    /** The dialog button style of the shortcut dialogs: the button takes no focus. */
    @JvmStatic
    fun applyStyle(c: JComponent) = disableFocus(c)

    /** A button drawn as plain text: no border, no filled area, no focus mark. */
    @JvmStatic
    fun applyFlatStyle(button: AbstractButton) {
        button.isBorderPainted = false
        button.isContentAreaFilled = false
        button.isFocusPainted = false
    }

    /** Removes the button's border and margin. */
    @JvmStatic
    fun configureButton(button: AbstractButton) {
        button.isBorderPainted = false
        button.margin = Insets(0, 0, 0, 0)
    }

    /** A list button: its text starts at the left and no focus mark is drawn. */
    @JvmStatic
    fun initButton(button: AbstractButton) {
        button.horizontalAlignment = SwingConstants.LEFT
        button.isFocusPainted = false
    }

    /** Applies the current look and feel to the component and everything in it. */
    @JvmStatic
    fun initComponent(c: Component) {
        // Needed after a look and feel change, for components made before it.
        SwingUtilities.updateComponentTreeUI(c)
    }

    @JvmStatic
    fun setOpaqueRecursively(c: Component, opaque: Boolean) {
        // Containers that are not JComponents are not changed, but their children are still
        // walked.
        if (c is JComponent) c.isOpaque = opaque
        if (c is Container) {
            for (child in c.components) setOpaqueRecursively(child, opaque)
        }
    }

    /** Centres the window on the screen. */
    @JvmStatic
    fun center(window: Window) {
        window.setLocationRelativeTo(null)
    }

    /** Centres the window over the component. */
    @JvmStatic
    fun locateNear(window: Window, c: Component) {
        window.setLocationRelativeTo(c)
    }

    /** The component's bounds in screen coordinates; it must be showing. */
    @JvmStatic
    fun getScreenBounds(c: Component): Rectangle = Rectangle(c.locationOnScreen, c.size)

    /**
     * Makes the button the default button of its root pane; a button not yet in a window becomes
     * it once it is added to one.
     */
    @JvmStatic
    fun setDefaultButton(button: JButton) {
        // rootPane is null until the button is inside a window's component tree.
        val root = button.rootPane
        if (root != null) {
            root.defaultButton = button
            return
        }
        button.addHierarchyListener(object : HierarchyListener {
            override fun hierarchyChanged(e: HierarchyEvent) {
                // Only parent changes count. The listener stays until a root pane is found, then
                // removes itself, so later moves never reset the default button.
                if (e.changeFlags and HierarchyEvent.PARENT_CHANGED.toLong() == 0L) return
                val r = button.rootPane ?: return
                r.defaultButton = button
                button.removeHierarchyListener(this)
            }
        })
    }

    /** Escape anywhere in the button's window runs [listener], as a click on the button would. */
    @JvmStatic
    fun setCancelButton(button: JButton, listener: ActionListener) {
        // The button itself is not clicked. The listener gets the key binding's event.
        bindEscape(button, JComponent.WHEN_IN_FOCUSED_WINDOW) { listener.actionPerformed(it) }
    }

    /** Escape anywhere in the component's window runs [action]. */
    @JvmStatic
    fun registerEscapeAction(c: JComponent, action: (ActionEvent) -> Unit) =
        bindEscape(c, JComponent.WHEN_IN_FOCUSED_WINDOW, action)

    /**
     * Same as registerEscapeAction.
     */
    @JvmStatic
    fun registerAction(c: JComponent, action: (ActionEvent) -> Unit) = registerEscapeAction(c, action)

    /**
     * Same as registerEscapeAction.
     */
    @JvmStatic
    fun bindKeyAction(c: JComponent, action: (ActionEvent) -> Unit) = registerEscapeAction(c, action)

    /** Escape runs [action] while the focus is inside the component. */
    @JvmStatic
    fun registerComponentAction(c: JComponent, action: (ActionEvent) -> Unit) =
        bindEscape(c, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, action)

    @JvmStatic
    fun bindKeyActionOnComponent(c: JComponent, action: (ActionEvent) -> Unit) = registerComponentAction(c, action)

    private fun bindEscape(c: JComponent, condition: Int, action: (ActionEvent) -> Unit) {
        // Only Escape without modifiers is bound. A second call on the same component replaces the
        // earlier action, because the action key is shared.
        c.getInputMap(condition).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), ESCAPE_ACTION)
        c.actionMap.put(ESCAPE_ACTION, object : AbstractAction() {
            override fun actionPerformed(e: ActionEvent) = action(e)
        })
    }
}
