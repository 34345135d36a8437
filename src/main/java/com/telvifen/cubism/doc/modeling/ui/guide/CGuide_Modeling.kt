package com.telvifen.cubism.doc.modeling.ui.guide

import com.telvifen.core.CopyParam
import com.telvifen.core.ICopyable
import com.telvifen.serialize.SerializableClass
import com.telvifen.serialize.Serialize

/**
 * A guide line of the modeling canvas: a horizontal line at a y, or a vertical line at an x
 * (canvas pixels).
 */
@SerializableClass
class CGuide_Modeling() : ICopyable {

    enum class GuideType { HORIZONTAL, VERTICAL }

    /**
     * A guide made with the empty constructor is horizontal at 0.
     */
    @Serialize
    var type: GuideType = GuideType.HORIZONTAL

    /** The y of a horizontal guide, the x of a vertical one. */
    @Serialize
    var position: Float = 0f

    constructor(type: GuideType, position: Float) : this() {
        this.type = type
        this.position = position
    }

    override fun reinit(source: ICopyable, param: CopyParam) {
        // Copies only from another guide; any other source throws.
        val src = source as? CGuide_Modeling ?: throw IllegalStateException("reinit type mismatch : $source")
        type = src.type
        position = src.position
    }

    override fun toString(): String = "CGuide_Modeling($type, $position)"
}
