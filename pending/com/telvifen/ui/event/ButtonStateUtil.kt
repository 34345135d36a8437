@file:JvmName("ButtonStateUtil")

package com.telvifen.ui.event

import com.telvifen.util.GuiUtils
import java.awt.event.KeyEvent
import java.awt.event.MouseEvent

/**
 * Right and middle tests use the GuiUtils masks shown, matching the CInputEvent helpers.
 */
fun isLeftButtonDown(event: MouseEvent): Boolean = (event.modifiersEx and GuiUtils.leftButtonMask) != 0

fun isRightButtonDown(event: MouseEvent): Boolean = (event.modifiersEx and GuiUtils.altGraphMask) != 0

fun isMiddleButtonDown(event: MouseEvent): Boolean = (event.modifiersEx and GuiUtils.middleButtonMask) != 0

fun isKeyMiddleButtonDown(event: KeyEvent): Boolean = (event.modifiersEx and GuiUtils.middleButtonMask) != 0
