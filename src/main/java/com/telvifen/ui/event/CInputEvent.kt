/*
 * Base wrapper for AWT key and mouse events. Construction copies the event, its component, the
 * owning widget from WidgetLookup, both modifier sets and an EventType. The queries read those
 * copies, the live AWT event, or global key state in GuiUtils. The click-count and popup tests
 * give false unless the object is a WidgetMouseEvent.
 */
package com.telvifen.ui.event

import com.telvifen.ui.AbstractSwingWidget
import com.telvifen.ui.CWidget
import com.telvifen.ui.WidgetLookup
import com.telvifen.util.GuiUtils
import java.awt.Component
import java.awt.event.InputEvent
import java.awt.event.KeyEvent
import java.awt.event.MouseEvent
import javax.swing.JLabel

abstract class CInputEvent(e: InputEvent) {
	companion object {
		/**
		 * Created once with the companion, as a KEY_PRESSED space-key event on a throwaway JLabel;
		 * being a CKeyEvent, it throws unless CKeyCode maps VK_SPACE.
		 */
		val dummy: CKeyEvent = CKeyEvent(KeyEvent(JLabel("Dummy"), 401, System.currentTimeMillis(), 0, KeyEvent.VK_SPACE, ' '))

		protected fun getWidget(c: Component): AbstractSwingWidget? = WidgetLookup.findOwner(c)

		/**
		 * Each mask test below checks the mask that matches the method's name.
		 */
		fun isCtrlMask(mask: Int): Boolean = (mask and GuiUtils.ctrlMask) != 0

		fun isAltMask(mask: Int): Boolean = (mask and GuiUtils.altMask) != 0

		fun isShiftMask(mask: Int): Boolean = (mask and GuiUtils.shiftMask) != 0

		fun isMetaMask(mask: Int): Boolean = (mask and GuiUtils.metaMask) != 0

		fun isLeftButtonMask(mask: Int): Boolean = (mask and GuiUtils.leftButtonMask) != 0

		fun isMiddleButtonMask(mask: Int): Boolean = (mask and GuiUtils.middleButtonMask) != 0

		fun isRightButtonMask(mask: Int): Boolean = (mask and GuiUtils.rightButtonMask) != 0

		fun isButton4Mask(mask: Int): Boolean = (mask and InputEvent.getMaskForButton(4)) != 0

		/**
		 * Fixed order Ctrl, Alt, Shift, Meta, each with a trailing plus: a mask passing the Ctrl
		 * and Shift tests gives "Ctrl+Shift+", and zero gives an empty string.
		 */
		fun toModifierString(modifiers: Int): String {
			val sb = StringBuilder()
			if (isCtrlMask(modifiers)) sb.append("Ctrl+")
			if (isAltMask(modifiers)) sb.append("Alt+")
			if (isShiftMask(modifiers)) sb.append("Shift+")
			if (isMetaMask(modifiers)) sb.append("Meta+")
			return sb.toString()
		}

		/**
		 * Ids outside the eleven listed throw IllegalStateException, so construction fails for
		 * them; NOP is never produced.
		 */
		private fun toEventType(eventId: Int): EventType {
			return when (eventId) {
				KeyEvent.KEY_TYPED -> EventType.KEY_TYPED
				KeyEvent.KEY_PRESSED -> EventType.KEY_PRESSED
				KeyEvent.KEY_RELEASED -> EventType.KEY_RELEASED
				MouseEvent.MOUSE_CLICKED -> EventType.MOUSE_CLICKED
				MouseEvent.MOUSE_PRESSED -> EventType.MOUSE_PRESSED
				MouseEvent.MOUSE_RELEASED -> EventType.MOUSE_RELEASED
				MouseEvent.MOUSE_MOVED -> EventType.MOUSE_MOVED
				MouseEvent.MOUSE_ENTERED -> EventType.MOUSE_ENTERED
				MouseEvent.MOUSE_EXITED -> EventType.MOUSE_EXITED
				MouseEvent.MOUSE_DRAGGED -> EventType.MOUSE_DRAGGED
				MouseEvent.MOUSE_WHEEL -> EventType.MOUSE_WHEEL
				else -> throw IllegalStateException("illegal state : $eventId")
			}
		}
	}

	lateinit var inputEvent: InputEvent

	/**
	 * The JvmName on getWidget() keeps it from clashing on the JVM with this property's getter;
	 * the value is null when WidgetLookup finds no owner.
	 */
	var widget: AbstractSwingWidget? = null
		private set

	/** The widget of the event's component, when it is a [CWidget]. */
	@JvmName("widgetValue")
	fun getWidget(): CWidget? = widget as? CWidget

	lateinit var component: Component

	var modifiers: Int = 0
		private set

	var modifiersEx: Int = 0
		private set

	lateinit var eventType: EventType

	/**
	 * Same assignments as initFrom, done here so every lateinit field is set before any subclass
	 * initializer or query runs.
	 */
	init {
		inputEvent = e
		widget = getWidget(e.component)
		component = e.component
		modifiers = e.modifiers
		modifiersEx = e.modifiersEx
		eventType = toEventType(e.id)
	}

