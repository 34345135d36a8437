/*
 * Wraps a Swing BevelBorder, turning isRaised into BevelBorder.RAISED or LOWERED; the second
 * constructor also passes the jColor of the highlight and shadow CColors.
 */
package com.telvifen.ui.border

import com.telvifen.type.CColor

import javax.swing.border.BevelBorder

class CBevelBorder : CBorder {
	@JvmOverloads
	constructor(isRaised: Boolean = true) {
		val i = if (isRaised) BevelBorder.RAISED else BevelBorder.LOWERED
		jBorder = BevelBorder(i)
	}

	constructor(isRaised: Boolean = true, hilightColor: CColor, shadowColor: CColor) {
		val i = if (isRaised) BevelBorder.RAISED else BevelBorder.LOWERED
		jBorder = BevelBorder(i, hilightColor.jColor, shadowColor.jColor)
	}
}
