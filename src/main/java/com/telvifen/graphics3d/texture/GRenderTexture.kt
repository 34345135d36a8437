/*
 * Offscreen render target: a texture used as color attachment 0, plus a renderbuffer for depth or
 * depth-stencil, all created in ensure. ensure rebuilds when the context root or the settings key
 * (width, height, color type, stencil flag) differs from the last build. getGlTextureName, bind
 * and blitTo all call ensure first, so setting the fields before those calls is enough. bind and
 * unbind leave the stacking to RenderContext.
 */
package com.telvifen.graphics3d.texture

import com.jogamp.opengl.GL
import com.jogamp.opengl.GL3
import com.telvifen.graphics3d.RenderContext
import com.telvifen.graphics3d.shader.BufferHelper

/**
 * フレームバッファに付けたテクスチャ。オフスクリーン描画（グループ描画、クリッピングマスク）に使う。
 *
 * 大きさや形式を変えると、次の [bind] でGL資源を作り直す。
 */
class GRenderTexture : GTexture() {

    /** カラーバッファの形式 */
    enum class PresetColorType(val internalFormat: Int, val type: Int) {
        /** 8bit RGBA */
        RGBA8(GL.GL_RGBA8, GL.GL_UNSIGNED_BYTE),

        /** 16bit浮動小数のRGBA（精度の要るマスクやブレンド用） */
        RGBA16F(GL.GL_RGBA16F, GL.GL_HALF_FLOAT)
    }

    var width: Int = 1
    var height: Int = 1
    var presetColorType: PresetColorType = PresetColorType.RGBA8
    var useStencilBuffer: Boolean = false

    /** 資源を作ったときの設定（変わったら作り直す） */
    private var builtKey: List<Any>? = null
    private var builtGl: GL? = null

    var glFramebufferName: Int = 0
        private set
    var glTextureName: Int = 0
        private set
    private var glDepthStencilName: Int = 0

