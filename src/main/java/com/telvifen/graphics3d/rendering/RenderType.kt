/*
 * Rendering modes, each with a fixed integer number.
 */
package com.telvifen.graphics3d.rendering

enum class RenderType(val typeNo: Int) {

	NORMAL(1),

	PSD_EXPORT(2),

	ART_PATH(3),

	ART_PATH_ILLEGAL(4),

	ONION_SKIN_FOR_MODELING(5),
}
