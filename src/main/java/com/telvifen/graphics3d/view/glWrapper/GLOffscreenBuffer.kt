/*
 * Renders the registered callbacks into an offscreen FBO drawable and copies each result into a
 * premultiplied-ARGB image. The drawable is created lazily on the first updateTexture or dispose,
 * and it shares resources with the drawable made by BufferHelper. Each display sends resize3d
 * once, sets the viewport, calls render3d on every callback and replaces image with the pixels
 * read back. Until the first updateTexture, image is a transparent image of the buffer's size. All
 * three bounds report the fixed width by height.
 */
package com.telvifen.graphics3d.view.glWrapper

import com.jogamp.common.nio.Buffers
import com.jogamp.opengl.GL
import com.jogamp.opengl.GLAutoDrawable
import com.jogamp.opengl.GLDrawableFactory
import com.jogamp.opengl.GLEventListener
import com.jogamp.opengl.GLOffscreenAutoDrawable
import com.telvifen.graphics.CImage
import com.telvifen.graphics.CWritableImage
import com.telvifen.graphics3d.RenderContext
import com.telvifen.graphics3d.shader.BufferHelper
import com.telvifen.graphics3d.shader.GShader
import com.telvifen.type.CRect
import java.awt.image.BufferedImage
import java.awt.image.DataBufferInt
import java.util.concurrent.CopyOnWriteArrayList

/**
 * 画面に出さずに描き、結果を画像として取り出す。
 *
 * [updateTexture] で登録したコールバックに描かせ、[image] に読み出す。
 *
 * @param shader 結果のテクスチャを描くときのシェーダ
 */
class GLOffscreenBuffer(val width: Int, val height: Int, val shader: GShader) : GLComponentHost {

    private val callbacks = CopyOnWriteArrayList<GLRenderCallback>()

    private var initialized = false

    /**
     * The sizes are clamped to at least 1, matching the clamping in readPixels and in the initial
     * image.
     */
    private val drawable: GLOffscreenAutoDrawable by lazy {
        val caps = BufferHelper.glCapabilities().apply {
            isOnscreen = false
            isFBO = true
        }
        GLDrawableFactory.getFactory(BufferHelper.glProfile())
            .createOffscreenAutoDrawable(null, caps, null, maxOf(1, width), maxOf(1, height))
            .also {
                it.setSharedAutoDrawable(BufferHelper.createDrawable())
                it.addGLEventListener(Listener())
            }
    }

    /** 直近に描いた結果（アルファ乗算済み） */
    var image: CImage = CWritableImage(BufferedImage(maxOf(1, width), maxOf(1, height), BufferedImage.TYPE_INT_ARGB_PRE))
        private set

    override val componentBounds: CRect
        get() = CRect(0, 0, width, height)

    override val viewportBounds: CRect
        get() = CRect(0, 0, width, height)

    override val screenBounds: CRect
        get() = CRect(0, 0, width, height)

    override fun addGLCallback(callback: GLRenderCallback) {
        callbacks.add(callback)
    }

    /**
     * 描いて [image] を更新する。
     */
    fun updateTexture() {
        drawable.display()
    }

    fun dispose() {
        // Calling this on a buffer that was never drawn first creates the lazy drawable and then
        // destroys it.
        drawable.destroy()
    }

    private inner class Listener : GLEventListener {
        override fun init(d: GLAutoDrawable) {
            val rc = RenderContext(d.gl.getGL3(), null, this@GLOffscreenBuffer)
            callbacks.forEach { it.init3d(rc) }
        }

        override fun reshape(d: GLAutoDrawable, x: Int, y: Int, w: Int, h: Int) {
            val rc = RenderContext(d.gl.getGL3(), null, this@GLOffscreenBuffer)
            callbacks.forEach { it.resize3d(rc, CRect(x, y, w, h)) }
        }

        override fun display(d: GLAutoDrawable) {
            val gl = d.gl.getGL3()
            val rc = RenderContext(gl, null, this@GLOffscreenBuffer)
            // initialized is set only here, so this full-size resize3d happens once per buffer and
            // comes before the first render3d.
            if (!initialized) {
                // 最初の描画の前に大きさを伝える
                callbacks.forEach { it.resize3d(rc, CRect(0, 0, width, height)) }
                initialized = true
            }
            // The viewport is set on every display, so each render covers the whole buffer.
            gl.glViewport(0, 0, width, height)
            callbacks.forEach { it.render3d(rc) }
            image = readPixels(gl)
        }

        override fun dispose(d: GLAutoDrawable) {
            val rc = RenderContext(d.gl.getGL3(), null, this@GLOffscreenBuffer)
            callbacks.forEach { it.dispose3d(rc) }
        }
    }

    private fun readPixels(gl: GL): CImage {
        val w = maxOf(1, width)
        val h = maxOf(1, height)
        // 4 bytes per RGBA pixel, for example 256x128 needs 131072 bytes.
        val buf = Buffers.newDirectByteBuffer(w * h * 4)
        // An alignment of 1 packs the rows tightly, so each row is exactly w*4 bytes, which the
        // index formula below assumes.
        gl.glPixelStorei(GL.GL_PACK_ALIGNMENT, 1)
        gl.glReadPixels(0, 0, w, h, GL.GL_RGBA, GL.GL_UNSIGNED_BYTE, buf)
        val bi = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB_PRE)
        // 描画結果はアルファ乗算済みなので、そのまま乗算済みの画素として書く
        val pixels = (bi.raster.dataBuffer as DataBufferInt).data
        for (y in 0 until h) {
            for (x in 0 until w) {
                // GL rows start at the bottom, so the rows are flipped. With h = 4, image row 0
                // reads GL row 3.
                val i = ((h - 1 - y) * w + x) * 4
                val r = buf.get(i).toInt() and 0xff
                val g = buf.get(i + 1).toInt() and 0xff
                val b = buf.get(i + 2).toInt() and 0xff
                val a = buf.get(i + 3).toInt() and 0xff
                // Packs the bytes into the ARGB int layout, for example r = 255, g = 128, b = 0, a
                // = 255 gives 0xFFFF8000.
                pixels[y * w + x] = (a shl 24) or (r shl 16) or (g shl 8) or b
            }
        }
        return CWritableImage(bi)
    }
}
