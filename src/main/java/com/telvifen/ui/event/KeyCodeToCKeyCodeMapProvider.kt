/*
 * Function object; each call returns the result of CKeyCode.initializeKeyCodeToCKeyCodeMap().
 */
package com.telvifen.ui.event

import java.util.HashMap

object KeyCodeToCKeyCodeMapProvider : () -> HashMap<Int, CKeyCode> {
	override fun invoke(): HashMap<Int, CKeyCode> = CKeyCode.initializeKeyCodeToCKeyCodeMap()
}
