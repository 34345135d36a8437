package com.telvifen.ui.event

/**
 * Unknown modifier names map to 0, which adds no bits when masks are combined.
 */
object ModifierMaskMapper {
	// Returns the legacy InputEvent modifier masks (SHIFT=1, CTRL=2, META=4, ALT=8)
	fun getModifierMask(modifier: String): Int = when (modifier) {
		"SHIFT" -> 1
		"ALT", "OPTION" -> 8
		"CTRL", "CNTRL", "CONTROL" -> 2
		"META", "COMMAND" -> 4
		else -> 0
	}
}
