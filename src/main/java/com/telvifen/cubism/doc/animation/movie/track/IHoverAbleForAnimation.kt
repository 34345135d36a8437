/*
 * Exposes the name, guid and name color that animation views show for a hovered object.
 */
package com.telvifen.cubism.doc.animation.movie.track

import com.telvifen.serialize.DontObfuscate
import com.telvifen.type.Guid
import java.awt.Color

@DontObfuscate
interface IHoverAbleForAnimation {
	val hoverName: String
	val hoverGuid: Guid
	val hoverNameColor: Color
}
