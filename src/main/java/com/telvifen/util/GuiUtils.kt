/*
 * Gathers GUI helpers in one singleton: modifier masks, key codes and key names fixed once at load
 * time from ResourceUtils.isMacFlagH, and queries of input state, focus and windows that delegate
 * to DebugLogger. AWT components and windows returned by DebugLogger are mapped back to the app's
 * widget and window types through WidgetLookup and WindowRegistry. Frame lookups chain together:
 * getMainCFrame tries the active CFrame and then topCFrame, and bringWindowsToFront takes its
 * default parent from that chain. SplashWindow builds an undecorated, transparent dialog that
 * paints a stretched image with right-aligned text over it.
 */
package com.telvifen.util

import com.telvifen.graphics.CImage
import com.telvifen.graphics.HiDPIUtils
import com.telvifen.type.CColor
import com.telvifen.type.CFont
import com.telvifen.type.CPoint
import com.telvifen.type.CRect
import com.telvifen.type.CSize
import com.telvifen.ui.AbstractSwingWidget
import com.telvifen.ui.CPainter
import com.telvifen.ui.CWidget
import com.telvifen.ui.WidgetLookup
import com.telvifen.ui.control.CButton
import com.telvifen.ui.control.CCustomPaintComponent
import com.telvifen.ui.event.CKeyCode
import com.telvifen.ui.window.CDialog
import com.telvifen.ui.window.CFrame
import com.telvifen.ui.window.CWindow
import com.telvifen.ui.window.WindowRegistry
import com.telvifen.util.image2.DebugLogger
import com.telvifen.util.log.AppLogger
import java.awt.Color
import java.awt.Component
import java.awt.Event
import java.awt.Frame
import java.awt.GraphicsEnvironment
import java.awt.Rectangle
import java.awt.Window
import java.awt.event.KeyEvent
import java.awt.event.KeyListener
import javax.swing.AbstractButton
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JLayeredPane
import javax.swing.JToolBar
import jp.lanlanex.ui.frame.RootPaneHolder
import jp.lanlanex.util.SwingUtil

object GuiUtils {
    /**
     * Returns the object itself, so callers that write GuiUtils.instance reach the same singleton.
     */
    val instance get() = this

    init {
        // Runs once, on first access to GuiUtils, and before the mask fields below are computed,
        // because Kotlin runs initializers and init blocks in declaration order.
        Activator.activate()
    }

    /**
     * Band widths, in clockwise order from the top, that isNearScreenEdge measures inward from
     * each screen edge.
     */
    class Insets2(val top: Int, val right: Int, val bottom: Int, val left: Int)

    /**
     * The JvmName renames the getter so it does not clash on the JVM with getCtrlMask() below,
     * which returns the same value. With isMacFlagH set, the ctrl and meta roles swap, so ctrlMask
     * becomes META_MASK.
     */
    @get:JvmName("ctrlMaskValue")
    val ctrlMask: Int = if (ResourceUtils.isMacFlagH) Event.META_MASK else Event.CTRL_MASK
    @get:JvmName("altMaskValue")
    val altMask: Int = if (ResourceUtils.isMacFlagH) Event.ALT_MASK else Event.ALT_MASK
    @get:JvmName("metaMaskValue")
    val metaMask: Int = if (ResourceUtils.isMacFlagH) Event.CTRL_MASK else Event.META_MASK
    @get:JvmName("shiftMaskValue")
    val shiftMask: Int = Event.SHIFT_MASK

    fun getCtrlMask(): Int = ctrlMask
    fun getAltMask(): Int = altMask
    fun getMetaMask(): Int = metaMask
    fun getShiftMask(): Int = shiftMask

    /** マウスボタンと AltGraph の拡張修飾子 (*_DOWN_MASK) */
    val leftButtonMask: Int = java.awt.event.InputEvent.BUTTON1_DOWN_MASK
    val middleButtonMask: Int = java.awt.event.InputEvent.BUTTON2_DOWN_MASK
    val rightButtonMask: Int = java.awt.event.InputEvent.BUTTON3_DOWN_MASK
    val altGraphMask: Int = java.awt.event.InputEvent.ALT_GRAPH_DOWN_MASK