    private fun ensure(context: RenderContext) {
        val gl = context.gl
        val key = listOf(width, height, presetColorType, useStencilBuffer)
        // All three must hold to skip: same context root, same settings and an existing
        // framebuffer.
        if (builtGl === gl.rootGL && builtKey == key && glFramebufferName != 0) {
            return
        }
        // Deletes the previous names when they were made in this same context.
        releaseGLResource_for41(context)
        val names = IntArray(1)
        gl.glGenTextures(1, names, 0)
        glTextureName = names[0]
        gl.glBindTexture(GL.GL_TEXTURE_2D, glTextureName)
        // Null data allocates storage without uploading anything; the internal format and pixel
        // type come from the preset.
        gl.glTexImage2D(GL.GL_TEXTURE_2D, 0, presetColorType.internalFormat, width, height, 0, GL.GL_RGBA, presetColorType.type, null)
        gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MIN_FILTER, GL.GL_LINEAR)
        gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MAG_FILTER, GL.GL_LINEAR)
        gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_S, GL.GL_CLAMP_TO_EDGE)
        gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_T, GL.GL_CLAMP_TO_EDGE)

        gl.glGenRenderbuffers(1, names, 0)
        glDepthStencilName = names[0]
        gl.glBindRenderbuffer(GL.GL_RENDERBUFFER, glDepthStencilName)
        // The stencil flag picks the packed DEPTH24_STENCIL8 format, and the attachment point
        // below must match it.
        val depthFormat = if (useStencilBuffer) GL.GL_DEPTH24_STENCIL8 else GL.GL_DEPTH_COMPONENT24
        gl.glRenderbufferStorage(GL.GL_RENDERBUFFER, depthFormat, width, height)

        gl.glGenFramebuffers(1, names, 0)
        glFramebufferName = names[0]
        val previous = IntArray(1)
        // The current framebuffer binding is saved and restored right after the status check, so
        // building does not change the caller's draw target.
        gl.glGetIntegerv(GL.GL_FRAMEBUFFER_BINDING, previous, 0)
        gl.glBindFramebuffer(GL.GL_FRAMEBUFFER, glFramebufferName)
        gl.glFramebufferTexture2D(GL.GL_FRAMEBUFFER, GL.GL_COLOR_ATTACHMENT0, GL.GL_TEXTURE_2D, glTextureName, 0)
        val attachment = if (useStencilBuffer) GL3.GL_DEPTH_STENCIL_ATTACHMENT else GL.GL_DEPTH_ATTACHMENT
        gl.glFramebufferRenderbuffer(GL.GL_FRAMEBUFFER, attachment, GL.GL_RENDERBUFFER, glDepthStencilName)
        val status = gl.glCheckFramebufferStatus(GL.GL_FRAMEBUFFER)
        gl.glBindFramebuffer(GL.GL_FRAMEBUFFER, previous[0])
        if (status != GL.GL_FRAMEBUFFER_COMPLETE) {
            // An incomplete framebuffer only logs pending GL errors, with the status in the label;
            // no exception is thrown, and the build is still recorded.
            BufferHelper.checkGlError(gl, "render texture ${width}x$height status 0x${Integer.toHexString(status)}")
        }
        builtGl = gl.rootGL
        builtKey = key
    }

    override fun getGlTextureName(context: RenderContext): Int {
        ensure(context)
        return glTextureName
    }

    /**
     * 描画先にする（[RenderContext] のスタックに積む）。
     */
    fun bind(context: RenderContext) {
        ensure(context)
        context.bindRenderTexture(this)
    }

    fun unbind(context: RenderContext) {
        context.unbindRenderTexture(this)
    }

    /**
     * 現在の描画先へ、この内容を同じ大きさで写す。
     */
    fun blitTo(context: RenderContext) {
        ensure(context)
        val gl = context.gl
        val target = context.activeRenderTexture
        gl.glBindFramebuffer(GL3.GL_READ_FRAMEBUFFER, glFramebufferName)
        // With no active render texture, the copy goes to framebuffer 0.
        gl.glBindFramebuffer(GL3.GL_DRAW_FRAMEBUFFER, target?.glFramebufferName ?: 0)
        // The same rectangle on both sides means no scaling; only color is copied, with nearest
        // filtering.
        gl.glBlitFramebuffer(0, 0, width, height, 0, 0, width, height, GL.GL_COLOR_BUFFER_BIT, GL.GL_NEAREST)
        // Binding GL_FRAMEBUFFER resets both the read and draw bindings to the target.
        gl.glBindFramebuffer(GL.GL_FRAMEBUFFER, target?.glFramebufferName ?: 0)
        BufferHelper.checkGlError(gl, "blit render texture")
    }

    /**
     * このコンテキストで作ったGL資源を削除する。
     */
    fun releaseGLResource_for41(context: RenderContext) {
        // Does nothing unless the resources were built with this context's root.
        if (builtGl == null || builtGl !== context.gl.rootGL) {
            return
        }
        val gl = context.gl
        if (glFramebufferName != 0) gl.glDeleteFramebuffers(1, intArrayOf(glFramebufferName), 0)
        if (glTextureName != 0) gl.glDeleteTextures(1, intArrayOf(glTextureName), 0)
        if (glDepthStencilName != 0) gl.glDeleteRenderbuffers(1, intArrayOf(glDepthStencilName), 0)
        glFramebufferName = 0
        glTextureName = 0
        glDepthStencilName = 0
        builtGl = null
        builtKey = null
    }

    /**
     * 資源への参照を手放す。GL資源は先に [releaseGLResource_for41] で削除しておく。
     */
    override fun dispose() {
        // Only forgets the names and makes no GL calls.
        glFramebufferName = 0
        glTextureName = 0
        glDepthStencilName = 0
        builtGl = null
        builtKey = null
    }
}
