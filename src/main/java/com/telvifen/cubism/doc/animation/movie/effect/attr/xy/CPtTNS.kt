package com.telvifen.cubism.doc.animation.movie.effect.attr.xy

import com.telvifen.core.CopyParam
import com.telvifen.core.ICopyable
import com.telvifen.cubism.doc.animation.movie.effect.attr.ICPosData
import com.telvifen.graphics3d.type.GVector2
import com.telvifen.serialize.SerializableClass
import com.telvifen.serialize.Serialize

/**
 * 带位置信息的坐标数据类。
 */
@SerializableClass
class CPtTNS : GVector2, ICPosData
{
    /** 是否为角点 */
    @Serialize
    internal var isCorner: Boolean = false

    /** 以GVector2返回该数据的x,y */
    @Serialize
    var value: Any = Any()
        get() = GVector2(x, y)

    /** 取该数据的位置 */
    @Serialize
    override var pos: Int = 0

    /** 构造者 */
    constructor() : super() {}

    /**
     * 构造者。
     *
     * @param x   x坐标的值。
     * @param y   y坐标的值。
     * @param pos 位置。
     */
    constructor(x: Float, y: Float, pos: Int) : super()
    {
        this.x = x
        this.y = y
        this.pos = pos
    }

    /**
     * 复制构造者。
     *
     * @param another 复制源对象。
     */
    constructor(another: CPtTNS) : this(another.x, another.y, another.pos)

    override fun deepCopy(copyParam: CopyParam): CPtTNS
    {
        val place = CPtTNS()
        place.reinit(this, copyParam)
        return place
    }

    /**
     * 将另一对象的值复制成原指定对象。
     *
     * @param another  复制源对象。
     * @param copyRule 复制什么样的数据的参照。
     */
    override fun reinit(another: ICopyable, copyRule: CopyParam)
    {

        // A source of any other type is ignored and leaves this object unchanged.
        if (another !is CPtTNS) { return }

        // The base class copies x and y here, and isCorner and pos are copied after it.
        super.reinit(another, copyRule)

        this.isCorner = another.isCorner

        this.pos = another.pos
    }

    /**
     * 设置	X坐标，Y坐标的座标值。
     *
     * @param x x坐标的值。
     * @param y y坐标的值。
     */
    fun setLocation(x: Float, y: Float)
    {
        this.x = x
        this.y = y
    }

    /**
     * 按是否为x取得坐标值。
     *
     * @param isX 说是x为true y为false。
     *
     * @return 该要素的坐标值。
     */
    fun getXY(isX: Boolean): Float
    {
        return if (isX) x else y
    }
}
