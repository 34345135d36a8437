/*
 * Holds shader sources and render-state settings, and builds one GL program per context, keyed by
 * rootGL. bind builds the program on first use: it preprocesses the sources, compiles them, binds
 * the fixed attribute locations and links. A failed build is stored as program 0, so bind then
 * keeps returning null without retrying. The sources are read only at build time, so editing them
 * after a context's first bind has no effect there. setupState applies blend, depth, culling and
 * stencil separately from bind.
 */
package com.telvifen.graphics3d.shader

import com.jogamp.opengl.GL
import com.jogamp.opengl.GL3
import com.telvifen.core.CopyParam
import com.telvifen.core.ICopyable
import com.telvifen.util.log.AppLogger
import java.io.File
import java.util.WeakHashMap

/**
 * 頂点・ジオメトリ・フラグメントシェーダとその描画設定（ブレンド、ステンシル、カリング、透過）。
 *
 * シェーダXML（[ShaderXmlIo]）から読み込む。GLのプログラムはコンテキストごとに初回の [bind] で作る。
 * 頂点属性は a_position = 0, a_uv = 1, a_normal = 2 に固定する。
 */
class GShader : ICopyable {
    var name: String = "Untitled Shader"

    /** XMLに書かれていた名前 */
    var xmlShaderName: String = ""

    var fileNameForDebug: String = ""

    var xmlFile: File? = null

    var properties: List<ShaderProperty>? = null

    var blend: BlendFunc = BlendFunc()

    var stencilTest: StencilTest = StencilTest()

    var cullFace: CullFace = CullFace.OFF

    var transparent: Transparent = Transparent.TRANSPARENT

    var vertexSource: String = ""

    var geometrySource: String? = null

    var fragmentSource: String = ""

    /** ソース中の ${name} を置き換える値 */
    var macroVariableMap: MutableMap<String, String> = HashMap()

    private val programs = WeakHashMap<GL, Program>()

    /**
     * リンク済みのプログラム。uniform の位置を名前ごとに覚える。
     */
    class Program(val id: Int) {
        private val uniforms = HashMap<String, Int>()

        // Caches each location on first query, including -1 for names the program lacks, so each
        // name is looked up once per program.
        fun uniform(gl: GL3, name: String): Int = uniforms.getOrPut(name) { gl.glGetUniformLocation(id, name) }
    }

    /**
     * このシェーダのプログラムを使用状態にする。コンパイルやリンクに失敗したときは null。
     */
    fun bind(gl: GL3): Program? {
        // A failed build is cached too, so it is not rebuilt on later binds.
        val program = programs.getOrPut(gl.rootGL) { Program(build(gl)) }
        if (program.id == 0) {
            return null
        }
        gl.glUseProgram(program.id)
        return program
    }

    private fun build(gl: GL3): Int {
        val preprocessor = ShaderPreprocessor(this)
        val vs = ShaderUtils.compileShader(gl, preprocessor.preprocess(vertexSource), GL3.GL_VERTEX_SHADER)
        val fs = ShaderUtils.compileShader(gl, preprocessor.preprocess(fragmentSource), GL3.GL_FRAGMENT_SHADER)
        // A null or blank geometry source means no geometry stage is compiled.
        val gs = geometrySource?.takeIf { it.isNotBlank() }?.let {
            ShaderUtils.compileShader(gl, preprocessor.preprocess(it), GL3.GL_GEOMETRY_SHADER)
        }
        val shaders = listOfNotNull(vs, gs, fs)
        var ok = true
        for (s in shaders) {
            // Checks every stage before deciding, so the logs of all failing stages are printed.
            if (ShaderUtils.getShaderParameter(gl, s, GL3.GL_COMPILE_STATUS) == 0) {
                ShaderUtils.printShaderLog(gl, s, "$name($fileNameForDebug)")
                ok = false
            }
        }
        var program = 0
        if (ok) {
            program = ShaderUtils.createProgram(gl, vs, fs, gs)
            // Attribute bindings take effect only when the program is linked, hence the explicit
            // glLinkProgram after them.
            gl.glBindAttribLocation(program, ATTR_POSITION, "a_position")
            gl.glBindAttribLocation(program, ATTR_UV, "a_uv")
            gl.glBindAttribLocation(program, ATTR_NORMAL, "a_normal")
            gl.glLinkProgram(program)
            if (ShaderUtils.getProgramParameter(gl, program, GL3.GL_LINK_STATUS) == 0) {
                ShaderUtils.printProgramLog(gl, program, name)
                gl.glDeleteProgram(program)
                program = 0
            }
        }
        // The shader objects are deleted whether or not linking succeeded.
        shaders.forEach { gl.glDeleteShader(it) }
        if (program == 0) {
            AppLogger.error("failed to build shader : $name ($fileNameForDebug)")
        }
        return program
    }

    /**
     * ブレンド・ステンシル・カリング・深度の状態を設定する。
     */
    fun setupState(gl: GL3, invertCulling: Boolean = false) {
        // Opaque shaders disable blending, use LEQUAL depth testing and write depth. Transparent
        // ones blend with depth testing and depth writes turned off.
        if (transparent == Transparent.OPAQUE) {
            gl.glDisable(GL.GL_BLEND)
            gl.glEnable(GL.GL_DEPTH_TEST)
            gl.glDepthFunc(GL.GL_LEQUAL)
            gl.glDepthMask(true)
        } else {
            blend.setupBlendFunc(gl)
            gl.glDisable(GL.GL_DEPTH_TEST)
            gl.glDepthMask(false)
        }
        if (cullFace == CullFace.OFF) {
            gl.glDisable(GL.GL_CULL_FACE)
        } else {
            gl.glEnable(GL.GL_CULL_FACE)
            gl.glCullFace(cullFace.toGlEnum())
            // invertCulling makes clockwise triangles front-facing instead of counterclockwise
            // ones.
            gl.glFrontFace(if (invertCulling) GL.GL_CW else GL.GL_CCW)
        }
        val st = stencilTest
        // The stencil state comes entirely from StencilTest; when it is disabled, the test is
        // switched off.
        if (st.isEnable) {
            gl.glEnable(GL.GL_STENCIL_TEST)
            gl.glStencilFunc(st.func.getGlEnum(), st.ref, st.mask)
            gl.glStencilOp(st.fail.getGlEnum(), st.zfail.getGlEnum(), st.zpass.getGlEnum())
        } else {
            gl.glDisable(GL.GL_STENCIL_TEST)
        }
    }

    override fun deepCopy(param: CopyParam): GShader = GShader().also { it.reinit(this, param) }

    override fun reinit(source: ICopyable, param: CopyParam) {
        val src = source as? GShader ?: return
        name = src.name
        xmlShaderName = src.xmlShaderName
        fileNameForDebug = src.fileNameForDebug
        xmlFile = src.xmlFile
        // The properties list is shared with the source, while blend and stencilTest are
        // deep-copied.
        properties = src.properties
        blend = src.blend.deepCopy(param)
        stencilTest = src.stencilTest.deepCopy(param)
        cullFace = src.cullFace
        transparent = src.transparent
        vertexSource = src.vertexSource
        geometrySource = src.geometrySource
        fragmentSource = src.fragmentSource
        // A new map, so macro edits on the copy do not reach the source; compiled programs are
        // never copied, and the copy builds its own.
        macroVariableMap = HashMap(src.macroVariableMap)
    }

    override fun toString(): String = name

    companion object {
        const val ATTR_POSITION = 0
        const val ATTR_UV = 1
        const val ATTR_NORMAL = 2
    }
}
