/*
 * Wraps one Swing JComponent and exposes its geometry, sizes, colours, font, border and state as
 * widget properties that read from and write to that component, so the component is the only
 * holder of these values. Subclasses assign jComponent; until they do, every widget points at one
 * shared placeholder panel. Setting any event handler attaches one inner listener object to the
 * components named by swingMouseEventComponents and swingKeyEventComponents. That listener turns
 * Swing events into widget events and passes them to whichever handler is set when the event
 * arrives. Replacing jComponent moves the attached listeners to the new component, and options and
 * metadata are created only when first used.
 */
package com.telvifen.ui

import com.telvifen.meta.CMetaData
import com.telvifen.type.CColor
import com.telvifen.type.CCursor
import com.telvifen.type.CFont
import com.telvifen.type.CInsets
import com.telvifen.type.CPoint
import com.telvifen.type.CRect
import com.telvifen.type.CSize
import com.telvifen.ui.border.CBorder
import com.telvifen.ui.container.CContainer
import com.telvifen.ui.event.CKeyEvent
import com.telvifen.ui.event.DragGesture
import com.telvifen.ui.event.FocusEventWrapper
import com.telvifen.ui.event.UiMouseWheelEvent
import com.telvifen.ui.event.WidgetMouseEvent
import com.telvifen.ui.window.CFrame
import com.telvifen.ui.window.CWindow
import com.telvifen.uibuilder.actions.ChildBinder
import java.awt.Color
import java.awt.Component
import java.awt.Dimension
import java.awt.event.FocusEvent
import java.awt.event.FocusListener
import java.awt.event.KeyEvent
import java.awt.event.KeyListener
import java.awt.event.MouseEvent
import java.awt.event.MouseListener
import java.awt.event.MouseMotionListener
import java.awt.event.MouseWheelEvent
import java.awt.event.MouseWheelListener
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.SwingUtilities
import javax.swing.UIManager

/**
 * Swingのコンポーネントを包むWidgetの基底クラス.
 *
 * The wrapped [jComponent] is linked back to the widget through a client property, so a Swing
 * component can always find its widget (see [WidgetLookup]). Sizes, colours and borders are read
 * from and written to that component. Properties that Kotlin callers also use in the Java form
 * (`getJComponent()`, `setPrefWidth(w)`, ...) have a function of that name beside them.
 */
open class CWidget : AbstractSwingWidget() {

    //////////////////////////////////
    // option / meta
    /////////////////////////////////
    private var options: HashMap<Any, Any?>? = null

    /**
     * The map is created on the first put, so a widget that never stores an option holds no map.
     */
    override fun put(key: Any, value: Any) {
        (options ?: HashMap<Any, Any?>().also { options = it })[key] = value
    }

    /**
     * A missing key and a key stored with a null value both give default; no map is created here.
     */
    override fun getOrDefault(key: Any, default: Any?): Any? = options?.get(key) ?: default

    /**
     * Creates the map on demand, as put does. The cast to T is unchecked, so a value stored
     * earlier under the same key with another type comes back as is and fails only where the
     * caller uses it as T.
     */
    override fun <T> getOrPut(key: Any, defaultValue: () -> T): T {
        @Suppress("UNCHECKED_CAST")
        return (options ?: HashMap<Any, Any?>().also { options = it }).getOrPut(key, defaultValue) as T
    }

    /**
     * Created on first access and then kept for the life of the widget.
     */
    override val metaData: CMetaData by lazy { CMetaData() }

    /**
     * UIビルダーで子要素を扱うための窓口. Only containers have one; a plain widget has no children.
     */
    open lateinit var uibuilderSupport: ChildBinder

    //////////////////////////////////
    // swing component
    /////////////////////////////////

