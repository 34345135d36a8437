/*
 * Creates OpenGL textures from CWritableImage pixels and keeps shared texture-drawing objects: a
 * lazily loaded shader, a material that uses it, a camera and a unit quad. On upload, AWTTextureIO
 * builds a texture from the image's BufferedImage, which is enabled and bound. The image's int
 * buffer is then written over it with glTexSubImage2D, and mipmaps are generated when requested.
 * The RenderContext's GL must be usable as GL3, since getGL3 is called on it.
 */
package com.telvifen.graphics3d.shader

import com.jogamp.opengl.GL
import com.jogamp.opengl.util.texture.awt.AWTTextureIO
import com.telvifen.graphics.CWritableImage
import com.telvifen.graphics3d.GCamera
import com.telvifen.graphics3d.RenderContext
import com.telvifen.graphics3d.material.GMaterial
import com.telvifen.graphics3d.mesh.GMesh2
import com.telvifen.type.CColor
import com.telvifen.util.log.AppLogger
import res.Core_Res

/**
 * CWritableImage から OpenGL テクスチャを生成・アップロードするユーティリティ。
 *
 * テクスチャ描画用の共有 Shader / Material / Mesh も保持する。
 */
object TextureUploader {

    /**
     * Loaded on first access; the !! throws if the XML cannot be loaded.
     */
    val shader: GShader by lazy {
        val url = Core_Res.getResource("values/shader/straightShader/shader_simpleTexture_transparent_straight.xml")
        ShaderXmlIo.loadFromUrl(url)!!
    }

    /**
     * Kept as a Lazy, so this shader file is read only when its value is first requested.
     */
    private val overwriteShaderLazy = lazy {
        val url = Core_Res.getResource("values/shader/straightShader/shader_simpleTexture_transparent_straight_overwrite.xml")
        val shader = ShaderXmlIo.loadFromUrl(url)!!
        shader
    }

    /**
     * Reads TextureUploader.shader during object initialization, so the shader file is loaded the
     * first time this object is used.
     */
    private val straightMaterial = GMaterial("StraightMaterial").apply {
        setShader(TextureUploader.shader)
        CColor.defaultColor().also {
            this.setColor("baseColor", it)
        }
    }

    private val tmpCamera = GCamera("Tmp")

    /**
     * Corners of the square from 0 to 1 in X and Y, given as XY pairs.
     */
    private val unitQuad = GMesh2.fromPoints(
            0f, 0f,
            1f, 0f,
            0f, 1f,
            1f, 1f)

    fun createTexture(context: RenderContext, image: CWritableImage, useMipmap: Boolean): Int {
        return uploadTexture(context, image, useMipmap)
    }

    private fun uploadTexture(context: RenderContext, image: CWritableImage, useMipmap: Boolean): Int {
        return context.gl.getGL3().let { gl3 ->
            image.jBufferedImage.let { bi ->
                AWTTextureIO.newTexture(gl3.getGLProfile(), bi, useMipmap).let { textureData ->
                    BufferHelper.checkGlError(gl3, "create texture")
                    textureData.enable(gl3)
                    textureData.bind(gl3)
                    // A negative texture id is only logged and is still returned to the caller.
                    val textureObject = textureData.getTextureObject(gl3).also {
                        if (it < 0) {
                            AppLogger.error("failed to load texture $it")
                        }
                    }
                    // The image must have an int buffer here, or !! throws. The pixels are sent as
                    // packed ints with GL_BGRA and the reversed 8_8_8_8 type, so each int is read
                    // as ARGB with alpha in the top byte.
                    image.intBuffer!!.let { b ->
                        BufferHelper.createIntBuffer(null, b)
                    }.also {
                        // とりあえず intのまま渡す
                        gl3.glTexSubImage2D(GL.GL_TEXTURE_2D, 0, 0, 0, image.width, image.height,
                                GL.GL_BGRA, 33639 /* GL_UNSIGNED_INT_8_8_8_8_REV */, it
                        )
                    }
                    BufferHelper.checkGlError(gl3, "create texture")
                    // Mipmaps are generated after the sub-image write, so they are built from the
                    // new pixels.
                    if (useMipmap) {
                        gl3.glGenerateMipmap(GL.GL_TEXTURE_2D)
                        BufferHelper.checkGlError(gl3, "create texture")
                    }
                    textureObject
                }
            }
        }
    }
}
