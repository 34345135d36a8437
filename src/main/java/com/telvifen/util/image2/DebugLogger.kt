/*
 * Tracks input through one global AWT event listener installed once. The listener records the last
 * input and mouse events, the time of the last input, and the keys held down with the time each
 * was first pressed. Queries about held keys, mouse buttons and the component under the mouse read
 * that state, while keyboardState and isModifierPressed read ModifierKeyTracker instead. The rest
 * are window helpers: a main and a quit window set by callers, a weak set of registered windows,
 * focus lookups, bringing windows to the front and fitting a rectangle onto a screen. enable and
 * disable switch logging of every tracked event except mouse moves and drags.
 */
package com.telvifen.util.image2

import com.telvifen.util.log.AppLogger
import java.awt.AWTEvent
import java.awt.Component
import java.awt.Container
import java.awt.Dialog
import java.awt.EventQueue
import java.awt.Frame
import java.awt.GraphicsEnvironment
import java.awt.KeyboardFocusManager
import java.awt.MouseInfo
import java.awt.Point
import java.awt.Rectangle
import java.awt.Toolkit
import java.awt.Window
import java.awt.event.InputEvent
import java.awt.event.KeyEvent
import java.awt.event.KeyListener
import java.awt.event.MouseEvent
import java.util.Collections
import java.util.WeakHashMap
import javax.swing.JComponent
import javax.swing.SwingUtilities

/**
 * AWT の入力イベントを監視して、マウス位置・押下中のキー・最後の入力時刻などの入力状態を保持する。
 * ウィンドウの検索・前面化などの補助と、有効時 ([enable]) の入力イベントのログ出力も行う。
 */
object DebugLogger {
    val instance get() = this

    /**
     * Checked both before and inside the lock in install, so the listener is added only once;
     * volatile lets the unlocked check see another thread's write.
     */
    @Volatile
    private var installed = false
    @Volatile
    private var logging = false

    /** 押下中のキーコードと押した時刻 */
    private val pressedKeyTimes = LinkedHashMap<Int, Long>()
    private var lastMouseEvent: MouseEvent? = null
    private var lastInputEvent: InputEvent? = null
    /**
     * Milliseconds since the epoch of the last input event; 0 until one arrives.
     */
    private var lastInputMillis = 0L

    private var mainWindow: Window? = null
    private var quitWindow: Window? = null
    /**
     * Held weakly: a registered window that nothing else references drops out even without
     * unregisterWindow.
     */
    private val registeredWindows: MutableSet<Window> = Collections.newSetFromMap(WeakHashMap())

    /**
     * Starts the input tracking that the GUI helpers read. The tracking goes through AWT events
     * whatever [flag] asks for: no native input hook is used.
     */
    fun setNativeFlag(@Suppress("UNUSED_PARAMETER") flag: Boolean) {
        install()
    }

    private fun install() {
        // Fast path without locking once installed.
        if (installed) return
        synchronized(this) {
            if (installed) return
            installed = true
            // Also starts the modifier tracking that keyboardState and isModifierPressed read.
            ModifierKeyTracker.install()
            // Window focus events are included only so that losing focus can clear the pressed-key
            // table.
            Toolkit.getDefaultToolkit().addAWTEventListener(
                { ev -> track(ev) },
                AWTEvent.KEY_EVENT_MASK or AWTEvent.MOUSE_EVENT_MASK or AWTEvent.MOUSE_MOTION_EVENT_MASK or
                    AWTEvent.MOUSE_WHEEL_EVENT_MASK or AWTEvent.WINDOW_FOCUS_EVENT_MASK
            )
        }
    }

