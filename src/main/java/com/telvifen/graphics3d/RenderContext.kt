/*
 * Carries the GL3 handle, the current camera and its host for drawing, along with timing, redraw
 * and debug state. Render targets form a stack: bindRenderTexture pushes and binds a framebuffer,
 * and unbindRenderTexture pops and restores the next one. When the stack is empty, it restores the
 * framebuffer that was bound when the context was built. cachedRenderTexture tracks a copy target
 * that applyTextureBarrier fills when the GL texture barrier cannot be used. Every bind must be
 * matched by an unbind of the same texture.
 */
package com.telvifen.graphics3d

import com.jogamp.opengl.GL
import com.jogamp.opengl.GL3
import com.jogamp.opengl.GL4
import app.text.Messages
import com.telvifen.graphics3d.entity.GEntity
import com.telvifen.graphics3d.rendering.RenderType
import com.telvifen.graphics3d.shader.BufferHelper
import com.telvifen.graphics3d.texture.GRenderTexture
import com.telvifen.graphics3d.view.glWrapper.GLComponentHost
import com.telvifen.util.DebugUtil
import com.telvifen.util.log.AppLogger

/**
 * [.gl]やビューポートなどの描画に必要なものを包
 * む。
 *
 * スタックを有するものはprivateとし、対応するpush/popのみを提供する。
 */
