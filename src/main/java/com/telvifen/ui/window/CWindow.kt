/*
 * Wraps one AWT window and makes it reachable both ways: the constructor registers the pair in
 * WindowRegistry, and getCWindow looks the wrapper up from the AWT side. Geometry and state
 * properties read and write the wrapped window directly, with nothing cached. The single listener
 * installed at construction routes each event first to the subclass hook, where one exists, then
 * to the one handler stored for that event. Options live in a map created on first use.
 */
package com.telvifen.ui.window

import com.telvifen.meta.CMetaData
import com.telvifen.type.CPoint
import com.telvifen.type.CRect
import com.telvifen.type.CSize
import com.telvifen.ui.AbstractSwingWidget
import java.awt.Component
import java.awt.Dimension
import java.awt.Image
import java.awt.Window
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import javax.swing.JComponent
import javax.swing.RootPaneContainer

/**
 * Swingのウィンドウ (JFrame / JDialog ...) を包む基底クラス.
 *
 * The wrapped [jWindow] is registered in [WindowRegistry], so the wrapper can be found from the AWT
 * window ([getCWindow]). Window events are passed to the handlers set with `setOnWindowXxx` (or
 * the `onWindowXxx` properties) and to the overridable `onWindowXxxEvent` methods.
 */
open class CWindow(jWindow: Window) : AbstractSwingWidget() {

    /** 内部のSwingウィンドウ */
    val jWindow: Window = jWindow
        /**
         * The JvmName frees the name getJWindow for the explicit function below, which would
         * otherwise clash with this property's getter.
         */
        @JvmName("jWindowValue") get

    fun getJWindow(): Window = jWindow

    //////////////////////////////////
    // option / meta
    /////////////////////////////////
    private var options: HashMap<Any, Any?>? = null

    /**
     * The map is built on the first write, so a window that never stores options holds none.
     */
    override fun put(key: Any, value: Any) {
        (options ?: HashMap<Any, Any?>().also { options = it })[key] = value
    }

    /**
     * A key stored with a null value reads as default too, because the elvis operator cannot tell
     * a null entry from a missing one.
     */
    override fun getOrDefault(key: Any, default: Any?): Any? = options?.get(key) ?: default

    /**
     * The cast is unchecked: asking for a type other than the one stored surfaces as
     * ClassCastException where the result is used, not here.
     */
    override fun <T> getOrPut(key: Any, defaultValue: () -> T): T {
        @Suppress("UNCHECKED_CAST")
        return (options ?: HashMap<Any, Any?>().also { options = it }).getOrPut(key, defaultValue) as T
    }

    override val metaData: CMetaData by lazy { CMetaData() }

    //////////////////////////////////
    // window events
    /////////////////////////////////
    var onWindowOpened: ((WindowEvent2) -> Unit)? = null
    var onWindowClosing: ((WindowEvent2) -> Unit)? = null
    var onWindowClosed: ((WindowEvent2) -> Unit)? = null
    var onWindowActivated: ((WindowEvent2) -> Unit)? = null
    var onWindowDeactivated: ((WindowEvent2) -> Unit)? = null
    var onWindowIconified: ((WindowEvent2) -> Unit)? = null
    var onWindowDeiconified: ((WindowEvent2) -> Unit)? = null

    /**
     * The JvmName avoids a clash with the property setter, which has the same JVM signature
     * setOnWindowOpened(Function1); the other six setters follow the same pattern.
     */
    @JvmName("setOnWindowOpenedFunc")
    fun setOnWindowOpened(f: (WindowEvent2) -> Unit) {
        onWindowOpened = f
    }

    @JvmName("setOnWindowClosingFunc")
    fun setOnWindowClosing(f: (WindowEvent2) -> Unit) {
        onWindowClosing = f
    }

    @JvmName("setOnWindowClosedFunc")
    fun setOnWindowClosed(f: (WindowEvent2) -> Unit) {
        onWindowClosed = f
    }

    @JvmName("setOnWindowActivatedFunc")
    fun setOnWindowActivated(f: (WindowEvent2) -> Unit) {
        onWindowActivated = f
    }

    @JvmName("setOnWindowDeactivatedFunc")
    fun setOnWindowDeactivated(f: (WindowEvent2) -> Unit) {
        onWindowDeactivated = f
    }

    @JvmName("setOnWindowIconifiedFunc")
    fun setOnWindowIconified(f: (WindowEvent2) -> Unit) {
        onWindowIconified = f
    }

    @JvmName("setOnWindowDeiconifiedFunc")
    fun setOnWindowDeiconified(f: (WindowEvent2) -> Unit) {
        onWindowDeiconified = f
    }

