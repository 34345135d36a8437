package com.telvifen.ui.event

import com.telvifen.util.GuiUtils
import java.awt.event.InputEvent
import java.awt.event.KeyEvent
import java.awt.event.MouseEvent

/**
 * The "button" tests are the modifier keys held with the mouse, as WidgetMouseEvent.getModifierText
 * names them: left is Ctrl (Command on macOS), middle is Alt, right is Shift. The parameter rows
 * read the right one as their shift state (ctrl adds a row to the selection, shift extends it).
 */
object ButtonStateUtil {
    val instance get() = this

    @JvmStatic
    fun isLeftButtonDown(event: MouseEvent): Boolean = (event.modifiersEx and GuiUtils.ctrlDownMask) != 0

    @JvmStatic
    fun isRightButtonDown(event: MouseEvent): Boolean = (event.modifiersEx and GuiUtils.shiftDownMask) != 0

    @JvmStatic
    fun isMiddleButtonDown(event: MouseEvent): Boolean = (event.modifiersEx and GuiUtils.altDownMask) != 0

    @JvmStatic
    fun isKeyMiddleButtonDown(event: KeyEvent): Boolean = (event.modifiersEx and GuiUtils.altDownMask) != 0

    /**
     * The modifier tests use the platform masks of GuiUtils, so "Ctrl" is the Command key on macOS.
     * The plain forms read the old modifier flags, the Ex forms the extended ones.
     */
    @JvmStatic
    fun isCtrlDown(event: InputEvent): Boolean = (event.modifiers and GuiUtils.ctrlMask) != 0

    @JvmStatic
    fun isAltDown(event: InputEvent): Boolean = (event.modifiers and GuiUtils.altMask) != 0

    @JvmStatic
    fun isShiftDown(event: InputEvent): Boolean = (event.modifiers and GuiUtils.shiftMask) != 0

    @JvmStatic
    fun isCtrlDownEx(event: InputEvent): Boolean = (event.modifiersEx and GuiUtils.ctrlDownMask) != 0

    @JvmStatic
    fun isAltDownEx(event: InputEvent): Boolean = (event.modifiersEx and GuiUtils.altDownMask) != 0

    @JvmStatic
    fun isShiftDownEx(event: InputEvent): Boolean = (event.modifiersEx and GuiUtils.shiftDownMask) != 0
}