    /**
     * 内部のSwingコンポーネント. Setting it links the component to this widget and moves the event
     * listeners already installed onto the new component.
     */
    var jComponent: JComponent = placeholderJComponent()
        /**
         * Renamed on the JVM so the getter does not clash with the explicit getJComponent() below;
         * both return the same field.
         */
        @JvmName("jComponentValue") get
        @JvmName("jComponentValue") set(v) {
            // Assigning the component already held returns early, so listeners are not moved and
            // the link is not made again.
            if (field === v) return
            // Non-empty lists mean listeners were attached earlier, for example to the placeholder
            // when handlers were set before the subclass assigned its own component.
            val listenersInstalled = installedMouseComponents.isNotEmpty() || installedKeyComponents.isNotEmpty() ||
                installedWheelComponents.isNotEmpty()
            // Listeners must be removed first, because installListeners attaches a group only
            // while its list is empty; uninstallListeners works from the recorded components, so
            // it reaches the old one.
            if (listenersInstalled) uninstallListeners()
            field = v
            // The base class's swingComponent is kept pointing at the same component.
            swingComponent = v
            // The shared placeholder is never linked, since every widget without its own component
            // holds it.
            if (v !== placeholderJComponent()) ComponentUtils.linkWidget(v, this)
            // installListeners reads swingMouseEventComponents, which now returns the new
            // component; the wheel listener comes back only if onMouseWheelEvent is set at this
            // moment.
            if (listenersInstalled) installListeners()
        }

    fun getJComponent(): JComponent = jComponent

    fun setJComponent(c: JComponent) {
        jComponent = c
    }

    /**
     * By default only the wrapped component; an override can route events from other components,
     * and installListeners reads this list each time it runs.
     */
    override val swingMouseEventComponents: List<Component>
        get() = listOf(jComponent)

    override val swingKeyEventComponents: List<Component?>
        get() = listOf(jComponent)

    /**
     * 親のコンテナ. The nearest Swing ancestor that belongs to a widget decides it; null when that
     * widget is not a container or there is none.
     */
    val parent: CContainer?
        get() {
            // Starts at the Swing parent, so the widget's own component is not taken as its
            // parent.
            var c: Component? = jComponent.parent
            while (c != null) {
                val w = WidgetLookup.findWidget(c)
                // The first widget found decides: if it is not a CContainer the result is null and
                // no further ancestor is tried.
                if (w != null) return w as? CContainer
                c = c.parent
            }
            return null
        }

    /**
     * Null when the component is in no window; otherwise the CWindow that CWindow.getCWindow finds
     * for that window.
     */
    override val window: CWindow?
        get() = SwingUtilities.getWindowAncestor(jComponent)?.let { CWindow.getCWindow(it) }

    //////////////////////////////////
    // geometry
    /////////////////////////////////
    override val x: Int get() = jComponent.x
    /**
     * Position and size are the component's bounds, in its parent's coordinates.
     */
    override val y: Int get() = jComponent.y
    override val width: Int get() = jComponent.width
    override val height: Int get() = jComponent.height

    /**
     * Renamed on the JVM because the width property's getter already compiles to getWidth();
     * heightValue below is the same case.
     */
    @JvmName("widthValue")
    fun getWidth(): Int = width

    @JvmName("heightValue")
    fun getHeight(): Int = height

    /** 画面上の位置. Null while the component is not showing. */
    override val locationOnScreen: CPoint?
        get() = if (jComponent.isShowing) jComponent.locationOnScreen.let { CPoint(it.x, it.y) } else null

    /**
     * Component.getLocationOnScreen throws when the component is not showing, which is why the
     * property checks isShowing and gives null.
     */
    @JvmName("locationOnScreenValue")
    fun getLocationOnScreen(): CPoint? = locationOnScreen

    /**
     * Null in the same case as locationOnScreen; width and height are the local size.
     */
    override val rectOnScreen: CRect?
        get() = locationOnScreen?.let { CRect(it.x, it.y, width, height) }

    @JvmName("rectOnScreenValue")
    fun getRectOnScreen(): CRect? = rectOnScreen

    /**
     * Each read builds a new CRect, so changing the returned rect does not move the widget; the
     * setter calls setBounds in the parent's coordinates.
     */
    override var rect: CRect
        get() = CRect(x, y, width, height)
        set(v) = jComponent.setBounds(v.x, v.y, v.width, v.height)

    /**
     * The returned CSize is likewise a copy; only assigning it resizes the component.
     */
    override var size: CSize
        get() = CSize(width, height)
        set(v) = jComponent.setSize(v.width, v.height)

    @JvmName("setSizeValue")
    fun setSize(w: Int, h: Int) = jComponent.setSize(w, h)

    /**
     * Renamed on the JVM because the size property's setter already compiles to setSize(CSize).
     */
    @JvmName("setSizeTo")
    fun setSize(v: CSize) {
        size = v
    }

    override var location: CPoint
        get() = CPoint(x, y)
        set(v) = jComponent.setLocation(v.x, v.y)

