/*
 * Holds the four blend factors for color and alpha, shows them in the inspector in their enum
 * order, and applies them to a GL3 context. setupBlendFunc enables blending on every call before
 * setting separate color and alpha factors. deepCopy clones by reflection, while reinit copies the
 * four factors from another instance.
 */
package com.telvifen.graphics3d.shader

import com.jogamp.opengl.GL3
import com.telvifen.core.CopyParam
import com.telvifen.core.ICopyable
import com.telvifen.inspector.EnumDef
import com.telvifen.inspector.inspectorTree.ICTreeAccessible
import com.telvifen.inspector.inspectorTree.TreeAccess

class BlendFunc : ICopyable, ICTreeAccessible {
    /**
     * These defaults make both color and alpha use premultiplied-alpha over-blending.
     */
    @EnumDef(order = 0)
    var srcColor: BlendType = BlendType.ONE

    @EnumDef(order = 1)
    var dstColor: BlendType = BlendType.ONE_MINUS_SRC_ALPHA

    @EnumDef(order = 2)
    var srcAlpha: BlendType = BlendType.ONE

    @EnumDef(order = 3)
    var dstAlpha: BlendType = BlendType.ONE_MINUS_SRC_ALPHA

    override val treeAccess: TreeAccess = TreeAccess(this, "Blend Func")

    fun setupBlendFunc(gl: GL3) {
        gl.glEnable(GL3.GL_BLEND)
        gl.glBlendFuncSeparate(srcColor.toGlEnum(), dstColor.toGlEnum(), srcAlpha.toGlEnum(), dstAlpha.toGlEnum())
    }

    override fun deepCopy(param: CopyParam): BlendFunc {
        return ICopyable.reflectCopy(this, param)!! as BlendFunc
    }

    override fun reinit(copyable: ICopyable, param: CopyParam) {
        // A source that is not a BlendFunc leaves this instance unchanged.
        val src = copyable as? BlendFunc ?: return
        srcColor = src.srcColor
        dstColor = src.dstColor
        srcAlpha = src.srcAlpha
        dstAlpha = src.dstAlpha
    }
}
