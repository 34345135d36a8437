/*
 * Enumerates the two choices, KEEP and DISCARD, with no further data attached.
 */
package com.telvifen.graphics3d.shader

enum class StencilHandling {
	KEEP, DISCARD
}