    /** ウィンドウが開いたとき (handlers set with [setOnWindowOpened] run after it) */
    protected open fun onWindowOpenedEvent() {}

    /** ウィンドウが閉じられようとしているとき (the close button) */
    protected open fun onWindowClosingEvent() {}

    /** ウィンドウが閉じた (破棄された) とき */
    protected open fun onWindowClosedEvent() {}

    init {
        swingComponent = jWindow
        // Registering in the constructor means even a window never shown can be found from its AWT
        // window through getCWindow.
        WindowRegistry.register(jWindow, this)
        jWindow.addWindowListener(object : WindowAdapter() {
            override fun windowOpened(e: WindowEvent) {
                // The subclass hook runs before the handler, so a handler sees whatever state the
                // hook has set.
                onWindowOpenedEvent()
                onWindowOpened?.invoke(WindowEvent2(e, this@CWindow))
            }

            override fun windowClosing(e: WindowEvent) {
                onWindowClosingEvent()
                onWindowClosing?.invoke(WindowEvent2(e, this@CWindow))
            }

            override fun windowClosed(e: WindowEvent) {
                onWindowClosedEvent()
                onWindowClosed?.invoke(WindowEvent2(e, this@CWindow))
            }

            // Activation, deactivation and iconify events have no overridable hook; only the
            // stored handler is called, when set.
            override fun windowActivated(e: WindowEvent) {
                onWindowActivated?.invoke(WindowEvent2(e, this@CWindow))
            }

            override fun windowDeactivated(e: WindowEvent) {
                onWindowDeactivated?.invoke(WindowEvent2(e, this@CWindow))
            }

            override fun windowIconified(e: WindowEvent) {
                onWindowIconified?.invoke(WindowEvent2(e, this@CWindow))
            }

            override fun windowDeiconified(e: WindowEvent) {
                onWindowDeiconified?.invoke(WindowEvent2(e, this@CWindow))
            }
        })
    }

    //////////////////////////////////
    // AbstractSwingWidget
    /////////////////////////////////
    override val swingMouseEventComponents: List<Component>
        get() = listOf(jWindow)

    override val swingKeyEventComponents: List<Component?>
        get() = listOf(jWindow)

    /** The root pane of the window (null for a plain AWT window). */
    val jComponent: JComponent?
        get() = (jWindow as? RootPaneContainer)?.rootPane

    override val window: CWindow
        get() = this

    override val x: Int get() = jWindow.x
    override val y: Int get() = jWindow.y
    override val width: Int get() = jWindow.width
    override val height: Int get() = jWindow.height

    /**
     * Renamed on the JVM because the width property's getter already compiles to getWidth();
     * Kotlin callers see both names.
     */
    @JvmName("widthValue")
    fun getWidth(): Int = width

    @JvmName("heightValue")
    fun getHeight(): Int = height

    /**
     * Null while not showing, because AWT's getLocationOnScreen throws
     * IllegalComponentStateException for a component that is not on screen.
     */
    override val locationOnScreen: CPoint?
        get() = if (jWindow.isShowing) jWindow.locationOnScreen.let { CPoint(it.x, it.y) } else null

    /**
     * Pairs the on-screen origin with the current size: a window shown at 100,50 sized 300x200
     * gives the rect 100,50,300,200.
     */
    override val rectOnScreen: CRect?
        get() = locationOnScreen?.let { CRect(it.x, it.y, width, height) }

    override var rect: CRect
        get() = CRect(x, y, width, height)
        set(v) = jWindow.setBounds(v.x, v.y, v.width, v.height)

    @JvmName("rectValue")
    fun getRect(): CRect = rect

    override var size: CSize
        get() = CSize(width, height)
        set(v) = jWindow.setSize(v.width, v.height)

    @JvmName("sizeValue")
    fun getSize(): CSize = size

    @JvmName("setSizeValue")
    fun setSize(v: CSize) {
        size = v
    }

    /**
     * Plain-int overload that writes straight to jWindow, so a subclass override of the size
     * property is bypassed here.
     */
    fun setSize(w: Int, h: Int) = jWindow.setSize(w, h)

    override var location: CPoint
        get() = CPoint(x, y)
        set(v) = jWindow.setLocation(v.x, v.y)

    @JvmName("locationValue")
    fun getLocation(): CPoint = location

    @JvmName("setLocationValue")
    fun setLocation(v: CPoint) {
        location = v
    }

    fun setLocation(x: Int, y: Int) = jWindow.setLocation(x, y)

