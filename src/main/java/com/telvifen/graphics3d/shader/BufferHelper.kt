/*
 * Singleton for GL3 setup and for drawing from client-side data. One lazily created 1x1 offscreen
 * drawable is returned by both createDrawable and createGLContext. For each context, keyed by
 * rootGL, it keeps one vertex array, one buffer per attribute index and one element buffer.
 * attribute and drawElements create these on demand and refill them with GL_STREAM_DRAW on every
 * call; release deletes them. The fill helpers reuse a direct NIO buffer while its capacity is
 * large enough.
 */
package com.telvifen.graphics3d.shader

import com.jogamp.common.nio.Buffers
import com.jogamp.opengl.GL
import com.jogamp.opengl.GL2ES2
import com.jogamp.opengl.GL3
import com.jogamp.opengl.GLAutoDrawable
import com.jogamp.opengl.GLCapabilities
import com.jogamp.opengl.GLContext
import com.jogamp.opengl.GLDrawableFactory
import com.jogamp.opengl.GLException
import com.jogamp.opengl.GLProfile
import com.telvifen.type.CColor
import com.telvifen.util.log.AppLogger
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.DoubleBuffer
import java.nio.FloatBuffer
import java.nio.IntBuffer
import java.nio.LongBuffer
import java.nio.ShortBuffer
import java.util.WeakHashMap

/**
 * OpenGL 3 のプロファイル・コンテキストとバッファ操作の共通処理。
 */
object BufferHelper {
    val instance get() = this

    /** 全てのGLコンポーネントが資源を共有するためのオフスクリーンのDrawable */
    private val sharedDrawable: GLAutoDrawable by lazy {
        val factory = GLDrawableFactory.getFactory(glProfile())
        factory.createOffscreenAutoDrawable(null, glCapabilities(), null, 1, 1).also { it.display() }
    }

    /** コンテキストごとの頂点配列と、クライアント配列を送るためのバッファ */
    private val streamBuffers = WeakHashMap<GL, StreamBuffers>()

    private class StreamBuffers(gl: GL3) {
        // The vertex array is generated in the constructor, so a StreamBuffers can only be created
        // while its context is current.
        val vao = IntArray(1).also { gl.glGenVertexArrays(1, it, 0) }[0]
        val attributes = HashMap<Int, Int>()
        // 0 means the element buffer has not been generated yet; drawElements creates it on first
        // use.
        var elements = 0
    }

    /**
     * この環境で OpenGL 3 (core) が使えるか。起動時に確認し、使えなければ起動しない。
     */
    fun isSupported(): Boolean {
        return try {
            // A GLException from the check is logged and reported as false; any other exception
            // propagates.
            GL3AvailabilityCheck()
        } catch (e: GLException) {
            AppLogger.error("OpenGL is not available : ${e.message}")
            false
        }
    }

    fun glProfile(): GLProfile = GLProfile.get(GLProfile.GL3)

    /**
     * RGBA8・深度24・ステンシル8の標準のCapabilities
     */
    fun glCapabilities(): GLCapabilities = GLCapabilities(glProfile()).apply {
        redBits = 8
        greenBits = 8
        blueBits = 8
        alphaBits = 8
        depthBits = 24
        stencilBits = 8
        doubleBuffered = true
        hardwareAccelerated = true
    }

    /**
     * 資源を共有するDrawable。各GLコンポーネントはこのコンテキストを共有コンテキストにする。
     */
    fun createDrawable(): GLAutoDrawable = sharedDrawable

    /**
     * 共有用のGLコンテキストを返す。capabilities は共有元の作成には使わない（共有元は一つ）。
     */
    fun createGLContext(capabilities: GLCapabilities): GLContext = sharedDrawable.context

    /**
     * [glProfile] で描くオフスクリーン用の既定のシェーダ（テクスチャをそのまま描く）
     */
    fun createDefault(): GShader = BuiltinShaders.simpleTextureTransparent

    fun clearColor(gl: GL, color: CColor) {
        gl.glClearColor(color.r, color.g, color.b, color.a)
    }

    fun checkGlError(gl: GL, label: String) {
        var error = gl.glGetError()
        // Loops because GL can hold several error flags at once; each is logged in hex, and the
        // queue is empty on return.
        while (error != GL.GL_NO_ERROR) {
            AppLogger.error("GL error 0x${Integer.toHexString(error)} : $label")
            error = gl.glGetError()
        }
    }

    fun checkGLError(gl: GL, label: String) = checkGlError(gl, label)