    private fun track(ev: AWTEvent) {
        // Only key and mouse events update the last-input time; focus events do not.
        if (ev is InputEvent) {
            lastInputEvent = ev
            lastInputMillis = System.currentTimeMillis()
        }
        when (ev) {
            is KeyEvent -> synchronized(pressedKeyTimes) {
                when (ev.id) {
                    // putIfAbsent keeps the first press time while auto-repeat sends more
                    // KEY_PRESSED events, so isKeyHeld measures from the real press.
                    KeyEvent.KEY_PRESSED -> pressedKeyTimes.putIfAbsent(ev.keyCode, System.currentTimeMillis())
                    KeyEvent.KEY_RELEASED -> pressedKeyTimes.remove(ev.keyCode)
                }
            }
            is MouseEvent -> lastMouseEvent = ev
            else -> if (ev.id == java.awt.event.WindowEvent.WINDOW_LOST_FOCUS) {
                // Releases that happen while no window of ours has focus never arrive.
                synchronized(pressedKeyTimes) { pressedKeyTimes.clear() }
            }
        }
        // Moves and drags are left out of the log because they arrive continuously.
        if (logging && ev.id != MouseEvent.MOUSE_MOVED && ev.id != MouseEvent.MOUSE_DRAGGED) {
            AppLogger.debug("[input] $ev")
        }
    }

    /** 入力イベントのログ出力を開始する */
    fun enable() {
        // Installs first so there are events to log.
        install()
        logging = true
    }

    /** 入力イベントのログ出力を止める */
    fun disable() {
        logging = false
    }

    /**
     * Adds [listener] to [component]; without a component it gets the key events of every window.
     */
    fun addKeyListener(component: Component?, listener: KeyListener) {
        if (component != null) {
            component.addKeyListener(listener)
            return
        }
        // This global listener is never removed, and each call without a component adds another
        // one.
        Toolkit.getDefaultToolkit().addAWTEventListener({ ev ->
            if (ev is KeyEvent) {
                when (ev.id) {
                    KeyEvent.KEY_PRESSED -> listener.keyPressed(ev)
                    KeyEvent.KEY_RELEASED -> listener.keyReleased(ev)
                    KeyEvent.KEY_TYPED -> listener.keyTyped(ev)
                }
            }
        }, AWTEvent.KEY_EVENT_MASK)
    }

    /**
     * Runs [action] on the UI thread whenever [keyCode] is pressed with exactly the given
     * Ctrl / Shift / Alt state.
     */
    fun runCheck(keyCode: Int, ctrl: Boolean, shift: Boolean, alt: Boolean, action: () -> Unit) {
        install()
        // The modifier state must match exactly: with ctrl true and shift false, Ctrl+Shift+key
        // does not fire.
        Toolkit.getDefaultToolkit().addAWTEventListener({ ev ->
            if (ev is KeyEvent && ev.id == KeyEvent.KEY_PRESSED && ev.keyCode == keyCode &&
                ev.isControlDown == ctrl && ev.isShiftDown == shift && ev.isAltDown == alt
            ) {
                // Deferred with invokeLater, so the action runs after the current key event has
                // been dispatched.
                SwingUtilities.invokeLater(action)
            }
        }, AWTEvent.KEY_EVENT_MASK)
    }

    // ------------------------------------------------------------------ input state

    /** 最後のマウスイベントの位置 (そのコンポーネントの座標) */
    fun mousePosition(): Point? = lastMouseEvent?.point

    /**
     * Read live from the pointer rather than from tracked events, so it stays current even outside
     * this application's windows.
     */
    fun screenMousePosition(): Point? = MouseInfo.getPointerInfo()?.location

    /** マウスカーソルの下にある一番深いコンポーネント */
    fun componentUnderMouse(): Component? {
        val p = screenMousePosition() ?: return null
        // Where windows overlap, the last showing window in the list whose bounds contain the
        // point is used.
        val window = Window.getWindows().lastOrNull { it.isShowing && it.bounds.contains(p) } ?: return null
        // Converts p in place into that window's coordinates.
        SwingUtilities.convertPointFromScreen(p, window)
        return SwingUtilities.getDeepestComponentAt(window, p.x, p.y)
    }

    /** フォーカスのあるウィンドウのうち、マウスカーソルの下にあるコンポーネント */
    fun focusedComponentAtMouse(): Component? {
        // Unlike componentUnderMouse, the point may lie outside the focused window, in which case
        // getDeepestComponentAt returns null.
        val window = KeyboardFocusManager.getCurrentKeyboardFocusManager().focusedWindow ?: return null
        val p = screenMousePosition() ?: return null
        SwingUtilities.convertPointFromScreen(p, window)
        return SwingUtilities.getDeepestComponentAt(window, p.x, p.y)
    }

    fun lastInputTime(): Long = lastInputMillis

