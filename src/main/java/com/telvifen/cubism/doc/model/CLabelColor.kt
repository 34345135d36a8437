/*
 * Holds one label colour as a type plus a stored custom colour, and the color getter chooses
 * between no colour, the stored colour or the enum's rgb value. The constructor, setColor and
 * reflectCopy wrap incoming colours in new CColor objects instead of keeping the caller's object.
 */
package com.telvifen.cubism.doc.model

import com.telvifen.core.CopyParam
import com.telvifen.core.ICopyable
import com.telvifen.serialize.SerializableClass
import com.telvifen.serialize.Serialize
import com.telvifen.type.CColor

/**
 * オブジェクトやパラメータグループに付けるラベル色: 既定の色の種類か、任意の色（[CLabelColorType.CUSTOM]）。
 */
@SerializableClass
class CLabelColor() : ICopyable {

    @Serialize
    @set:JvmName("labelType_")
    var labelType: CLabelColorType = CLabelColorType.UNDEFINED

    /** [CLabelColorType.CUSTOM] のときの色 */
    @Serialize
    var customizedColor: CColor = CColor(0xFFFFFFFF.toInt())

    constructor(type: CLabelColorType, custom: CColor? = null) : this() {
        labelType = type
        // A null custom keeps the default customizedColor, so a CUSTOM label built without a
        // colour shows that default.
        custom?.let { customizedColor = CColor(it) }
    }

    fun setLabelType(type: CLabelColorType) {
        labelType = type
    }

    /** 種類 [type] にする（[CLabelColorType.CUSTOM] なら色 [color] も） */
    fun setColor(type: CLabelColorType, color: CColor?) {
        labelType = type
        // A non-CUSTOM type or a null colour leaves customizedColor as it was, so switching back
        // to CUSTOM later brings the earlier custom colour back.
        if (type == CLabelColorType.CUSTOM && color != null) customizedColor = CColor(color)
    }

    /** 表示する色（[CLabelColorType.UNDEFINED] では null） */
    val color: CColor?
        get() = when (labelType) {
            CLabelColorType.UNDEFINED -> null
            CLabelColorType.CUSTOM -> customizedColor
            else -> CColor(labelType.rgb, false)
        }

    /** [src] の色をこれに写す */
    fun reflectCopy(src: CLabelColor) {
        labelType = src.labelType
        customizedColor = CColor(src.customizedColor)
    }

    override fun deepCopy(param: CopyParam): CLabelColor = CLabelColor().also { it.reflectCopy(this) }

    override fun reinit(source: ICopyable, param: CopyParam) {
        reflectCopy(source as? CLabelColor ?: throw IllegalStateException("reinit type mismatch : $source"))
    }

    /**
     * customizedColor only counts when the type is CUSTOM; for example, two RED labels with
     * different stored colours are equal.
     */
    override fun equals(other: Any?): Boolean =
        other is CLabelColor && other.labelType == labelType && (labelType != CLabelColorType.CUSTOM || other.customizedColor.argb == customizedColor.argb)

    /**
     * Hashing only the type stays consistent with equals, because equal labels always share
     * labelType.
     */
    override fun hashCode(): Int = labelType.hashCode()

    override fun toString(): String = "CLabelColor($labelType)"
}
