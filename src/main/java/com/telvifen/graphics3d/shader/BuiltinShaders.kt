/*
 * Holds the engine's built-in shaders as lazily initialized properties of a singleton. Most are
 * loaded from XML resources through ShaderXmlIo the first time they are read. The opaque variants
 * instead read their source shader, which triggers that shader's load, then deep copy it and force
 * its transparency to OPAQUE. Nothing is loaded until a property is first accessed, and after a
 * successful initializer each value is reused on later reads.
 */
package com.telvifen.graphics3d.shader

import com.telvifen.core.CopyParam
import res.Core_Res

object BuiltinShaders {
    /**
     * 会整个均匀的上瑟的不透明模型
     */
    val opaqueSimpleColor: GShader by lazy {
        // Reading simpleColor here loads it first if needed. The OPAQUE setting is applied to the
        // object that deepCopy returns, not through the simpleColor reference.
        simpleColor.deepCopy(CopyParam.duplicateParam).apply {
            transparent = Transparent.OPAQUE // 强制设置为不透明表示
        }
    }

    /**
     * 会整个均匀的上瑟的模型
     */
    val simpleColor: GShader by lazy {
        // The !! turns a null result from loadFromUrl into a NullPointerException on first access.
        // Kotlin's lazy does not cache a thrown exception, so the next read of this property tries
        // the load again.
        ShaderXmlIo.loadFromUrl(Core_Res.getResource("values/shader/basicShader/shader_simpleColor.xml"))!!
    }

    /**
     * 简单纹理的不透明模型
     */
    val opaqueSimpleTextureTransparent: GShader by lazy {
        simpleTextureTransparent.deepCopy(CopyParam.duplicateParam).apply {
            transparent = Transparent.OPAQUE
        }
    }

    /**
     * 简单纹理的透明模型
     */
    val simpleTextureTransparent: GShader by lazy {
        ShaderXmlIo.loadFromUrl(
            Core_Res.getResource("values/shader/basicShader/shader_simpleTexture_transparent.xml")
        )!!
    }

    /**
     * 专用Shader，用于设置Mask
     */
    val maskSetup: GShader by lazy {
        ShaderXmlIo.loadFromUrl(Core_Res.getResource("values/shader/basicShader/shader_maskSetup.xml"))!!
    }

    /**
     * 支持平行光光源的材质
     */
    val simpleDirectionalLight: GShader by lazy {
        ShaderXmlIo.loadFromUrl(Core_Res.getResource("values/shader/basicShader/shader_simpleDirectionalLight.xml"))!!
    }

    /**
     * 不透明版本，复制自simpleDirectionalLight并设为不透明
     */
    val opaqueSimpleDirectionalLight: GShader by lazy {
        // The source is simpleDirectionalLight, so this shader has simpleDirectionalLight's settings
        // apart from transparency.
        simpleDirectionalLight.deepCopy(CopyParam.duplicateParam).apply {
            transparent = Transparent.OPAQUE
        }
    }

    /**
     * 简单的线段渲染模型
     */
    val simpleLine: GShader by lazy {
        ShaderXmlIo.loadFromUrl(Core_Res.getResource("values/shader/basicShader/shader_simpleLine.xml"))!!
    }

    /**
     * 方格线段
     */
    val simpleLineStipple: GShader by lazy {
        ShaderXmlIo.loadFromUrl(Core_Res.getResource("values/shader/basicShader/shader_simpleLineStipple.xml"))!!
    }

    /**
     * 点渲染用的box模型
     */
    val simplePointBox: GShader by lazy {
        ShaderXmlIo.loadFromUrl(Core_Res.getResource("values/shader/basicShader/shader_simplePoint_box.xml"))!!
    }

    /**
     * simplePointBox的不透明版本
     */
    private val opaqueSimplePointBox: GShader by lazy {
        // This follows the same pattern as the other opaque variants: the source is copied with
        // CopyParam.duplicateParam before transparent is set on the copy.
        simplePointBox.deepCopy(CopyParam.duplicateParam).apply {
            transparent = Transparent.OPAQUE
        }
    }

    /**
     * 渲染网格
     */
    val checkPattern: GShader by lazy {
        ShaderXmlIo.loadFromUrl(Core_Res.getResource("values/shader/basicShader/shader_checkPattern.xml"))!!
    }

    /**
     * 渲染带有颜色的区域
     */
    val colorAreaUseMask: GShader by lazy {
        ShaderXmlIo.loadFromUrl(Core_Res.getResource("values/shader/basicShader/shader_colorArea_useMask.xml"))!!
    }

    /**
     * colorAreaUseMask的不使用Mask版本
     */
    private val colorArea: GShader by lazy {
        ShaderXmlIo.loadFromUrl(Core_Res.getResource("values/shader/basicShader/shader_colorArea.xml"))!!
    }
}