    /** 最後の入力イベントの修飾キー (InputEvent.getModifiers の形式) */
    @Suppress("DEPRECATION")
    fun modifierState(): Int = lastInputEvent?.modifiers ?: 0

    /** 最後の入力イベントの修飾キー (InputEvent.getModifiersEx の形式) */
    fun keyModifiers(): Int = lastInputEvent?.modifiersEx ?: 0

    /** 押下中のマウスボタン (BUTTON1_DOWN_MASK など) */
    fun mouseButtons(): Int = keyModifiers() and
        (InputEvent.BUTTON1_DOWN_MASK or InputEvent.BUTTON2_DOWN_MASK or InputEvent.BUTTON3_DOWN_MASK)

    /**
     * AWT's own timestamp of the most recently dispatched event, separate from lastInputMillis.
     */
    fun eventTimestamp(): Long = EventQueue.getMostRecentEventTime()

    /**
     * Copied under the lock, so callers get a snapshot in press order.
     */
    fun pressedKeys(): IntArray = synchronized(pressedKeyTimes) { pressedKeyTimes.keys.toIntArray() }

    fun getPressedKeyCodes(): IntArray = pressedKeys()

    /** [keyCode] が押下中で、[modifiers] (getModifiersEx 形式) の修飾キーもすべて押されている */
    fun isKeyDown(keyCode: Int, modifiers: Int): Boolean {
        val down = synchronized(pressedKeyTimes) { pressedKeyTimes.containsKey(keyCode) }
        // Example: isKeyDown(VK_S, CTRL_DOWN_MASK) is true while S is in the pressed table and
        // Control is reported held; any extra held modifiers do not matter.
        return down && (keyboardState() and modifiers) == modifiers
    }

    fun isModifierPressed(key: Int): Boolean = ModifierKeyTracker.getPressedModifiers().contains(key)

    /** 押下中の修飾キー (getModifiersEx 形式) */
    fun keyboardState(): Int {
        var state = 0
        for (code in ModifierKeyTracker.getPressedModifiers()) {
            // Modifier key codes become getModifiersEx masks, and other codes add nothing.
            // Example: Shift and Ctrl held give SHIFT_DOWN_MASK or CTRL_DOWN_MASK.
            state = state or when (code) {
                KeyEvent.VK_SHIFT -> InputEvent.SHIFT_DOWN_MASK
                KeyEvent.VK_CONTROL -> InputEvent.CTRL_DOWN_MASK
                KeyEvent.VK_ALT -> InputEvent.ALT_DOWN_MASK
                KeyEvent.VK_META -> InputEvent.META_DOWN_MASK
                else -> 0
            }
        }
        return state
    }

    /** いずれかのキーが [millis] ミリ秒以上押され続けている */
    fun isKeyHeld(millis: Int): Boolean {
        val now = System.currentTimeMillis()
        // Example: with millis 500, a key first pressed 600 ms ago counts.
        return synchronized(pressedKeyTimes) { pressedKeyTimes.values.any { now - it >= millis } }
    }

    /** モーダルダイアログが表示中で、他のウィンドウへの入力がふさがれている */
    fun isInputBlocked(): Boolean =
        Window.getWindows().any { it is Dialog && it.isModal && it.isShowing }

    // ------------------------------------------------------------------ windows

    /** アプリケーションのメインウィンドウ ([detach] で登録したもの) */
    fun getWindow(): Window? = mainWindow

    /** [window] をアプリケーションのメインウィンドウとして登録する */
    fun detach(window: Window) {
        // Only stores the reference; frame() falls back to it when no frame is active.
        mainWindow = window
    }

    /** 終了要求 (macOS の Quit) を受けるウィンドウ */
    fun getQuitWindow(): Window? = quitWindow

    fun setQuitWindow(window: Window) {
        quitWindow = window
    }

    fun registerWindow(window: Window) {
        registeredWindows.add(window)
    }

    fun allWindows(): Array<Window> = Window.getWindows()

    fun activeWindow(): Window? = KeyboardFocusManager.getCurrentKeyboardFocusManager().activeWindow

    fun focusOwner(): Component? = KeyboardFocusManager.getCurrentKeyboardFocusManager().focusOwner

    fun activeComponent(): Component? = KeyboardFocusManager.getCurrentKeyboardFocusManager().permanentFocusOwner

