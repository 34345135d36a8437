/*
 * Stores a handle's x and y plus a length, with y kept relative to that length; getScaledY and
 * setScaledY convert to and from the absolute value. equals and hashCode both cover all three
 * fields.
 */
package com.telvifen.cubism.doc.animation.movie.effect.attr.value

/** 手柄的数据。*/
class HandleVector(var x: Double = 0.0, var y: Double = 0.0, var length: Double = 0.0)
{

    /** 以实际长度而不是长度1为基准的y值 */
    fun getScaledY(): Double
    {
        // For example, y 0.5 with length 2 gives 1.0; a zero length returns y as stored.
        return if (length != 0.0) y * length else y
    }

    /** 按长度换算后设置y值。长度为0时y不变。*/
    fun setScaledY(y: Double)
    {
        // For example, passing 1.0 with length 2 stores 0.5.
        this.y = if (length != 0.0) y / length else this.y
    }

    /**
     * 复制携带的变量值。
     *
     * @param other 以其为基准复制值的对象。
     */
    fun copyFrom(other: HandleVector?)
    {
        // A null source leaves every field unchanged.
        if (other == null) { return }
        this.x = other.x
        this.y = other.y
        this.length = other.length
    }

    public override fun toString(): String
    {
        return "{x:" + x + " , y:" + y + " , length:" + length + "}"
    }

    /**
     * 生成Hash码。
     *
     * @return 携带的对象的Hash码。
     */
    public override fun hashCode(): Int
    {
        var result: Int
        result = x.hashCode()
        result = 31 * result + y.hashCode()
        result = 31 * result + length.hashCode()
        return result
    }

    /**
     * 判定是否相等。
     *
     * @param other 比较的目标对象
     *
     * @return 值相等时为true
     */
    public override fun equals(other: Any?): Boolean
    {
        if (this === other) { return true }
        if (other !is HandleVector) { return false }

        run {
            // Double.compareTo treats NaN as equal to NaN and tells 0.0 from -0.0, which keeps
            // equals consistent with the Double-based hashCode.
            if (x.compareTo(other.x) != 0) { return false }
            if (y.compareTo(other.y) != 0) { return false }
            return !(length.compareTo(other.length) != 0)
        }
    }
}
