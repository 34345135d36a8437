/*
 * Holds one curve keyframe: frame position, value, enabled flag, curve type and two handles. The
 * handles are created once in init and never replaced, so copyFrom writes into them in place
 * rather than sharing the source's handle objects. copy makes a fresh keyframe with reset handles,
 * then overwrites every field from the source.
 */
package com.telvifen.cubism.doc.animation.movie.effect.attr.value

/**
 * 为贝齐的一个特定时刻的数据类。
 */
class CurveKeyframe
{

    /** 该帧的值 */
    var value: Double = 0.0

    /** 前侧手柄 */
    val prevHandle: HandleVector

    /** 后侧手柄 */
    val nextHandle: HandleVector

    /** 是否有效 */
    var enabled: Boolean = true

    /** Curve的类型 */
    var curveType: CCurveType = CCurveType.LINEAR

    /** 帧位置 */
    var framePos: Int = 0

    /** 初始化 */
    init
    {
        prevHandle = HandleVector()
        nextHandle = HandleVector()

        // The handles must be assigned before this call, since resetHandles writes into them.
        resetHandles()
    }

    /**
     * 复制者。
     *
     * @return 复制出的新对象。
     */
    fun copy(): CurveKeyframe
    {
        val keyFrame = CurveKeyframe()
        keyFrame.copyFrom(this)
        return keyFrame
    }

    /**
     * 将原对象的值复制到自目本对象中。
     *
     * @param other 以其为基准复制值的对象。
     */
    fun copyFrom(other: CurveKeyframe)
    {
        curveType = other.curveType
        framePos = other.framePos
        value = other.value
        enabled = other.enabled
        nextHandle.copyFrom(other.nextHandle)
        prevHandle.copyFrom(other.prevHandle)
    }

    /**
     * 将手柄重置为默认值
     */
    fun resetHandles()
    {
        // Float divided by Double yields a Double, so this is about 0.333; the default handles
        // reach one third backward and forward with zero y.
        val defRatio: Double = 1.0f / 3.0
        val yVal: Double = 0.0

        prevHandle.x = -defRatio
        prevHandle.y = yVal

        nextHandle.x = defRatio
        nextHandle.y = yVal
    }

    override fun toString(): String
    {
        return "{framepos:" + framePos + " , value:" + value + " , curveType:" + curveType + " , prevHandle:" + prevHandle + " , nextHandle:" + nextHandle + "}"
    }
}