    /**
     * 推奨サイズ. Components that keep a user preferred size ([IUserPreferredSize]) store it there,
     * others get a fixed Swing preferred size.
     */
    var prefSize: CSize
        get() = jComponent.preferredSize.let { CSize(it.width, it.height) }
        set(v) = setPreferred(v.width, v.height)

    /**
     * Takes the same path as the prefSize setter, through setPreferred.
     */
    @JvmName("setPrefSizeValue")
    fun setPrefSize(v: CSize) {
        prefSize = v
    }

    /**
     * Shares its JVM name with the CSize overload above; the parameter lists tell them apart.
     */
    @JvmName("setPrefSizeValue")
    fun setPrefSize(w: Int, h: Int) = setPreferred(w, h)

    /**
     * The getter reads Swing's preferred size; the setter passes null for the height, so
     * setPreferred keeps it.
     */
    var prefWidth: Int
        get() = jComponent.preferredSize.width
        set(v) = setPreferred(v, null)

    @JvmName("prefWidthValue")
    fun getPrefWidth(): Int = prefWidth

    @JvmName("setPrefWidthValue")
    fun setPrefWidth(v: Int) {
        prefWidth = v
    }

    var prefHeight: Int
        get() = jComponent.preferredSize.height
        set(v) = setPreferred(null, v)

    @JvmName("prefHeightValue")
    fun getPrefHeight(): Int = prefHeight

    @JvmName("setPrefHeightValue")
    fun setPrefHeight(v: Int) {
        prefHeight = v
    }

    /**
     * A null w or h keeps that side. Example: a plain component whose preferred size is 80×30 gets
     * prefWidth = 120, which stores Dimension(120, 30).
     */
    private fun setPreferred(w: Int?, h: Int?) {
        val c = jComponent
        // A component that keeps a user preferred size gets only the sides that were given, and no
        // fixed Swing preferred size is set on it.
        if (c is IUserPreferredSize) {
            if (w != null) c.userPrefW = w
            if (h != null) c.userPrefH = h
        } else {
            // The current preferred size is read before it is replaced, so a size computed by the
            // layout becomes fixed for the side that was not given.
            val cur = c.preferredSize
            c.preferredSize = Dimension(w ?: cur.width, h ?: cur.height)
        }
        // Revalidation lets the layout pick up the new size.
        c.revalidate()
    }

    var minSize: CSize
        get() = jComponent.minimumSize.let { CSize(it.width, it.height) }
        set(v) {
            jComponent.minimumSize = Dimension(v.width, v.height)
        }

    @JvmName("setMinSizeValue")
    fun setMinSize(v: CSize) {
        minSize = v
    }

    var minWidth: Int
        get() = jComponent.minimumSize.width
        set(v) {
            // Keeps the current minimum height, which becomes fixed if Swing had computed it;
            // minHeight below does the same for the width.
            jComponent.minimumSize = Dimension(v, jComponent.minimumSize.height)
        }

    var minHeight: Int
        get() = jComponent.minimumSize.height
        set(v) {
            jComponent.minimumSize = Dimension(jComponent.minimumSize.width, v)
        }

    /**
     * 最大サイズ. A layout that sets no limit leaves it unset, which reads as -1 (also for
     * [maxWidth] and [maxHeight]).
     */
    var maxSize: CSize
        get() = jComponent.maximumSize?.let { CSize(it.width, it.height) } ?: CSize(-1, -1)
        set(v) {
            jComponent.maximumSize = Dimension(v.width, v.height)
        }

    @JvmName("setMaxSizeValue")
    fun setMaxSize(v: CSize) {
        maxSize = v
    }

    var maxWidth: Int
        get() = jComponent.maximumSize?.width ?: -1
        set(v) {
            // When no maximum can be read, the other side becomes Int.MAX_VALUE, i.e. no limit.
            // Example: maxWidth = 200 on a component without a maximum gives Dimension(200,
            // Int.MAX_VALUE).
            jComponent.maximumSize = Dimension(v, jComponent.maximumSize?.height ?: Int.MAX_VALUE)
        }

    var maxHeight: Int
        get() = jComponent.maximumSize?.height ?: -1
        set(v) {
            jComponent.maximumSize = Dimension(jComponent.maximumSize?.width ?: Int.MAX_VALUE, v)
        }

    @JvmName("setMaxWidthValue")
    fun setMaxWidth(v: Int) {
        maxWidth = v
    }

    //////////////////////////////////
    // border / margin / padding
    /////////////////////////////////

