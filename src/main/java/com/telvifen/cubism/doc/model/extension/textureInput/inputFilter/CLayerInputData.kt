/*
 * Pairs one layer with an opacity multiplier, serialized and copied together.
 */
package com.telvifen.cubism.doc.model.extension.textureInput.inputFilter

import com.telvifen.core.CopyParam
import com.telvifen.core.ICopyable
import com.telvifen.cubism.doc.resources.CLayer
import com.telvifen.serialize.SerializableClass
import com.telvifen.serialize.Serialize

/**
 * モデル画像の入力にするレイヤー画像のレイヤーひとつ。
 */
@SerializableClass
class CLayerInputData() : ICopyable {

    /**
     * The no-argument constructor leaves this unset until deserialization fills it, and toString
     * throws before then.
     */
    @Serialize
    lateinit var layer: CLayer

    /** 不透明度の倍率（0..1） */
    @Serialize
    var opacity: Float = 1f

    constructor(layer: CLayer) : this() {
        this.layer = layer
    }

    override fun reinit(source: ICopyable, param: CopyParam) {
        val src = source as CLayerInputData
        // The copy refers to the same layer object.
        layer = src.layer
        opacity = src.opacity
    }

    override fun toString(): String = "LayerInput(${layer.name})"
}