    /**
     * Same swap as the legacy masks, applied to the extended *_DOWN_MASK values.
     */
    val ctrlDownMask: Int = if (ResourceUtils.isMacFlagH) java.awt.event.InputEvent.META_DOWN_MASK else java.awt.event.InputEvent.CTRL_DOWN_MASK
    val altDownMask: Int = if (ResourceUtils.isMacFlagH) java.awt.event.InputEvent.ALT_DOWN_MASK else java.awt.event.InputEvent.ALT_DOWN_MASK
    val metaDownMask: Int = if (ResourceUtils.isMacFlagH) java.awt.event.InputEvent.CTRL_DOWN_MASK else java.awt.event.InputEvent.META_DOWN_MASK
    val shiftDownMask: Int = java.awt.event.InputEvent.SHIFT_DOWN_MASK

    /**
     * The display names follow the same swap, so with the flag set "Command" pairs with ctrlMask
     * as META.
     */
    val commandKeyName: String = if (ResourceUtils.isMacFlagH) "Command" else "Ctrl"
    val optionKeyName: String = if (ResourceUtils.isMacFlagH) "Option" else "Alt"
    val controlKeyName: String = if (ResourceUtils.isMacFlagH) "Control" else "Meta"
    val shiftKeyName: String = "Shift"

    /**
     * Kept in step with ctrlMask: VK_META with the flag set, VK_CONTROL otherwise.
     */
    val commandKeyCode: Int = if (ResourceUtils.isMacFlagH) KeyEvent.VK_META else KeyEvent.VK_CONTROL
    private val optionKeyCode: Int = if (ResourceUtils.isMacFlagH) KeyEvent.VK_ALT else KeyEvent.VK_ALT
    private val ctrlKeyCode: Int = if (ResourceUtils.isMacFlagH) KeyEvent.VK_CONTROL else KeyEvent.VK_META
    val shiftKeyCode: Int = KeyEvent.VK_SHIFT

    /** メニューショートカットの修飾キー (Command / Ctrl) のキーコード */
    fun menuShortcutKey(): Int = commandKeyCode

    fun setNativeFlag(flag: Boolean = false) {
        DebugLogger.setNativeFlag(flag)
    }

    fun addGlobalKeyListener(listener: KeyListener) {
        addKeyListener(null, listener)
    }

    fun addKeyListener(component: Component?, listener: KeyListener) {
        DebugLogger.addKeyListener(component, listener)
    }

    val mousePosition: CPoint?
        get() = DebugLogger.mousePosition()?.let { CPoint(it) }

    val componentUnderMouse: AbstractSwingWidget?
        get() {
            // Null when no AWT component is under the mouse; otherwise WidgetLookup maps it to its
            // owning widget.
            val awtComp = DebugLogger.componentUnderMouse() ?: return null
            return WidgetLookup.findOwner(awtComp)
        }

    val lastInputTime: Long
        get() = DebugLogger.lastInputTime()

    val isCtrlDown: Boolean
        get() = (DebugLogger.modifierState() and ctrlMask) != 0

    val screenMousePosition: CPoint?
        get() = DebugLogger.screenMousePosition()?.let { CPoint(it) }

    val focusedComponentAtMouse: AbstractSwingWidget?
        get() {
            val awtComp = DebugLogger.focusedComponentAtMouse() ?: return null
            return WidgetLookup.findOwner(awtComp)
        }

    val keyModifiers: Int
        get() = DebugLogger.keyModifiers()

    val mouseButtons: Int
        get() = DebugLogger.mouseButtons()

    val eventTimestamp: Long
        get() = DebugLogger.eventTimestamp()

    fun isKeyDown(keyCode: Int, modifiers: Int = 0): Boolean =
        DebugLogger.isKeyDown(keyCode, modifiers)

    fun isKeyDown(keyCode: CKeyCode, modifiers: Int = 0): Boolean =
        DebugLogger.isKeyDown(keyCode.vkCode, modifiers)

    /**
     * Passes the default modifiers of 0.
     */
    fun isKeyPressed(keyCode: Int): Boolean = isKeyDown(keyCode)

    fun isKeyPressed(keyCode: CKeyCode): Boolean = isKeyDown(keyCode)