class RenderContext(
    val gl: GL3,

    var camera: GCamera?,

    val glWrapper: GLComponentHost?
    ) {

    var timeInterval: Long = 100000000L

    var timeStamp: Long = 0L

    var enabled: Boolean = true

    var needsRedraw: Boolean = false

    /** [glWrapper] の別名 */
    val glView: GLComponentHost? get() = glWrapper

    /** 以降の描画に使うカメラを設定する */
    fun applyCamera(camera: GCamera) {
        this.camera = camera
    }

    /**
     * Debug用の変数
     */
    var currentEntity: GEntity? = null

    /**
     * Builds "class / entityName", adding the creator from metadata only when trace mode is off.
     * In trace mode it also logs an error. It returns a fixed message when no entity is set.
     */
    fun describeCurrentEntity(): String {
        // Copying the mutable property into a local lets the null check smart-cast it.
        val crrent = currentEntity
        var result: String? = null

        if (crrent != null) {

            if (DebugUtil.traceMode) {
                AppLogger.error(Messages.identity("GEnity\u306e\u30a8\u30e9\u30fc\u7b87\u6240\u306e\u7279\u5b9a\u306e\u305f\u3081\u306b\u306f\u8d77\u52d5\u30aa\u30d7\u30b7\u30e7\u30f3\u306b -DTRACE_MODE \u3092\u30bb\u30c3\u30c8\u3057\u3066\u4e0b\u3055\u3044\u3002"))

                result = "${crrent.javaClass.simpleName} / ${crrent.entityName}"

            } else {
                result = "${crrent.javaClass.simpleName} / ${crrent.entityName} / created by ${crrent.metaData.createdBy()}"
            }
        }

        if (result == null) {
            result = "GEnv : currentEntity_forDebug is null "
        }

        return result
    }

    /**
     * 設定は無視され、常にfalseのまま
     */
    var isDebugEnabled: Boolean = false
        set(debugSenabled) {
        }

    var renderType: RenderType = RenderType.NORMAL


    //===================================================
    //
    //  GL
    //
    //===================================================

    var cachedRenderTexture: GRenderTexture? = null
        /**
         * Only this class changes the cache, through bind, unbind and the barrier fallback.
         */
        private set

    /**
     * The last element is the texture whose framebuffer is bound. Binding the same texture twice
     * puts it on the stack twice.
     */
    private val renderTextureStack = ArrayList<GRenderTexture>()

    val activeRenderTexture: GRenderTexture?
        get() = renderTextureStack.lastOrNull()

    /** 生成時にバインドされていたフレームバッファ */
    private val defaultFramebuffer: Int

    var optionalId: Int? = null

    /**
     * Reads whichever framebuffer is bound at construction. Unbinding falls back to it, so build
     * the context while the intended default target is bound.
     */
    init {
        val glTemp = IntArray(1)

        gl.glGetIntegerv(GL.GL_FRAMEBUFFER_BINDING, glTemp, 0)

        defaultFramebuffer = glTemp[0]
    }

    /**
     * Binds immediately and checks for GL errors, then pushes the texture so it becomes
     * activeRenderTexture and the cache. Each call needs a matching unbindRenderTexture.
     */
    fun bindRenderTexture(ttexture: GRenderTexture) {
        val texture = ttexture

        val frameBufferName = texture.glFramebufferName


        gl.glBindFramebuffer(GL.GL_FRAMEBUFFER, texture.glFramebufferName)

        BufferHelper.checkGLError(gl, "bind renderBuffer : $frameBufferName")


        renderTextureStack.add(texture)

        cachedRenderTexture = activeRenderTexture

    }


    /**
     * Removes the newest occurrence of the texture, but changes the GL binding only if it was on
     * top. With stack [A, B], unbinding B rebinds A. Unbinding A just drops A and leaves B bound.
     * A texture not on the stack changes nothing.
     */
    fun unbindRenderTexture(texture: GRenderTexture) {

        val bindWasTop = texture == activeRenderTexture

        val index = renderTextureStack.lastIndexOf(texture)
        if (index >= 0) {
            renderTextureStack.removeAt(index)
        }

        if (bindWasTop) {
            val activeRenderTexture = activeRenderTexture
            // An empty stack goes back to the framebuffer captured at construction.
            val nextId = activeRenderTexture?.glFramebufferName ?: defaultFramebuffer

            gl.glBindFramebuffer(GL.GL_FRAMEBUFFER, nextId)
            BufferHelper.checkGLError(gl, "unbind renderBuffer")


            // A cache that is a separate texture, such as one made by the barrier fallback, is
            // handed to releaseGLResource_for41 before being replaced.
            if (cachedRenderTexture != texture) {
                cachedRenderTexture?.releaseGLResource_for41(this)
            }

            // The cache becomes the new top, or null once the stack is empty.
            cachedRenderTexture = this.activeRenderTexture
        }

    }

    /**
     * glTextureBarrierが使えればそれを実行し、使えなければアクティブなレンダーテクスチャをキャッシュへコピーする。
     */
    fun applyTextureBarrier() {

        val gl = gl
        val gl4 = if (gl is GL4) gl else null

        // Copying is used when the switch is off, the GL is not GL4, or glTextureBarrier is
        // unavailable. With no active render texture, the method returns without doing anything.
        if (!useTextureBarrier || gl4 == null || !gl4.isFunctionAvailable("glTextureBarrier")) {

            val target = activeRenderTexture ?: return

            val active = target

            var cache = cachedRenderTexture
            // A texture cannot serve as its own copy, so a new one is made when there is no cache
            // or the cache is the active target.
            if (cache == null || cache === active) {
                cache = GRenderTexture()
            }

            // Matches the cache's size and colour type to the active target before copying into
            // it.
            cache.width = active.width
            cache.height = active.height
            cache.presetColorType = active.presetColorType


            cache.bind(this)
            // finally ensures the cache is unbound even if blitTo throws.
            try {
                active.blitTo(this)
            } finally {
                cache.unbind(this)
            }

            // Set after unbinding so later fallback calls reuse this texture instead of allocating
            // a new one.
            cachedRenderTexture = cache

            return
        }

        // With barrier support no copy is made. The barrier orders earlier rendering writes before
        // later texture reads.
        gl4.glTextureBarrier()
        BufferHelper.checkGLError(gl, "glTextureBarrier")

    }

    companion object {
        /**
         * glTextureBarrierを使うかどうかのスイッチ
         */
        private var useTextureBarrier = true

        /**
         * A companion-object switch shared by every RenderContext. Passing false forces the copy
         * fallback, and each change is logged.
         */
        fun setUseGLTextureBarrier(pbool: Boolean) {

            useTextureBarrier = pbool

            AppLogger.info("set useGLTextureBarrier: $pbool")
        }

    }
}