    /** 外側の余白. Applied outside the border. */
    var margin: CInsets? = null
        set(v) {
            // The field is stored first so ComponentUtils.applyBorder sees the new value; the
            // padding and border setters keep the same order.
            field = v
            ComponentUtils.applyBorder(this)
        }

    @JvmName("setMarginValue")
    fun setMargin(v: CInsets?) {
        margin = v
    }

    /** 四辺同じ幅の外側の余白 */
    var marginInt: Int
        get() = margin?.top ?: 0
        set(v) {
            // The same width goes on all four sides. The getter reads only the top inset, so a
            // margin with unequal sides reports its top, and a null margin reads as 0.
            margin = CInsets(v)
        }

    @JvmName("setMarginIntValue")
    fun setMarginInt(v: Int) {
        marginInt = v
    }

    /** 内側の余白. Applied inside the border. */
    var padding: CInsets? = null
        set(v) {
            field = v
            ComponentUtils.applyBorder(this)
        }

    @JvmName("setPaddingValue")
    fun setPadding(v: CInsets?) {
        padding = v
    }

    var border: CBorder? = null
        set(v) {
            field = v
            ComponentUtils.applyBorder(this)
        }

    @JvmName("setBorderValue")
    fun setBorder(v: CBorder?) {
        border = v
    }

    //////////////////////////////////
    // appearance / state
    /////////////////////////////////

    /**
     * 背景色. A fully opaque colour also makes the component opaque, so that it is painted.
     */
    var backgroundColor: CColor
        get() = CColor(jComponent.background ?: UIManager.getColor("Panel.background") ?: Color.WHITE)
        set(v) {
            // The getter falls back to the look-and-feel panel background, then white, when the
            // component has none.
            jComponent.background = v.jColor
            // Only alpha 255 makes the component opaque; any lower alpha leaves it non-opaque, and
            // then Swing's default painting does not fill its background.
            jComponent.isOpaque = v.jColor.alpha == 255
            // Repaints so the change shows at once.
            jComponent.repaint()
        }

    @JvmName("backgroundColorValue")
    fun getBackgroundColor(): CColor = backgroundColor

    @JvmName("setBackgroundColorValue")
    fun setBackgroundColor(v: CColor) {
        backgroundColor = v
    }

    var foregroundColor: CColor
        get() = CColor(jComponent.foreground ?: UIManager.getColor("Label.foreground") ?: Color.BLACK)
        set(v) {
            // The getter falls back to the look-and-feel label foreground, then black.
            jComponent.foreground = v.jColor
        }

    @JvmName("setForegroundColorValue")
    fun setForegroundColor(v: CColor) {
        foregroundColor = v
    }

    var font: CFont
        /**
         * Renamed on the JVM so this getter does not clash with getFont() below.
         */
        @JvmName("fontValue") get() = CFont(jComponent.font)
        set(v) {
            jComponent.font = v.jFont
        }

    fun getFont(): CFont = font

    /** The cursor over the widget; null takes the parent's cursor. */
    var cursor: CCursor?
        get() = CCursor(jComponent.cursor)
        set(v) {
            // Null goes to Swing as null, so the parent's cursor is used; the getter still never
            // returns null, because it wraps whatever cursor the component reports.
            jComponent.cursor = v?.jCursor
        }

    /** 名前 (the Swing component's name) */
    var name: String?
        get() = jComponent.name
        set(v) {
            jComponent.name = v
        }

    @JvmName("setNameValue")
    fun setName(v: String?) {
        name = v
    }

    var toolTipText: String?
        get() = jComponent.toolTipText
        set(v) {
            jComponent.toolTipText = v
        }

    @JvmName("toolTipTextValue")
    fun getToolTipText(): String? = toolTipText

    @JvmName("setToolTipTextValue")
    fun setToolTipText(v: String?) {
        toolTipText = v
    }

    open var isVisible: Boolean
        get() = jComponent.isVisible
        set(v) {
            jComponent.isVisible = v
        }

    @JvmName("isVisibleValue")
    fun isVisible(): Boolean = isVisible

    @JvmName("setVisibleValue")
    fun setVisible(v: Boolean) {
        isVisible = v
    }

    open var isEnabled: Boolean
        get() = jComponent.isEnabled
        set(v) {
            // Swing enables or disables only this component, not its children.
            jComponent.isEnabled = v
        }

