/*
 * Wraps an ActionEvent; each key test checks one legacy modifier bit (Shift 1, Ctrl 2, Alt 8).
 */
package com.telvifen.ui.event

import com.telvifen.util.reflect.CallerFinder
import java.awt.event.ActionEvent

class ActionEventWrapper(private val event: ActionEvent) {
	/**
	 * Modifiers here are 0, so every key test gives false.
	 */
	constructor() : this(ActionEvent(CallerFinder.findDefaultCaller(), 0, "DefaultAction"))

	constructor(actionCommand: String, source: Any?) :
		this(ActionEvent(source, 0, actionCommand))

	fun getEvent(): ActionEvent = event

	val isShiftDown: Boolean
		get() = (event.modifiers and 1) != 0

	val isAltDown: Boolean
		get() = (event.modifiers and 8) != 0

	val isCtrlDown: Boolean
		get() = (event.modifiers and 2) != 0

	/**
	 * Meta is not checked: modifiers 5 (Shift plus Meta) gives true, but 3 (Shift plus Ctrl) gives
	 * false.
	 */
	val isShiftOnly: Boolean
		get() = (isShiftDown and !isAltDown) and !isCtrlDown

	/** Whether Shift, Ctrl or Alt is held. */
	fun isModifierDown(): Boolean = isShiftDown || isCtrlDown || isAltDown
}
