package com.telvifen.graphics3d.shader

// Values are the OpenGL stencil comparison function enums
enum class StencilFunc(private val gl_enum: Int) {
	/**
	 * Constructor values match the OpenGL stencil function constants, e.g. NEVER is 512 (0x0200).
	 */
	NEVER(512),
	LESS(513),
	LEQUAL(515),
	GREATER(516),
	GEQUAL(518),
	EQUAL(514),
	NOTEQUAL(517),
	ALWAYS(519);

	fun getGlEnum(): Int {
		return gl_enum
	}
}