    /**
     * バッファの位置から容量の終わりまでのバイト数（データの後ろの空きも含む。GL の領域をバッファ全体に
     * 合わせ、後でその空きに収まるデータの部分転送も領域に収まるように）
     */
    fun byteSize(buffer: Buffer): Long {
        // Any other buffer type is counted as one byte per element.
        val elementSize = when (buffer) {
            is ByteBuffer -> 1
            is ShortBuffer -> 2
            is IntBuffer, is FloatBuffer -> 4
            is LongBuffer, is DoubleBuffer -> 8
            else -> 1
        }
        // Measures from position to capacity, ignoring the limit: a FloatBuffer with capacity 100
        // and position 10 gives 90 × 4 = 360 bytes.
        return (buffer.capacity() - buffer.position()).toLong() * elementSize
    }

    /**
     * data[offset, offset+length) を詰めたバッファを返す。容量が足りなければ capacity で作り直す。
     */
    fun fillFloatBuffer(buffer: FloatBuffer?, data: FloatArray, offset: Int, length: Int, capacity: Int): FloatBuffer {
        // Reallocates only when the given buffer is smaller than length; the new size is
        // max(capacity, length), e.g. capacity 256 and length 300 give 300.
        val buf = if (buffer == null || buffer.capacity() < length) {
            Buffers.newDirectFloatBuffer(maxOf(capacity, length))
        } else {
            buffer
        }
        // clear resets position and limit, put writes the slice, and flip leaves position 0 with
        // limit = length, ready to be read.
        buf.clear()
        buf.put(data, offset, length)
        buf.flip()
        return buf
    }

    fun fillIntBuffer(buffer: IntBuffer?, data: IntArray): IntBuffer {
        val buf = if (buffer == null || buffer.capacity() < data.size) {
            // Grows with 20% headroom plus one, so 100 ints allocate 121.
            Buffers.newDirectIntBuffer((data.size * 1.2).toInt() + 1)
        } else {
            buffer
        }
        buf.clear()
        buf.put(data)
        buf.flip()
        return buf
    }

    fun createIntBuffer(buffer: IntBuffer?, data: IntArray): IntBuffer = fillIntBuffer(buffer, data)

    /**
     * このコンテキストの頂点配列オブジェクトをバインドする（core profile では描画に必須）。
     */
    fun bindVertexArray(gl: GL3) {
        // Keyed by rootGL so that differently wrapped GL objects for the same context share one
        // entry.
        val sb = streamBuffers.getOrPut(gl.rootGL) { StreamBuffers(gl) }
        gl.glBindVertexArray(sb.vao)
    }

    /**
     * クライアント側のデータを頂点属性 index として送る。
     */
    fun attribute(gl: GL, index: Int, size: Int, type: Int, normalized: Boolean, stride: Int, data: Buffer) {
        val gl3 = gl.getGL3()
        bindVertexArray(gl3)
        // Non-null because bindVertexArray has just created the entry if it was missing.
        val sb = streamBuffers[gl3.rootGL]!!
        // One buffer per attribute index, generated on first use and reused afterwards.
        val name = sb.attributes.getOrPut(index) { IntArray(1).also { gl3.glGenBuffers(1, it, 0) }[0] }
        gl3.glBindBuffer(GL.GL_ARRAY_BUFFER, name)
        // The whole store is respecified on each call, using the size from byteSize starting at
        // the buffer's position, so offset 0 below points at that data.
        gl3.glBufferData(GL.GL_ARRAY_BUFFER, byteSize(data), data, GL2ES2.GL_STREAM_DRAW)
        gl3.glEnableVertexAttribArray(index)
        gl3.glVertexAttribPointer(index, size, type, normalized, stride, 0L)
    }

    /**
     * クライアント側のインデックスで描く。
     */
    fun drawElements(gl: GL, mode: Int, count: Int, type: Int, indices: Buffer) {
        val gl3 = gl.getGL3()
        bindVertexArray(gl3)
        val sb = streamBuffers[gl3.rootGL]!!
        if (sb.elements == 0) {
            sb.elements = IntArray(1).also { gl3.glGenBuffers(1, it, 0) }[0]
        }
        gl3.glBindBuffer(GL.GL_ELEMENT_ARRAY_BUFFER, sb.elements)
        gl3.glBufferData(GL.GL_ELEMENT_ARRAY_BUFFER, byteSize(indices), indices, GL2ES2.GL_STREAM_DRAW)
        // count and type must match the index data just uploaded; offset 0 reads from the start of
        // the element buffer.
        gl3.glDrawElements(mode, count, type, 0L)
    }

    /** コンテキストが破棄されるときに、そのコンテキストの資源を解放する */
    fun release(gl: GL3) {
        // Returns at once for a context that never used attribute, drawElements or
        // bindVertexArray.
        val sb = streamBuffers.remove(gl.rootGL) ?: return
        gl.glDeleteVertexArrays(1, intArrayOf(sb.vao), 0)
        // elements is still 0 when drawElements never ran; GL ignores 0 in glDeleteBuffers.
        val names = sb.attributes.values.toIntArray() + sb.elements
        gl.glDeleteBuffers(names.size, names, 0)
    }
}
