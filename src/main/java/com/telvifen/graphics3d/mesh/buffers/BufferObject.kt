package com.telvifen.graphics3d.mesh.buffers

import com.jogamp.opengl.GL2ES2
import com.jogamp.opengl.util.GLBuffers
import com.telvifen.graphics3d.mesh.MeshUtils
import java.nio.Buffer
import java.nio.IntBuffer

/**
 * Base for one GL buffer name kept in nameBuffer; subclasses hold the data and create or refill
 * the GL buffer when it is bound.
 */
abstract class BufferObject(stepSize: Int, usage: MeshUtils.Usage) {
	var traced: Boolean = false
		private set
	var stepSize: Int = stepSize
		set(value) {
			dirty = true
			field = value
		}
	var usage: MeshUtils.Usage = usage
		private set
	var dataLoaded: Boolean = false
		protected set
	protected var dirty = true
	var version: Int = 0
		protected set
	protected var boundGl: GL2ES2? = null
	protected val nameBuffer: IntBuffer = GLBuffers.newDirectIntBuffer(1)
	// true のとき GL バッファを作り直す
	protected var bound = true
	protected var subDataDirty = true
	private var updateCount = 0

	abstract val buffer: Buffer?

	fun markDynamic() {
		// Forces the next upload to refill the client buffer and the next bind to refresh the GL
		// data.
		dirty = true
		subDataDirty = true
		updateCount++
		usage = MeshUtils.Usage.DYNAMIC_DRAW
	}

	/**
	 * The next upload refills the client buffer from the array and the next bind sends it to GL.
	 */
	fun markDirty() {
		dirty = true
		subDataDirty = true
	}

	abstract fun bindAttribute(gl: GL2ES2, index: Int)
}
