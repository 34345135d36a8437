/*
 * Pairs one render texture with the GL context it was created under.
 */
package com.telvifen.graphics3d.rendering

import com.jogamp.opengl.GL
import com.telvifen.graphics3d.texture.GRenderTexture

class RenderTextureHolder(val gl: GL) {
	val texture = GRenderTexture()
}
