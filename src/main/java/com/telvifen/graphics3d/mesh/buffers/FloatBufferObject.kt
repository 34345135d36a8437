/*
 * Keeps float vertex data in a client FloatBuffer and mirrors it into a GL array buffer used as a
 * vertex attribute. uploadFloats refills the client buffer only when dirty and sets bound when
 * capacity grew; bindAttribute then calls bindBuffer, which either recreates the GL buffer with
 * glBufferData or patches it with glBufferSubData. An upload must come before the first bind,
 * since bindBuffer dereferences floats.
 */
package com.telvifen.graphics3d.mesh.buffers

import com.jogamp.opengl.GL2ES2
import com.telvifen.graphics3d.mesh.MeshUtils
import com.telvifen.graphics3d.shader.BufferHelper
import com.telvifen.util.DebugUtil
import com.telvifen.util.UiThreads
import java.nio.Buffer
import java.nio.FloatBuffer

class FloatBufferObject(
    stepSize: Int,
    usage: MeshUtils.Usage
) : BufferObject(stepSize, usage) {

    var floats: FloatBuffer? = null

    fun uploadFloats(vector: FloatArray) {
        version = vector.size
        if (vector.size == 0) {
            dataLoaded = false
            return
        }

        // Without dirty set and with a buffer present, the array is not copied, so new contents
        // need markDirty first. The last argument is 1.2 times the length, e.g. 120 for 100
        // floats.
        if (dirty || floats == null) {
            val oldCapacity = floats?.capacity() ?: 0
            floats = BufferHelper.fillFloatBuffer(floats, vector, 0, vector.size, (vector.size * 1.2).toInt())
            // Growth forces recreation on the next bind, since glBufferSubData cannot enlarge the
            // GL store.
            bound = bound || oldCapacity < (floats?.capacity() ?: 0)
            subDataDirty = true
        }
        dirty = false
        dataLoaded = true
    }

    private fun bindBuffer(gl: GL2ES2, target: Int) {
        val needsInit = !(boundGl == gl && !bound)
        if (needsInit) {
            gl.glDeleteBuffers(1, nameBuffer)
            gl.glGenBuffers(1, nameBuffer)
            if (traced && DebugUtil.isDebugEnabled() && nameBuffer.get(0) % 1000 == 999) {
                val threads = UiThreads
                threads.dumpStack("bufferObject : " + nameBuffer.get(0), 0, 10)
            }
        }
        gl.glBindBuffer(target, nameBuffer.get(0))
        if (needsInit) {
            gl.glBufferData(target, BufferHelper.byteSize(floats!!), floats!!, usage.glUsage)
        } else if (subDataDirty) {
            gl.glBufferSubData(
                target,
                0L,
                BufferHelper.byteSize(floats!!),
                floats!!
            )
        }
        bound = false
        subDataDirty = false
        boundGl = gl
    }

    override val buffer: Buffer?
        get() = floats

    override fun bindAttribute(gl: GL2ES2, index: Int) {
        val target = GL2ES2.GL_ARRAY_BUFFER
        bindBuffer(gl, target)
        val type = GL2ES2.GL_FLOAT
        gl.glEnableVertexAttribArray(index)
        gl.glVertexAttribPointer(index, stepSize, type, false, stepSize * 4, 0L)
    }
}
