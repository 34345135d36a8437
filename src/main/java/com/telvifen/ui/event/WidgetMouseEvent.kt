/*
 * Wraps an AWT MouseEvent on top of CInputEvent and adds a widget-local point, a screen point and
 * a MouseButton. The AWT constructor and initFrom both convert the event's position into the
 * widget's coordinates, copy the screen coordinates and resolve the button. Because initFrom
 * rewrites the fields in place, one instance can follow later events, as DragGesture does. A
 * companion-level lastSourceWidget is shared by all instances: the constructors set it and
 * createMoveEvent reads it. The many property aliases delegate to the open getters, so subclass
 * overrides show through them.
 */
package com.telvifen.ui.event

import com.telvifen.graphics3d.type.GVector2
import com.telvifen.type.CPoint
import com.telvifen.ui.AbstractSwingWidget
import com.telvifen.ui.CWidget
import com.telvifen.ui.WidgetLookup
import com.telvifen.util.PenInput
import com.telvifen.util.PointMath
import com.telvifen.util.image2.DebugLogger
import java.awt.Component
import java.awt.Point
import java.awt.event.InputEvent
import java.awt.event.MouseEvent
import java.awt.event.MouseWheelEvent

@Suppress("MemberVisibilityCanBePrivate")
open class WidgetMouseEvent : CInputEvent {

    companion object {
        /**
         * Shared by every instance and null until some event resolves a widget. The AWT
         * constructor sets it only when WidgetLookup finds one, while the widget constructor
         * always sets it.
         */
        private var lastSourceWidget: CWidget? = null

        @Suppress("SameParameterValue")
        fun createMoveEvent(endX: Int = 0, endY: Int = 0): WidgetMouseEvent? {
            // Returns null until a widget has been seen. Otherwise it synthesizes a MOUSE_MOVED
            // event at endX and endY with screen coordinates left at 0.
            if (lastSourceWidget == null) {
                return null
            }
            return WidgetMouseEvent(
                lastSourceWidget!!,
                EventType.MOUSE_MOVED,
                endX,
                endY
            )
        }


        //move|drag|up|down|wheel
        fun eventTypeName(eventId: Int) = when (eventId) {
            // Turns an AWT event id into its constant name for toString. Any other id gives
            // "unknown type".
            MouseEvent.MOUSE_CLICKED -> "MOUSE_CLICKED"
            MouseEvent.MOUSE_PRESSED -> "MOUSE_PRESSED"
            MouseEvent.MOUSE_RELEASED -> "MOUSE_RELEASED"
            MouseEvent.MOUSE_MOVED -> "MOUSE_MOVED"
            MouseEvent.MOUSE_ENTERED -> "MOUSE_ENTERED"
            MouseEvent.MOUSE_EXITED -> "MOUSE_EXITED"
            MouseEvent.MOUSE_DRAGGED -> "MOUSE_DRAGGED"
            MouseEvent.MOUSE_WHEEL -> "MOUSE_WHEEL"
            else -> "unknown type"
        }

        private fun formatPoint(point: Point): String {
            return "${point.x} , ${point.y}"
        }

        private fun describeComponent(component: Component?): String {
            // A null component gives "null". Otherwise the text shows its class name,
            // parent-relative location and screen location.
            return component?.let {
                "${it.javaClass.simpleName} @[${formatPoint(it.location)}] screen[${formatPoint(it.locationOnScreen)}]"
            } ?: "null"
        }
    }

    /**
     * The getters hand out these CPoint objects themselves, so the setters and initFrom change
     * their x and y in place rather than replacing them.
     */
    private val screenPointValue: CPoint = CPoint()
    private val localPointValue: CPoint
    private var buttonValue: MouseButton

    /** 画面上の位置 ([getScreenPoint]) */
    val screenPoint: CPoint
        /**
         * The explicit JvmName keeps this property's getter from clashing with the
         * getScreenPoint() function on the JVM. The same reason applies to the other renamed
         * getters below.
         */
        @JvmName("screenPointValue") get() = getScreenPoint()

    /** Widget 上の位置 ([getLocalPoint]) */
    val localPoint: CPoint
        @JvmName("localPointValue") get() = getLocalPoint()

    /** The pointer position in the widget's coordinates ([localPoint]). */
    open val position: CPoint
        get() = localPoint

    /** ボタン ([getButton]) */
    val button: MouseButton
        @JvmName("buttonValue") get() = getButton()

    /** 元の AWT のイベント ([getAwtEvent]) */
    val awtEvent: MouseEvent
        @JvmName("awtEventValue") get() = getAwtEvent()

    /** 元の AWT のイベント */
    val mouseEvent: MouseEvent
        get() = getAwtEvent()

    fun mouseEvent(): MouseEvent = getAwtEvent()