    @JvmName("isEnabledValue")
    fun isEnabled(): Boolean = isEnabled

    @JvmName("setEnabledValue")
    fun setEnabled(v: Boolean) {
        isEnabled = v
    }

    var isOpaque: Boolean
        get() = jComponent.isOpaque
        set(v) {
            // Writing this directly overrides what the backgroundColor setter chose.
            jComponent.isOpaque = v
        }

    @JvmName("setOpaqueValue")
    fun setOpaque(v: Boolean) {
        isOpaque = v
    }

    val isShowing: Boolean
        get() = jComponent.isShowing

    /**
     * True only while this component itself owns the focus, not while a child of it does.
     */
    val isFocused: Boolean
        get() = jComponent.isFocusOwner

    override fun requestFocus() {
        // requestFocusInWindow does not bring the window forward, and its result, which tells
        // whether the request can succeed, is dropped.
        jComponent.requestFocusInWindow()
    }

    open fun revalidate() {
        jComponent.revalidate()
    }

    /**
     * Only one callback is kept; setting another replaces it.
     */
    private var onRepaintCalled: ((CWidget) -> Unit)? = null

    /**
     * [repaint] の度に、描き直しを頼む前に呼ばれる関数を設定する (e.g. to update what is shown).
     */
    fun setOnRepaintCalled(f: (CWidget) -> Unit) {
        onRepaintCalled = f
    }

    open fun repaint() {
        // Runs before the Swing repaint is requested, so the callback can update state that the
        // next paint shows; repaints that Swing starts on its own do not call it.
        onRepaintCalled?.invoke(this)
        jComponent.repaint()
    }

    /**
     * このWidgetと子孫を順に返す. With [preAdd] a parent comes before its children, otherwise after
     * them.
     */
    fun traverse(preAdd: Boolean = true): Iterator<CWidget> = ComponentUtils.WidgetTreeIterator(this, preAdd)

    /** 当たり判定用の走査順 (children before their parent) */
    fun iterableForHitTest(): Iterable<CWidget> = ComponentUtils.WidgetTreeIterable(this, false)

    /** このWidgetだけを表示するデバッグ用のフレームを開く */
    fun showDebug(title: String): CFrame = ComponentUtils.createFrame(title, this)

    //////////////////////////////////
    // mouse / key / focus events
    /////////////////////////////////

    private var gesture: DragGesture? = null

    /**
     * Each handler setter calls installListeners, which attaches listeners only on its first call.
     * Setting a handler to null leaves the listeners attached, and events then find no handler.
     */
    var onMousePressed: ((DragGesture) -> Unit)? = null
        set(v) {
            field = v
            installListeners()
        }
    var onMouseDragged: ((DragGesture) -> Unit)? = null
        set(v) {
            field = v
            installListeners()
        }
    var onMouseReleased: ((DragGesture) -> Unit)? = null
        set(v) {
            field = v
            installListeners()
        }
    var onMouseClicked: ((WidgetMouseEvent) -> Unit)? = null
        set(v) {
            field = v
            installListeners()
        }
    var onMouseMoved: ((WidgetMouseEvent) -> Unit)? = null
        set(v) {
            field = v
            installListeners()
        }
    var onMouseEntered: ((WidgetMouseEvent) -> Unit)? = null
        set(v) {
            field = v
            installListeners()
        }
    var onMouseExited: ((WidgetMouseEvent) -> Unit)? = null
        set(v) {
            field = v
            installListeners()
        }
    /**
     * The only handler that adds the wheel listener, and only when it is set to a non-null value.
     */
    var onMouseWheelEvent: ((UiMouseWheelEvent) -> Unit)? = null
        set(v) {
            field = v
            installListeners()
        }

    /** Called for both presses and releases, e.g. to test for the platform's popup trigger. */
    var onMouseButtonEvent: ((WidgetMouseEvent) -> Unit)? = null
        set(v) {
            field = v
            installListeners()
        }
    var onKeyPressed: ((CKeyEvent) -> Unit)? = null
        set(v) {
            field = v
            installListeners()
        }
    var onKeyReleased: ((CKeyEvent) -> Unit)? = null
        set(v) {
            field = v
            installListeners()
        }
    var onKeyTyped: ((CKeyEvent) -> Unit)? = null
        set(v) {
            field = v
            installListeners()
        }
    var onFocusGained: ((FocusEventWrapper) -> Unit)? = null
        set(v) {
            field = v
            installListeners()
        }
    var onFocusLost: ((FocusEventWrapper) -> Unit)? = null
        set(v) {
            field = v
            installListeners()
        }