	/**
	 * Reads GuiUtils' global pressed-key list, not this event, and returns the first entry that is
	 * not Windows, Ctrl, Shift, Alt or Meta, else 0: [VK_CONTROL, VK_S] gives VK_S.
	 */
	fun getPrimaryKeyCode(): Int {
		val list = GuiUtils.pressedKeys
		if (list.isEmpty()) return 0
		// First pressed key that is not a modifier key
		return list.firstOrNull { !(it == KeyEvent.VK_WINDOWS || it == KeyEvent.VK_CONTROL || it == KeyEvent.VK_SHIFT || it == KeyEvent.VK_ALT || it == KeyEvent.VK_META) }
			?: 0
	}

	fun isMouseClicked(): Boolean = eventType == EventType.MOUSE_CLICKED

	/** [isDoubleClick] in property form */
	val isDoubleClick: Boolean
		/**
		 * The JvmName stops this getter, which would otherwise compile to isDoubleClick(), from
		 * clashing with the function below.
		 */
		@JvmName("isDoubleClickValue") get() = isDoubleClick()

	/** The Ctrl key (not the platform's menu shortcut key) is held. */
	fun isControlDown(): Boolean = inputEvent.isControlDown

	/** The platform's shortcut key (Command on macOS, else Ctrl) is held. */
	fun isCtrlDown(): Boolean = (modifiersEx and GuiUtils.ctrlDownMask) != 0

	fun isShiftDown(): Boolean = inputEvent.isShiftDown

	fun isAltDown(): Boolean = inputEvent.isAltDown

	/** Any of Shift, Ctrl, Alt and Meta is held. */
	fun isModifierDown(): Boolean =
		(modifiersEx and (InputEvent.SHIFT_DOWN_MASK or InputEvent.CTRL_DOWN_MASK or InputEvent.ALT_DOWN_MASK or InputEvent.META_DOWN_MASK)) != 0

	/**
	 * True only for a MOUSE_CLICKED WidgetMouseEvent whose click count is exactly 2; a third quick
	 * click reports 3 and fails this test.
	 */
	fun isDoubleClick(): Boolean {
		if (eventType == EventType.MOUSE_CLICKED) {
			val me = this as? WidgetMouseEvent ?: return false
			if (2 == me.clickCount) {
				return true
			}
		}
		return false
	}

	fun isTripleClick(): Boolean {
		if (eventType == EventType.MOUSE_CLICKED) {
			val me = this as? WidgetMouseEvent ?: return false
			if (3 == me.clickCount) {
				return true
			}
		}
		return false
	}

	fun isMouseMoved(): Boolean = eventType == EventType.MOUSE_MOVED

	fun isMousePressed(): Boolean = eventType == EventType.MOUSE_PRESSED

	fun isMouseDragged(): Boolean = eventType == EventType.MOUSE_DRAGGED

	fun isMouseReleased(): Boolean = eventType == EventType.MOUSE_RELEASED

	fun isMouseWheel(): Boolean = eventType == EventType.MOUSE_WHEEL

	/**
	 * Rebinds this object to another event with the same steps as init; fields a subclass sets in
	 * its own initializers, such as CKeyEvent's keyCode, keep their old values.
	 */
	protected open fun initFrom(event: InputEvent) {
		inputEvent = event
		widget = getWidget(event.component)
		component = event.component
		modifiers = event.modifiers
		modifiersEx = event.modifiersEx
		eventType = toEventType(event.id)
	}

	/**
	 * Only a WidgetMouseEvent carries this flag; every other event gives false. The call form
	 * below needs its own JvmName because this getter compiles to isPopupTrigger().
	 */
	open val isPopupTrigger: Boolean
		get() = (this as? WidgetMouseEvent)?.awtEvent?.isPopupTrigger ?: false

	open val isLeftButtonDown: Boolean
		get() = isLeftButtonMask(modifiersEx)

	open val isMiddleButtonDown: Boolean
		get() = isMiddleButtonMask(modifiersEx)

	open val isRightButtonDown: Boolean
		get() = isRightButtonMask(modifiersEx)

	open val isButton4Down: Boolean
		get() = isButton4Mask(modifiersEx)

	/**
	 * Reads the live AWT event, so a consume() made through another wrapper of the same event
	 * shows here.
	 */
	open val isConsumed: Boolean
		get() = inputEvent.isConsumed

	fun isKeyPressed(key: Int, dummy: Int = 0): Boolean = GuiUtils.isKeyDown(key, dummy)

	open fun consume() {
		inputEvent.consume()
	}

	fun asMouseEvent(): WidgetMouseEvent? = this as? WidgetMouseEvent

	fun asKeyEvent(): CKeyEvent? = this as? CKeyEvent

	fun isPress(): Boolean = eventType == EventType.MOUSE_PRESSED

	fun isDrag(): Boolean = eventType == EventType.MOUSE_DRAGGED

	fun isRelease(): Boolean = eventType == EventType.MOUSE_RELEASED

	fun isWheel(): Boolean = eventType == EventType.MOUSE_WHEEL

	fun isMove(): Boolean = eventType == EventType.MOUSE_MOVED
	/** Whether another handler already took the event (it is consumed). */
	val isHandled: Boolean
		get() = inputEvent.isConsumed

	/** Same as [isPopupTrigger] (the call form). */
	@JvmName("popupTrigger")
	fun isPopupTrigger(): Boolean = isPopupTrigger
}