    /** 元の AWT のイベント */
    val asAwtMouseEvent: MouseEvent
        get() = getAwtEvent()

    /** Widget 上の位置 ([getLocalPoint]) */
    val point: CPoint
        get() = getLocalPoint()

    val localX: Int
        @JvmName("localXValue") get() = getLocalX()

    val localY: Int
        @JvmName("localYValue") get() = getLocalY()

    val clickCount: Int
        @JvmName("clickCountValue") get() = getClickCount()

    fun clickCount(): Int = getClickCount()

    /** The widget the event happened on. */
    val sourceWidget: AbstractSwingWidget?
        get() = widget

    /** [sourceWidget] */
    val source: AbstractSwingWidget?
        get() = widget

    /** The position on [source] ([localX], [localY]). */
    val x: Int
        @JvmName("xValue") get() = getLocalX()

    val y: Int
        @JvmName("yValue") get() = getLocalY()

    val isRightButton: Boolean
        @JvmName("isRightButtonValue") get() = isRightButton()

    /**
     * A source with no matching widget keeps the earlier lastSourceWidget.
     */
    constructor(event: MouseEvent) : super(event) {
        // Both fields must be set before getLocalPoint and setButton run further down. The button
        // is then overwritten from the event.
        this.localPointValue = CPoint()
        this.buttonValue = MouseButton.NoButton
        val source = event.source
        // Only AWT Component sources are looked up, so other sources leave lastSourceWidget
        // unchanged.
        if (source is Component) {
            val widget = WidgetLookup.findWidget(source)
            if (widget != null) {
                lastSourceWidget = widget
            }
        }

        val componentPoint = toComponentPoint(event)
        getLocalPoint().x = componentPoint.x
        getLocalPoint().y = componentPoint.y

        setScreenX(event.xOnScreen)
        setScreenY(event.yOnScreen)

        // The button comes from the event id and modifier masks, as in MouseButton.fromEvent.
        setButton(MouseButton.fromEvent(event))
    }

    @Suppress("unused")
    constructor(
        widget: CWidget,
        eventType: EventType,
        x: Int = 0,
        y: Int = 0,
        screenX: Int = 0,
        screenY: Int = 0,
        modifiers: Int = 0,
        clickCount: Int = 0,
        whenMs: Long = System.currentTimeMillis(),
        popupTrigger: Boolean = false,
        button: MouseButton = MouseButton.LeftButton
    ) : super(
        MouseEvent(
            widget.getJComponent(),
            eventType.javaEventId,
            System.currentTimeMillis(),
            modifiers,
            x,
            y,
            screenX,
            screenY,
            clickCount,
            popupTrigger,
            button.getButtonType()
        )
    ) {
        // The AWT event passed to super carries the current time and button.getButtonType(), while
        // getButton() here stays NoButton because setButton is not called.
        this.localPointValue = CPoint()
        this.buttonValue = MouseButton.NoButton

        lastSourceWidget = widget

        // The given x and y are stored as the local point directly, with no conversion from
        // component coordinates.
        setLocalX(x)
        setLocalY(y)
        setScreenX(screenX)
        setScreenY(screenY)
    }

    /**
     * Refreshes this instance from a later event: the base fields first, then local point, screen
     * point and button. The cast means the event must be a MouseEvent, or a ClassCastException is
     * thrown.
     */
    override fun initFrom(event: InputEvent) {
        super.initFrom(event)
        event as MouseEvent

        val componentPoint = toComponentPoint(event)
        getLocalPoint().x = componentPoint.x
        getLocalPoint().y = componentPoint.y

        setScreenX(event.xOnScreen)
        setScreenY(event.yOnScreen)
        setButton(MouseButton.fromEvent(event))
    }

    private fun toComponentPoint(event: MouseEvent): Point {
        // When the widget's screen location is known, the local point is the event's screen point
        // minus the widget's. A widget at (100, 50) and an event at (130, 70) on screen give (30,
        // 20). Wheel events rebuild their screen point from event.point plus the component's
        // screen location.
        return if (getWidget()?.getLocationOnScreen() != null) {

            if (event is MouseWheelEvent) {
                val eventInWindow =
                    PointMath.add(event.point, event.component.locationOnScreen)
                PointMath.subtract(eventInWindow, getWidget()!!.getLocationOnScreen()!!.getJpoint())
            } else {
                PointMath.subtract(
                    event.locationOnScreen,
                    getWidget()!!.getLocationOnScreen()!!.getJpoint()
                )
            }
        } else {
            // Without a widget location, the raw point relative to the AWT source component is
            // used.
            event.point
        }
    }

    open fun getScreenPoint(): CPoint {
        return screenPointValue
    }

    open fun getLocalPoint(): CPoint {
        return localPointValue
    }