    val pressedKeys: IntArray
        get() = DebugLogger.pressedKeys()

    fun isInputBlocked(): Boolean =
        DebugLogger.isInputBlocked()

    /** The user interface is busy (its input is blocked by work in progress). */
    fun isBusy(): Boolean = isInputBlocked()

    fun isModifierPressed(key: Int): Boolean =
        DebugLogger.isModifierPressed(key)

    fun getKeyboardState(): Int =
        DebugLogger.keyboardState()

    fun disableInputMethodFor(component: AbstractSwingWidget) {
        // Any failure, including the assertion inside disableInputMethod, is printed and not
        // rethrown.
        try { disableInputMethod(component.swingComponent) } catch (e: Throwable) { e.printStackTrace() }
    }

    fun disableInputMethod(comp: Component) {
        try {
            // Checked only when JVM assertions are enabled; the AssertionError is then caught
            // below and printed, so input methods stay enabled.
            assert(comp.parent != null) { "Parent of comp must not be null @setAsciiMode(comp)" }
            // Null removes any character-subset restriction from the input context before input
            // methods are switched off.
            comp.inputContext.setCharacterSubsets(null)
            // Input methods are then turned off so keys go straight to the component.
            comp.enableInputMethods(false)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * The default parent is looked up again on every call through getMainCFrame. With no parent,
     * the window only gets a focus request.
     */
    fun bringWindowsToFront(window: CWindow, parent: CWindow? = getMainCFrame()) {
        if (parent != null) {
            DebugLogger.bringWindowsToFront(window.jWindow, parent.jWindow)
        } else {
            DebugLogger.requestWindowFocusComponent(window.jWindow)
        }
    }

    fun bringWindowsToFront(window: Window, parent: Window? = getMainCFrame()?.jWindow) {
        if (parent != null) {
            DebugLogger.bringWindowsToFront(window, parent)
        } else {
            DebugLogger.requestWindowFocusComponent(window)
        }
    }

    /**
     * Hands the name, window, position and parent to UUConfig.saveWindowBounds.
     */
    fun showDialog(name: String, window: CWindow, x: Int, y: Int, parent: CWindow?) {
        UUConfig.instance.saveWindowBounds(name, window, x, y, parent)
    }

    /**
     * The JvmName avoids a clash with getTopFrame(). Each read runs getOrCreateTopFrame again, so
     * two reads can return different Frame objects.
     */
    val topFrame: Frame?
        @JvmName("topFrameValue") get() = getOrCreateTopFrame()

    fun getTopFrame(): Frame? = topFrame

    private fun getOrCreateTopFrame(): Frame? {
        // When isMacFlagJ is set and the active window is a dialog, a new, not yet shown Frame
        // with always-on-top set is returned in place of DebugLogger's frame, and every call
        // creates another one.
        if (ResourceUtils.isMacFlagJ) {
            val owner = DebugLogger.activeWindow()
            if (owner is JDialog || owner is CDialog) {
                return Frame().apply { isAlwaysOnTop = true }
            }
        }
        return DebugLogger.frame()
    }

    fun getFrame(): Frame? = getDefaultFrame()

    private fun getDefaultFrame(): Frame? {
        val owner = DebugLogger.activeWindow()
        // Unlike getOrCreateTopFrame, this check ignores isMacFlagJ and also matches
        // CFrame.CFrameMarker owners.
        if (owner is JDialog || owner is CDialog || owner is CFrame.CFrameMarker) {
            return Frame().apply { isAlwaysOnTop = true }
        }
        return DebugLogger.frame()
    }

    val topCFrame: CFrame?
        get() = getOrCreateCFrame()

    fun getCFrame(): CFrame? = getMainCFrame()

    fun getMainFrame(): CFrame? = getMainCFrame()

    private fun getOrCreateCFrame(): CFrame? {
        if (ResourceUtils.isMacFlagJ) {
            val owner = DebugLogger.activeWindow()
            if (owner is JDialog || owner is CDialog) {
                return CFrame().apply { isAlwaysOnTop = true }
            }
        }
        // Null when DebugLogger has no frame or the registry entry for that frame is not a CFrame.
        val frame = DebugLogger.frame() ?: return null
        return WindowRegistry.find(frame) as? CFrame
    }

    val topSwingWindow: Window?
        get() = try {
            DebugLogger.topWindow()
        } catch (e: Throwable) {
            if (DebugUtil.isLocalDebug) {
                e.printStackTrace()
            } else {
                AppLogger.instance.warn("error at UUGui # topSwingWindow ")
            }
            topFrame
        }

    /** 最前面のウィンドウ ([topSwingWindow]) */
    val topWindow: Window?
        @JvmName("topWindowValue") get() = topSwingWindow

    fun getTopWindow(): Window? = topSwingWindow

    fun findCxWindow(): CWindow? {
        val top = DebugLogger.topWindow()
        assert(top?.isShowing ?: true)
        // A showing top window that WindowRegistry does not know is logged, and the first
        // registered ownerless window, in Window.getOwnerlessWindows order, is returned instead,
        // or null if none is registered.
        if (top != null && WindowRegistry.find(top) == null) {
            AppLogger.instance.error("not cx frame is top : $top")
            for (own in Window.getOwnerlessWindows()) {
                val wnd = WindowRegistry.find(own)
                if (wnd != null) return wnd
            }
            return null
        } else if (top == null) {
            return null
        } else {
            return WindowRegistry.find(top)
        }
    }

    fun registerWindow(window: Window) {
        DebugLogger.registerWindow(window)
    }

    fun getAllWindows(): Array<Window> = DebugLogger.allWindows()

    fun getActiveWindow(): Window? = DebugLogger.activeWindow()

    fun isComponentVisible(component: Component): Boolean = DebugLogger.isComponentVisible(component)

    fun disposeFrame(frame: CFrame) {
        DebugLogger.disposeFrame(frame.jFrame)
    }

    fun getActiveCFrame(): CFrame? = findActiveCFrame()

    val currentActiveCFrame: CFrame?
        get() = findActiveCFrame()

    fun findActiveCFrame(): CFrame? {
        if (ResourceUtils.isMacFlagJ) {
            val owner = DebugLogger.activeWindow()
            if (owner is JDialog || owner is CDialog) {
                // Same dialog case as getOrCreateCFrame: a fresh always-on-top CFrame on every
                // call.
                return CFrame().apply { isAlwaysOnTop = true }
            }
        }
        // Differs from getOrCreateCFrame by asking DebugLogger for the active frame rather than
        // its general frame.
        val frame = DebugLogger.findActiveFrame() ?: return null
        return WindowRegistry.find(frame) as? CFrame
    }

    /**
     * Active frame first, then topCFrame. With isMacFlagJ set and a dialog active, getActiveCFrame
     * already returns a new CFrame, so topCFrame is never consulted.
     */
    fun getMainCFrame(): CFrame? = getActiveCFrame() ?: topCFrame

    fun getWindowForComponent(component: Component?): Window? =
        DebugLogger.windowForComponent(component)

    fun moveToScreen(rectangle: Rectangle) {
        DebugLogger.moveToScreen(rectangle)
    }

    fun requestWindowFocus(window: Window?) {
        DebugLogger.requestWindowFocus(window)
    }

    fun requestWindowFocus(window: CWindow?) {
        DebugLogger.requestWindowFocus(window?.jWindow)
    }

    fun isAncestorOf(anc: Component?, desc: Component?): Boolean =
        DebugLogger.isAncestorOf(anc, desc)

    fun setPopupLayerVisible(holder: RootPaneHolder, visible: Boolean) {
        val layeredPane = holder.layeredPane
        // Only components in POPUP_LAYER are shown or hidden; other layers are left untouched.
        for (c in layeredPane.getComponentsInLayer(JLayeredPane.POPUP_LAYER)) {
            c.setVisible(visible)
        }
    }

    fun isAppActive(): Boolean = DebugLogger.isAppActive()

    fun isKeyHeld(key: Int = 300): Boolean =
        DebugLogger.isKeyHeld(key)

    fun getFocusOwner(): Component? =
        DebugLogger.focusOwner()

    fun getActiveComponent(): Component? =
        DebugLogger.activeComponent()

    fun wrapComponent(widget: CWidget, wrap: Boolean): Component =
        DebugLogger.wrapComponent(widget.jComponent, wrap)

    fun stripButtonBorder(button: AbstractButton) {
        SwingUtil.configureButton(button)
    }

    fun configureButton(button: AbstractButton) = stripButtonBorder(button)

    /**
     * Returns true if the point lies within the inset band along any edge of any screen that
     * contains it. Screen size and origin both come from the first configuration's bounds.
     */
    fun isNearScreenEdge(point: CPoint, insets: Insets2): Boolean {
        // Every device is checked even after a hit, and hits are ORed, so the point counts if it
        // is near an edge on any screen containing it. Example: for a screen at (0,0) of 1920x1080
        // with a top inset of 10, y=5 is near the edge, but y=10 is not, because the tests are
        // strict.
        val gd = GraphicsEnvironment.getLocalGraphicsEnvironment().screenDevices
        var result = false
        for (d in gd) {
            // Only the first configuration of each device is read.
            val dx = d.configurations[0].bounds.x
            val dy = d.configurations[0].bounds.y
            val dw = d.configurations[0].bounds.width
            val dh = d.configurations[0].bounds.height

            val r = CRect(dx, dy, dw, dh)
            if (r.contains(point)) {
                val hit1 = point.y < dy + insets.top
                val hit2 = dy + dh - insets.bottom < point.y
                val hit3 = point.x < dx + insets.left
                val hit4 = dx + dw - insets.right < point.x

                result = result || hit1 || hit2 || hit3 || hit4
            }
        }
        return result
    }

    fun getScreenBoundsAt(x: Int, y: Int): Rectangle? {
        val gd = GraphicsEnvironment.getLocalGraphicsEnvironment().screenDevices
        for (d in gd) {
            val gcs = d.configurations
            for (gc in gcs) {
                val r = gc.bounds
                val top = r.y
                val bottom = r.y + r.height
                val left = r.x
                val right = r.x + r.width
                // All four edges are inclusive, so a point on a shared border goes to the first
                // device listed. Example: for screens at x 0..1920 and 1920..3840, x=1920 matches
                // the first.
                if (top <= y && y <= bottom && left <= x && x <= right) {
                    return r
                }
            }
        }

        return null
    }

    /**
     * 全ウィンドウのコンポーネントツリーを再帰的にたどり、
     * 各 JComponent に updateUI() を呼び出す。JToolBar とその子孫はスキップする。
     */
    fun refreshAllWindows() {
        // Window.getWindows lists every window the application created, owned or ownerless, shown
        // or not.
        for (window in Window.getWindows()) {
            for (comp in window.components) {
                if (comp is JComponent) {
                    // The direct child passed in is not updated itself; updateComponentTreeUI
                    // calls updateUI only on its descendants.
                    updateComponentTreeUI(comp)
                }
            }
        }
    }

    private fun updateComponentTreeUI(component: JComponent) {
        for (child in component.components) {
            // JToolBar はスキップする
            if (child is JToolBar) continue
            if (child is JComponent) {
                child.updateUI()
                // Recursion follows only JComponent children, so plain AWT containers and
                // everything below them are skipped.
                if (child.componentCount > 0) {
                    updateComponentTreeUI(child)
                }
            }
        }
    }

    /** 既定ボタン (大きさを持たない透明ボタン) を作成する。 */
    fun createDefaultButton(): CButton = createTransparentButton()

    /** 透明ボタンを作成する。 */
    fun createTransparentButton(): CButton {
        val button = CButton()
        // A zero size, no opacity and no content-area fill leave the button painting nothing.
        button.size = CSize(0, 0)
        button.jComponent.isOpaque = false
        button.jButton.isContentAreaFilled = false
        return button
    }

    /** スプラッシュウィンドウ。 */
    class SplashWindow(
        private val splashImage: CImage,
        private val copyrightText: String,
        private val versionText: String
    ) {
        val window: CDialog = CDialog()

        private val regularFont: CFont = FontFactory.instance.getDialogFont(13, false)
        private val boldFont: CFont = FontFactory.instance.getDialogFont(13, true)

        init {
            window.setTitleBarVisible(false)
            window.setContentPane(createContentPane())
            // The dialog takes the image's size, and the painter stretches the image to the
            // panel's size.
            window.setSize(splashImage.width, splashImage.height)
            // Uses the default parent from getMainCFrame, so the splash is raised as soon as it is
            // constructed.
            bringWindowsToFront(window)

            // 透明ウィンドウ設定
            window.jDialog.isUndecorated = true
            window.jDialog.background = TRANSPARENT_COLOR
            window.jDialog.rootPane.background = TRANSPARENT_COLOR
        }

        private fun createContentPane(): CWidget {
            val panel = CCustomPaintComponent()
            panel.jPanel.isOpaque = false
            panel.setOnRepaint { g1 ->
                HiDPIUtils.applyRenderingHints(g1.graphics, antiAlias = true)
                val panelWidth = panel.width
                val panelHeight = panel.height
                val rightEdge = panelWidth - 24
                val bottomEdge = panelHeight - 30

                // 背景画像を描画
                g1.drawImage(this@SplashWindow.splashImage, 0, 0, panelWidth, panelHeight)

                // バージョンとコピーライトを右寄せで描画
                g1.setColor(TEXT_COLOR)
                drawRightAligned(panel, g1, versionText, boldFont, rightEdge, bottomEdge - 18)
                drawRightAligned(panel, g1, this@SplashWindow.copyrightText, this@SplashWindow.regularFont, rightEdge, bottomEdge)
            }
            return panel
        }

        private fun drawRightAligned(panel: CCustomPaintComponent, g1: CPainter, str: String, font: CFont, rightEdge: Int, baseline: Int) {
            // Measures the string with the panel's metrics for this font, then starts drawing at
            // rightEdge minus its width so the text ends at rightEdge. Example: width 100 with
            // rightEdge 376 starts at x=276.
            val fontMetrics = panel.jPanel.getFontMetrics(font.jFont)
            val stringWidth = fontMetrics.stringWidth(str)
            g1.setFont(font)
            g1.drawString(str, (rightEdge - stringWidth).toFloat(), baseline.toFloat())
        }

        companion object {
            /**
             * Alpha 0 makes the colour fully transparent.
             */
            private val TRANSPARENT_COLOR = Color(0, 0, 0, 0)
            val TEXT_COLOR = CColor.defaultColor()
        }
    }

    /** [window] を親ウィンドウ（なければ画面）の中央に置く。 */
    fun locateWindow(window: CWindow) {
        // With no owner, setLocationRelativeTo(null) centers the window on the screen.
        window.jWindow.setLocationRelativeTo(window.jWindow.owner)
    }

    /** [dialog] を [parent]（なければ画面）の中央に置く。 */
    fun centerDialog(dialog: Window, parent: Window?) {
        dialog.setLocationRelativeTo(parent)
    }

    /**
     * Forwards the CWindow to the AWT overload through its jWindow.
     */
    fun registerWindow(window: CWindow) = registerWindow(window.jWindow)

    /** [registerWindow] で登録したウィンドウを外す */
    fun unregisterWindow(window: CWindow) = DebugLogger.unregisterWindow(window.jWindow)
    /** Makes the window known to the application's window list (see [registerWindow]). */
    fun setupWindow(window: CWindow) = registerWindow(window.jWindow)

    /** [getScreenBoundsAt] */
    fun screenBounds(x: Int, y: Int): Rectangle? = getScreenBoundsAt(x, y)
    /** [dialog] を [parent] の中央に置く (parent が null なら画面の中央) */
    fun positionDialog(dialog: java.awt.Window, parent: java.awt.Window?) {
        dialog.setLocationRelativeTo(parent)
    }

    /** [window] の位置と大きさを、主に載っている画面の内に収める */
    fun adjustWindow(window: CWindow) {
        val jWindow = window.jWindow
        // The same Rectangle goes to moveToScreen and is then written back, so any change
        // moveToScreen makes to it in place becomes the window's bounds.
        val bounds = jWindow.bounds
        moveToScreen(bounds)
        jWindow.bounds = bounds
    }

    /** Readies [window] for showing: placed over its owner and put in the application's window list. */
    fun show(window: CWindow) {
        // Positions the window over its owner first, then registers it.
        locateWindow(window)
        registerWindow(window)
    }
}
