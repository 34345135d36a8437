/*
 * Function object; each call returns the result of CKeyCode.initializeStringToKeyCodeMap().
 */
package com.telvifen.ui.event

import java.util.HashMap

object KeyStringHashmapProvider : () -> HashMap<String, Int> {
	override fun invoke(): HashMap<String, Int> = CKeyCode.initializeStringToKeyCodeMap()
}