    /** 最小サイズ */
    var minSize: CSize
        get() = CSize(jWindow.minimumSize)
        set(v) {
            jWindow.minimumSize = Dimension(v.width, v.height)
        }

    @JvmName("setMinSizeValue")
    fun setMinSize(v: CSize) {
        minSize = v
    }

    override fun requestFocus() {
        jWindow.requestFocus()
    }

    //////////////////////////////////
    // state
    /////////////////////////////////
    open var isVisible: Boolean
        get() = jWindow.isVisible
        set(v) {
            jWindow.isVisible = v
        }

    @JvmName("isVisibleValue")
    fun isVisible(): Boolean = isVisible

    @JvmName("setVisibleValue")
    fun setVisible(v: Boolean) {
        isVisible = v
    }

    val isShowing: Boolean
        get() = jWindow.isShowing

    var isAlwaysOnTop: Boolean
        get() = jWindow.isAlwaysOnTop
        set(v) {
            jWindow.isAlwaysOnTop = v
        }

    @JvmName("setAlwaysOnTopValue")
    fun setAlwaysOnTop(v: Boolean) {
        isAlwaysOnTop = v
    }

    /** ウィンドウのアイコン (the first of its icon images) */
    var iconImage: Image?
        get() = jWindow.iconImages.firstOrNull()
        set(v) {
            // Null clears every icon image; otherwise the whole list becomes just this one image,
            // so other sizes set directly on jWindow are dropped.
            jWindow.iconImages = if (v == null) emptyList() else listOf(v)
        }

    fun show() {
        // Goes through the open isVisible property, so a subclass that overrides it also governs
        // show and hide.
        isVisible = true
    }

    fun hide() {
        isVisible = false
    }

    fun pack() = jWindow.pack()

    /** 閉じて資源を解放する; the window closed event follows. */
    open fun dispose() = jWindow.dispose()

    fun toFront() = jWindow.toFront()

    fun setLocationRelativeTo(c: Component?) = jWindow.setLocationRelativeTo(c)

    /**
     * Open so subclasses can revalidate their own content first, as CFrame does before calling
     * this.
     */
    open fun revalidate() {
        jWindow.revalidate()
    }

    open fun repaint() {
        jWindow.repaint()
    }

    override fun toString(): String = "${javaClass.simpleName}@${Integer.toHexString(hashCode())}"

    /**
     * Calls [f] for every key pressed while the focus is inside this window, until the window is
     * closed.
     */
    @JvmName("setOnKeyPressedFunc")
    fun setOnKeyPressed(f: (com.telvifen.ui.event.CKeyEvent) -> Unit) {
        // The dispatcher is global: it sees key events from every window before normal dispatch,
        // hence the window check below.
        val focusManager = java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager()
        val dispatcher = java.awt.KeyEventDispatcher { e ->
            val source = e.component
            // True for the window itself or any component whose window ancestor is this window.
            val inWindow = source === jWindow || (source != null && javax.swing.SwingUtilities.getWindowAncestor(source) === jWindow)
            // Only KEY_PRESSED events whose key code CKeyCode maps to a value reach f; unmapped
            // keys are ignored silently.
            if (inWindow && e.id == java.awt.event.KeyEvent.KEY_PRESSED && com.telvifen.ui.event.CKeyCode.keyCodeToCKeyCode(e.keyCode) != null) {
                f(com.telvifen.ui.event.CKeyEvent(e))
            }
            // Returning false lets the event continue through normal dispatch, so f observes keys
            // without consuming them.
            false
        }
        // Each call adds another dispatcher and earlier ones stay, so calling twice runs both
        // handlers; removal waits for windowClosed, so a merely hidden window keeps them.
        focusManager.addKeyEventDispatcher(dispatcher)
        jWindow.addWindowListener(object : WindowAdapter() {
            override fun windowClosed(e: WindowEvent) = focusManager.removeKeyEventDispatcher(dispatcher)
        })
    }

    /** Calls [f] for each key typed while the window has the focus. */
    @JvmName("setOnKeyTypedFunc")
    fun setOnKeyTyped(f: (com.telvifen.ui.event.CKeyEvent) -> Unit) {
        // Unlike setOnKeyPressed this is a plain key listener on the window with no key-code
        // filter; it receives only key events dispatched to the window itself, not to a focused
        // child.
        jWindow.addKeyListener(object : java.awt.event.KeyAdapter() {
            override fun keyTyped(e: java.awt.event.KeyEvent) = f(com.telvifen.ui.event.CKeyEvent(e))
        })
    }

    companion object {
        /** The wrapper of an AWT window, null when it has none. */
        fun getCWindow(window: Window): CWindow? = WindowRegistry.find(window)
    }
}