    /**
     * Renamed on the JVM because the property setter already compiles to setOnMousePressed with
     * the same parameter type; the other set...Func methods follow the same pattern.
     */
    @JvmName("setOnMousePressedFunc")
    fun setOnMousePressed(f: (DragGesture) -> Unit) {
        onMousePressed = f
    }

    @JvmName("setOnMouseDraggedFunc")
    fun setOnMouseDragged(f: (DragGesture) -> Unit) {
        onMouseDragged = f
    }

    @JvmName("setOnMouseReleasedFunc")
    fun setOnMouseReleased(f: (DragGesture) -> Unit) {
        onMouseReleased = f
    }

    @JvmName("setOnMouseClickedFunc")
    fun setOnMouseClicked(f: (WidgetMouseEvent) -> Unit) {
        onMouseClicked = f
    }

    @JvmName("setOnMouseMovedFunc")
    fun setOnMouseMoved(f: (WidgetMouseEvent) -> Unit) {
        onMouseMoved = f
    }

    @JvmName("setOnMouseEnteredFunc")
    fun setOnMouseEntered(f: (WidgetMouseEvent) -> Unit) {
        onMouseEntered = f
    }

    @JvmName("setOnMouseExitedFunc")
    fun setOnMouseExited(f: (WidgetMouseEvent) -> Unit) {
        onMouseExited = f
    }

    @JvmName("setOnMouseWheelEventFunc")
    fun setOnMouseWheelEvent(f: (UiMouseWheelEvent) -> Unit) {
        onMouseWheelEvent = f
    }

    @JvmName("setOnMouseButtonEventFunc")
    fun setOnMouseButtonEvent(f: (WidgetMouseEvent) -> Unit) {
        onMouseButtonEvent = f
    }

    @JvmName("setOnKeyPressedFunc")
    fun setOnKeyPressed(f: (CKeyEvent) -> Unit) {
        onKeyPressed = f
    }

    @JvmName("setOnKeyReleasedFunc")
    fun setOnKeyReleased(f: (CKeyEvent) -> Unit) {
        onKeyReleased = f
    }

    @JvmName("setOnKeyTypedFunc")
    fun setOnKeyTyped(f: (CKeyEvent) -> Unit) {
        onKeyTyped = f
    }

    @JvmName("setOnFocusGainedFunc")
    fun setOnFocusGained(f: (FocusEventWrapper) -> Unit) {
        onFocusGained = f
    }

    @JvmName("setOnFocusLostFunc")
    fun setOnFocusLost(f: (FocusEventWrapper) -> Unit) {
        onFocusLost = f
    }

    /**
     * These lists record where listeners were added, so removal reaches those components even
     * after jComponent changes; an empty list means that group is not attached.
     */
    private val installedMouseComponents = ArrayList<Component>()
    private val installedWheelComponents = ArrayList<Component>()
    private val installedKeyComponents = ArrayList<Component>()

    /**
     * The listeners are attached once, on the first handler set, to [swingMouseEventComponents]
     * and [swingKeyEventComponents]; each event goes to whichever handler is set at that time.
     */
    private fun installListeners() {
        // Mouse listeners are attached with the first handler of any kind, key and focus handlers
        // included.
        if (installedMouseComponents.isEmpty()) {
            for (c in swingMouseEventComponents) {
                c.addMouseListener(swingListener)
                c.addMouseMotionListener(swingListener)
                installedMouseComponents.add(c)
            }
        }
        // A wheel listener stops the wheel from reaching an enclosing scroll pane, so it is added
        // only for a wheel handler.
        if (installedWheelComponents.isEmpty() && onMouseWheelEvent != null) {
            // Once added, the wheel listener stays even if the wheel handler is set back to null.
            for (c in swingMouseEventComponents) {
                c.addMouseWheelListener(swingListener)
                installedWheelComponents.add(c)
            }
        }
        if (installedKeyComponents.isEmpty()) {
            for (c in swingKeyEventComponents) {
                // The key component list may hold nulls; they are skipped and not recorded.
                if (c == null) continue
                c.addKeyListener(swingListener)
                // Focus listeners go on the same components as the key listeners.
                c.addFocusListener(swingListener)
                installedKeyComponents.add(c)
            }
        }
    }