    @Suppress("unused")
    fun getAwtEvent(): MouseEvent {
        // Casts the base class's stored inputEvent, which both constructors fill with a
        // MouseEvent.
        return inputEvent as MouseEvent
    }

    @Suppress("WeakerAccess","MemberVisibilityCanBePrivate")
    open fun getButton(): MouseButton {
        return buttonValue
    }

    @Suppress("MemberVisibilityCanBePrivate")
    open fun setButton(mouseButton: MouseButton) {
        this.buttonValue = mouseButton
    }


    open fun getViewScale(): Float {
        // Returns the current value from PenInput.getPressure(), not anything stored on this
        // event.
        return PenInput.getPressure()
    }

    @Suppress("unused")
    fun isLeftButton(): Boolean {
        return getButton() == MouseButton.LeftButton
    }

    @Suppress("unused")
    fun isRightButton(): Boolean {
        return getButton() == MouseButton.RightButton
    }

    fun isCenterButton(): Boolean {
        return getButton() == MouseButton.CenterButton
    }

    open fun getClickCount(): Int {
        // For events built by the widget constructor, this is the clickCount argument that was
        // passed into the synthetic AWT event.
        return getAwtEvent().clickCount
    }

    open fun getLocalX(): Int {
        return getLocalPoint().x
    }

    open fun setLocalX(localX: Int) {
        getLocalPoint().x = localX
    }

    open fun getLocalY(): Int {
        return getLocalPoint().y
    }

    open fun setLocalY(localY: Int) {
        getLocalPoint().y = localY
    }

    open fun getScreenX(): Int {
        return getScreenPoint().x
    }

    open fun setScreenX(variable: Int) {
        getScreenPoint().x = variable
    }

    open fun getScreenY(): Int {
        return getScreenPoint().y
    }

    open fun setScreenY(variable: Int) {
        getScreenPoint().y = variable
    }

    open fun getNormalizedPosition(): GVector2 {
        // Divides the local point by the widget size: a widget of 200 by 100 with a local point of
        // (50, 25) gives (0.25, 0.25). Values lie within 0 to 1 only while the point is inside the
        // widget, and the widget must be non-null.
        val positionX = (getLocalX().toFloat() / getWidget()!!.getWidth())
        val positionY = (getLocalY().toFloat() / getWidget()!!.getHeight())
        return GVector2(positionX, positionY)
    }

    override fun toString(): String {
        val className = javaClass.simpleName
        val eventClassName = getAwtEvent().javaClass.simpleName
        val eventName =
            eventTypeName(getAwtEvent().id)
        // These are the AWT event's own coordinates, not the converted local point, so they can
        // differ from localX and localY.
        val x = getAwtEvent().x
        val y = getAwtEvent().y
        val xOnScreen = getAwtEvent().xOnScreen
        val yOnScreen = getAwtEvent().yOnScreen
        return "$className" +
                " {$eventClassName[$eventName] [$x , $y] screen[$xOnScreen , $yOnScreen]" +
                " modif[ ${getModifierText()}" +
                " ]keys[ ${getKeyDescription()} ]" +
                "; cx event source    >> ${getWidget()}" +
                "; swing event >> click@[${formatPoint(getAwtEvent().point)}]" +
                " screen[${formatPoint(getAwtEvent().locationOnScreen)}]" +
                " swing comp ${describeComponent(component)}" +
                " }"
    }

    fun getKeyDescription(): String {
        // Key names come from the keys DebugLogger currently reports as pressed, not from this
        // event, and are joined with " , ".
        val joinToString =
            DebugLogger.instance.getPressedKeyCodes().joinToString(
                separator = " , ",
                transform = { CKeyCode.keyCodeToKeyName(it) }
            )
        // The primary key code comes from the base class and is rendered by name in front of the
        // other pressed keys.
        return "main[${CKeyCode.keyCodeToKeyName(getPrimaryKeyCode())}] / else ${joinToString}";
    }

    fun getModifierText(): String {
        // Builds a space-separated label from the base class's button-down flags. It gives an
        // empty string when none is set.
        return "${if (isLeftButtonDown) "Ctrl " else ""}${
        if (isMiddleButtonDown) "Alt " else ""
        }${if (isRightButtonDown) "Shift " else ""}${if (isButton4Down) "Meta " else ""}"
    }

    /** 中ボタン（[isCenterButton]） */
    fun isMiddleButton(): Boolean = isCenterButton()

    /** Whether the left (primary) button acts. */
    val isPrimaryButton: Boolean
        /**
         * Same as isLeftButton, so it follows getButton() and any override of it.
         */
        @JvmName("isPrimaryButtonValue") get() = isLeftButton()

    fun isPrimaryButton(): Boolean = isPrimaryButton
}
