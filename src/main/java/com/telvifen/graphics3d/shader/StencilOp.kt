package com.telvifen.graphics3d.shader

// Values are the OpenGL stencil operation enums
enum class StencilOp(private val gl_enum: Int) {
	/**
	 * ZERO is 0, since the OpenGL ZERO constant is 0; the others match their OpenGL stencil
	 * operation constants.
	 */
	KEEP(7680),
	ZERO(0),
	REPLACE(7681),
	INCR(7682),
	INCR_WARP(34055),
	DECR(7683),
	DECR_WARP(34056),
	INVERT(5386);

	fun getGlEnum(): Int {
		return gl_enum
	}
}