    private fun uninstallListeners() {
        for (c in installedMouseComponents) {
            c.removeMouseListener(swingListener)
            c.removeMouseMotionListener(swingListener)
        }
        // Each list is cleared after its listeners are removed, so the next installListeners
        // attaches them afresh.
        installedMouseComponents.clear()
        for (c in installedWheelComponents) c.removeMouseWheelListener(swingListener)
        installedWheelComponents.clear()
        for (c in installedKeyComponents) {
            c.removeKeyListener(swingListener)
            c.removeFocusListener(swingListener)
        }
        installedKeyComponents.clear()
    }

    /**
     * One listener object serves every component and event kind, so each remove call matches the
     * same instance that was added.
     */
    private val swingListener = SwingListener()

    private inner class SwingListener : MouseListener, MouseMotionListener, MouseWheelListener, KeyListener,
        FocusListener {
        override fun mousePressed(e: MouseEvent) {
            // A press starts a new gesture, which the drag and release handlers then follow.
            val g = DragGesture(e)
            gesture = g
            // onMouseButtonEvent sees the press before onMousePressed gets the gesture.
            onMouseButtonEvent?.invoke(WidgetMouseEvent(e))
            onMousePressed?.invoke(g)
        }

        override fun mouseDragged(e: MouseEvent) {
            // A drag with no gesture, for instance when the press was not seen, starts one from
            // the drag event itself.
            val g = gesture ?: DragGesture(e).also { gesture = it }
            // The gesture counts drag events: each drag raises the count by one before onDrag
            // updates the gesture.
            g.setEventCount(g.getEventCount() + 1)
            g.onDrag(e)
            onMouseDragged?.invoke(g)
        }

        override fun mouseReleased(e: MouseEvent) {
            // A release with no gesture builds a new one from the release event.
            val g = gesture ?: DragGesture(e)
            g.onRelease(e)
            // Cleared so that the next drag without a press starts a new gesture.
            gesture = null
            // The button event comes after the gesture has ended and before onMouseReleased.
            onMouseButtonEvent?.invoke(WidgetMouseEvent(e))
            onMouseReleased?.invoke(g)
        }

        override fun mouseClicked(e: MouseEvent) {
            // Swing reports a click only after a press and a release with no movement between
            // them.
            onMouseClicked?.invoke(WidgetMouseEvent(e))
        }

        override fun mouseMoved(e: MouseEvent) {
            onMouseMoved?.invoke(WidgetMouseEvent(e))
        }

        override fun mouseEntered(e: MouseEvent) {
            onMouseEntered?.invoke(WidgetMouseEvent(e))
        }

        override fun mouseExited(e: MouseEvent) {
            onMouseExited?.invoke(WidgetMouseEvent(e))
        }

        override fun mouseWheelMoved(e: MouseWheelEvent) {
            onMouseWheelEvent?.invoke(UiMouseWheelEvent(e))
        }

        override fun keyPressed(e: KeyEvent) {
            onKeyPressed?.invoke(CKeyEvent(e))
        }

        override fun keyReleased(e: KeyEvent) {
            onKeyReleased?.invoke(CKeyEvent(e))
        }

        override fun keyTyped(e: KeyEvent) {
            onKeyTyped?.invoke(CKeyEvent(e))
        }

        override fun focusGained(e: FocusEvent) {
            onFocusGained?.invoke(FocusEventWrapper(e))
        }

        override fun focusLost(e: FocusEvent) {
            onFocusLost?.invoke(FocusEventWrapper(e))
        }
    }

    /**
     * The class's simple name, then hashCode() in hex.
     */
    override fun toString(): String = "${javaClass.simpleName}@${Integer.toHexString(hashCode())}"

    companion object {
        /**
         * Stands in for the component until a subclass sets its own; it is never linked to a widget
         * or added to a container.
         */
        private val PLACEHOLDER: JComponent = JPanel()

        /**
         * Each call returns the same shared panel, and the jComponent setter compares against it
         * by identity.
         */
        @JvmStatic
        fun placeholderJComponent(): JComponent = PLACEHOLDER

        /**
         * Returns that same placeholder, typed as a plain Component.
         */
        @JvmStatic
        fun unknownComponent(): Component = PLACEHOLDER

        /** Swingコンポーネントと Widget を紐付ける */
        @JvmStatic
        fun registerWidget(component: JComponent, widget: CWidget) = ComponentUtils.linkWidget(component, widget)
    }
}
