/*
 * Base for grids that lazily builds one GridExtender per instance and caches it, while copying and
 * blending go to the ICGrid defaults.
 */
package com.telvifen.cubism.doc.model.deformer.warp.grid

import com.telvifen.core.CopyParam
import com.telvifen.core.IBlendable
import com.telvifen.core.ICopyable

/**
 * 그리드 추상 뼈대.
 */
abstract class ACGrid : ICGrid
{
    // The first call builds the extender from this grid; later calls return that same object and
    // refresh it only when update is true.
    override fun getGridExtend(update: Boolean): GridExtender
    {
        if (null == expandedGridCalc)
        {
            expandedGridCalc = GridExtender(this)
        }
        else if(update)
        {
            expandedGridCalc!!.updateGrid(this)
        }
        return expandedGridCalc!!
    }

    /** 깊은 복제. */
    override fun deepCopy(pm: CopyParam):ICopyable = super.deepCopy(pm)

    /**
     * 그리드들을 혼합하거나 연산한다.
     */
    override fun interpolate(src: IBlendable, weight: Float) = super.interpolate(src, weight)

    /**
     * 혼합 또는 연산 후처리.
     */
    override fun postBlend() = super.postBlend()

    override fun zero() = super.zero()

    /** 그리드 표현변형계산기. */
    internal var expandedGridCalc : GridExtender? = null
}
