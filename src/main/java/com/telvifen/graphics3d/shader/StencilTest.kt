/*
 * Holds the parameter set for a stencil test, with each field annotated so an inspector can show
 * and edit it through treeAccess. deepCopy builds a new instance by reflection, and reinit copies
 * settings from another StencilTest into this one.
 */
package com.telvifen.graphics3d.shader

import com.telvifen.core.CopyParam
import com.telvifen.core.ICopyable
import com.telvifen.inspector.BooleanDef
import com.telvifen.inspector.EnumDef
import com.telvifen.inspector.IntDef
import com.telvifen.inspector.inspectorTree.ICTreeAccessible
import com.telvifen.inspector.inspectorTree.TreeAccess

/**
 * 模板测试用参数
 */
class StencilTest : ICopyable, ICTreeAccessible {
    // ====Stencil Test Param
    @BooleanDef
    var isEnable: Boolean = false

    @EnumDef
    var func: StencilFunc = StencilFunc.ALWAYS

    @IntDef
    var ref: Int = 0

    @IntDef
    var mask: Int = 0xff

    @EnumDef
    var fail: StencilOp = StencilOp.KEEP

    @EnumDef
    var zfail: StencilOp = StencilOp.KEEP

    @EnumDef
    var zpass: StencilOp = StencilOp.KEEP

    @EnumDef
    var preHandling: StencilHandling = StencilHandling.KEEP

    override fun deepCopy(param: CopyParam): StencilTest {
        // The !! throws if reflectCopy yields null, and the cast throws if it yields an object of
        // another type.
        return ICopyable.ICopyableDefaults.reflectCopy(this, param)!! as StencilTest
    }

    override fun reinit(copyable: ICopyable, param: CopyParam) {
        // A source of any other type leaves this object unchanged.
        if (copyable !is StencilTest) return

        isEnable = copyable.isEnable
        ref = copyable.ref
        mask = copyable.mask
        func = copyable.func
        fail = copyable.fail
        zfail = copyable.zfail
        zpass = copyable.zpass
    }

    override val treeAccess: TreeAccess = TreeAccess(this, "Stencil Test")
}