    /**
     * True while one of this application's windows is the active window.
     */
    fun isAppActive(): Boolean = activeWindow() != null

    /** アクティブなウィンドウを持つフレーム (ダイアログなら持ち主をたどる) */
    fun findActiveFrame(): Frame? {
        var w: Window? = activeWindow()
        // Walks owners up from the active window to the first Frame; a dialog with no frame among
        // its owners gives null.
        while (w != null && w !is Frame) w = w.owner
        return w as Frame?
    }

    /**
     * The frame to own new windows: the active one, else the main window, else a registered or
     * any other showing frame.
     */
    fun frame(): Frame? =
        findActiveFrame()
            ?: (mainWindow as? Frame)?.takeIf { it.isShowing }
            ?: registeredWindows.filterIsInstance<Frame>().firstOrNull { it.isShowing }
            ?: Frame.getFrames().firstOrNull { it.isShowing }

    /** 一番手前のウィンドウ (フォーカスのあるもの、なければアクティブなもの、なければ [frame]) */
    fun topWindow(): Window? =
        KeyboardFocusManager.getCurrentKeyboardFocusManager().focusedWindow ?: activeWindow() ?: frame()

    /** 常に手前に表示されている (always on top) ウィンドウ */
    fun topmostWindow(): Window? = Window.getWindows().lastOrNull { it.isShowing && it.isAlwaysOnTop }

    /**
     * A Window is its own window; any other component maps to its nearest window ancestor.
     */
    fun windowForComponent(component: Component?): Window? =
        if (component == null) null else component as? Window ?: SwingUtilities.getWindowAncestor(component)

    fun isComponentVisible(component: Component): Boolean = component.isShowing

    fun isAncestorOf(anc: Component?, desc: Component?): Boolean =
        anc != null && desc != null && SwingUtilities.isDescendingFrom(desc, anc)

    fun disposeFrame(frame: Frame?) {
        frame?.dispose()
    }

    /** [window] を [parent] の前に出してフォーカスを移す */
    fun bringWindowsToFront(window: Window, parent: Window) {
        // The parent is raised first, so the window raised after it ends up in front of it.
        if (parent.isShowing) parent.toFront()
        requestWindowFocusComponent(window)
    }

    fun requestWindowFocusComponent(window: Window) {
        window.toFront()
        window.requestFocus()
    }

    fun requestWindowFocus(window: Window?) {
        if (window != null) requestWindowFocusComponent(window)
    }

    /** [rectangle] がいずれかの画面に収まるよう、位置 (と大きすぎれば大きさ) を直す */
    fun moveToScreen(rectangle: Rectangle) {
        // The bounds of each screen's default configuration, in virtual-screen coordinates.
        val screens = GraphicsEnvironment.getLocalGraphicsEnvironment().screenDevices.map { it.defaultConfiguration.bounds }
        // With no screens, the rectangle is left unchanged.
        if (screens.isEmpty()) return
        val center = Point(rectangle.centerX.toInt(), rectangle.centerY.toInt())
        // The screen that holds the rectangle's centre is used, or else the first screen.
        val screen = screens.firstOrNull { it.contains(center) } ?: screens.first()
        // Shrinking first keeps the coerceIn ranges below valid, because a width no larger than
        // the screen keeps the upper bound at or above screen.x.
        rectangle.width = minOf(rectangle.width, screen.width)
        rectangle.height = minOf(rectangle.height, screen.height)
        // Example: on a 1920x1080 screen at 0,0, a rectangle at x=1800 with width 400 moves to
        // x=1520, so its right edge stays on the screen.
        rectangle.x = rectangle.x.coerceIn(screen.x, screen.x + screen.width - rectangle.width)
        rectangle.y = rectangle.y.coerceIn(screen.y, screen.y + screen.height - rectangle.height)
    }

    /** [component] とその子孫のフォーカス可否を [focusable] にする */
    fun wrapComponent(component: JComponent, focusable: Boolean): Component {
        setFocusable(component, focusable)
        return component
    }

    private fun setFocusable(c: Component, focusable: Boolean) {
        c.isFocusable = focusable
        // Recurses so that every descendant gets the same focusability.
        if (c is Container) c.components.forEach { setFocusable(it, focusable) }
    }

    fun unregisterWindow(window: Window) {
        registeredWindows.remove(window)
    }
}
