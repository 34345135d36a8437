/*
 * Int counterpart of the float buffer object: uploadInts copies an IntArray into a client
 * IntBuffer when dirty, and bindBuffer creates or updates the GL buffer the same way. The buffer
 * can be bound as an unsigned-int vertex attribute or as an element array for indexed drawing.
 */
package com.telvifen.graphics3d.mesh.buffers

import com.jogamp.opengl.GL2ES2
import com.telvifen.graphics3d.mesh.MeshUtils
import com.telvifen.graphics3d.shader.BufferHelper
import com.telvifen.util.DebugUtil
import com.telvifen.util.UiThreads
import java.nio.Buffer
import java.nio.IntBuffer

class IntBufferObject(stepSize: Int, usage: MeshUtils.Usage) : BufferObject(stepSize, usage) {
	var ints: IntBuffer? = null

	override val buffer: Buffer?
		get() = ints

	fun uploadInts(data: IntArray) {
		version = data.size
		if (data.size == 0) {
			dataLoaded = false
		} else {
			if (dirty || ints == null) {
				val oldCap = if (ints != null) ints!!.capacity() else 0
				// No spare capacity is requested here; growth sets bound so the next bind
				// reallocates with glBufferData.
				ints = BufferHelper.fillIntBuffer(ints, data)
				bound = bound || oldCap < (ints?.capacity() ?: 0)
				subDataDirty = true
			}
			dirty = false
			dataLoaded = true
		}
	}

	private fun bindBuffer(gl: GL2ES2, target: Int) {
		// Reuse needs the same GL object and no pending reallocation; a different context or bound
		// = true deletes and regenerates the name.
		val wasBound = boundGl == gl && !bound
		if (!wasBound) {
			gl.glDeleteBuffers(1, nameBuffer)
			gl.glGenBuffers(1, nameBuffer)
			if (traced && DebugUtil.isDebugEnabled() && nameBuffer.get(0) % 1000 == 999) {
				UiThreads.dumpStack("bufferObject : " + nameBuffer.get(0), 0, 10)
			}
		}

		gl.glBindBuffer(target, nameBuffer.get(0))
		if (!wasBound) {
			gl.glBufferData(target, BufferHelper.byteSize(ints!!), ints!!, usage.glUsage)
		} else if (subDataDirty) {
			gl.glBufferSubData(target, 0, BufferHelper.byteSize(ints!!), ints!!)
		}

		// 既に bind 済みにする。
		bound = false
		subDataDirty = bound
		boundGl = gl
	}

	override fun bindAttribute(gl: GL2ES2, index: Int) {
		val target = GL2ES2.GL_ARRAY_BUFFER
		bindBuffer(gl, target)
		val type = GL2ES2.GL_UNSIGNED_INT
		gl.glEnableVertexAttribArray(index)
		gl.glVertexAttribPointer(index, stepSize, type, false, 4 * stepSize, 0)
	}

	fun bindElementBuffer(gl: GL2ES2) {
		val target = GL2ES2.GL_ELEMENT_ARRAY_BUFFER
		bindBuffer(gl, target)
	}
}
