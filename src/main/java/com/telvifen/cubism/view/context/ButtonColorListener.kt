/*
 * Forwards each color-change event's new color, with the held color model, to ButtonColorApplier
 * for one button entity.
 */
package com.telvifen.cubism.view.context

import com.telvifen.cubism.view.context.guiEntity.GButtonEntity
import com.telvifen.type.CColor
import jp.lanlanex.ui.event.ColorChangeEvent
import jp.lanlanex.ui.event.ColorChangeListener

class ButtonColorListener internal constructor
(
		private val entity: GButtonEntity
		, private val colorModel: ColorModel
	) : ColorChangeListener {

	override fun valueChanged(e: ColorChangeEvent) {
		// The cast throws if the event value is not a CColor.
		ButtonColorApplier.apply(entity, colorModel, e.value as CColor)
	}

}
