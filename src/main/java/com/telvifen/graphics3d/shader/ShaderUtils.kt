/*
 * Wraps common GL3 shader steps: compiling source into a shader, attaching shaders to a new
 * program, reading integer parameters of a shader or program, and printing info logs to standard
 * output. The log printers get GL_INFO_LOG_LENGTH through the parameter helpers, then read the
 * text into a buffer one byte longer than that length.
 */
package com.telvifen.graphics3d.shader

import com.jogamp.opengl.GL
import com.jogamp.opengl.GL3

object ShaderUtils {
    private val uniformRegex = Regex("^\\s*uniform\\s+(\\w+)\\s([^;=]*)[;=]", RegexOption.MULTILINE)
    private val attributeRegex = Regex("^\\s*attribute\\s(\\w+)\\s([^;=]*)[;=]", RegexOption.MULTILINE)
    private val inRegex = Regex("^\\s*in\\s(\\w+)\\s([^;]*);", RegexOption.MULTILINE)

    fun createProgram(
        gl: GL3,
        vertexShader: Int,
        fragmentShader: Int,
        geometryShader: Int?,
    ): Int {
        // The program is returned with its shaders attached but not linked. Each attach is
        // followed by an error check labelled with its stage.
        val program = gl.glCreateProgram()
        gl.glAttachShader(program, vertexShader)
        checkError(gl, "glAttachShader vertex")
        // A null geometry shader is skipped, which gives a vertex-fragment program.
        geometryShader?.let {
            gl.glAttachShader(program, it)
            checkError(gl, "glAttachShader geometry")
        }
        gl.glAttachShader(program, fragmentShader)
        checkError(gl, "glAttachShader fragment")
        return program
    }

    /**
     * Compile status is not checked here; GL_COMPILE_STATUS can be read through
     * getShaderParameter, or the log through printShaderLog.
     */
    fun compileShader(gl: GL3, source: String, type: Int): Int {
        val shader = gl.glCreateShader(type)
        val src = arrayOf(source)
        gl.glShaderSource(shader, 1, src, null)
        gl.glCompileShader(shader)
        return shader
    }

    fun printShaderLog(gl: GL3, shader: Int, label: String) {
        val logLen = getShaderParameter(gl, shader, GL3.GL_INFO_LOG_LENGTH)
        // A length of zero means the driver has no log, so nothing is read or printed.
        if (logLen <= 0) return
        val written = IntArray(1)
        val log = ByteArray(logLen + 1)
        gl.glGetShaderInfoLog(shader, logLen, written, 0, log, 0)
        val msg = String(log).trim()
        if (msg != "" && log.size > 2) {
            println(String.format("$label Shader Log: %s", msg))
        }
    }

    fun printProgramLog(gl: GL3, program: Int, label: String) {
        val logLen = getProgramParameter(gl, program, GL3.GL_INFO_LOG_LENGTH)
        if (logLen <= 0) return
        val written = IntArray(1)
        val log = ByteArray(logLen + 1)
        gl.glGetProgramInfoLog(program, logLen, written, 0, log, 0)
        val msg = String(log)
        if (msg != "" && log.size > 2) {
            println(String.format("Link Program Log ($label): %s ", msg))
        }
    }

    fun getShaderParameter(gl: GL3, shader: Int, pname: Int): Int {
        val value = IntArray(1)
        gl.glGetShaderiv(shader, pname, value, 0)
        return value[0]
    }

    fun getProgramParameter(gl: GL3, program: Int, pname: Int): Int {
        val value = IntArray(1)
        gl.glGetProgramiv(program, pname, value, 0)
        return value[0]
    }

    fun checkError(gl: GL, label: String) {
        BufferHelper.checkGlError(gl, label)
    }
}
