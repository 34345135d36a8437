/*
 * Maps each layered image guid to the layer inputs used with it, in insertion order. put replaces
 * a whole list, and isConnected compares layers by identity across all lists. reinit rebuilds the
 * map from deep copies, and the tree node shows the inputs of every image as one flat list.
 */
package com.telvifen.cubism.doc.model.extension.textureInput.inputFilter

import com.telvifen.core.CopyParam
import com.telvifen.core.ICopyable
import com.telvifen.cubism.doc.resources.CLayer
import com.telvifen.inspector.inspectorTree.ICTreeAccessible
import com.telvifen.inspector.inspectorTree.ListTreeAccess
import com.telvifen.inspector.inspectorTree.TreeSelector
import com.telvifen.serialize.DontSerialize
import com.telvifen.serialize.SerializableClass
import com.telvifen.serialize.Serialize
import com.telvifen.type.CLayeredImageGuid

/**
 * レイヤー画像ごとに、モデル画像の入力にするレイヤーの一覧。同じモデル画像を別のレイヤー画像
 * （差し替えた PSD など）から作れるよう、レイヤー画像ごとに持つ。
 */
@SerializableClass
class CLayerSelectorMap : ICopyable, ICTreeAccessible {

    @Serialize
    val imageToLayerInput: LinkedHashMap<CLayeredImageGuid, List<CLayerInputData>> = LinkedHashMap()

    /**
     * A null guid finds nothing, since put never stores a null key.
     */
    operator fun get(guid: CLayeredImageGuid?): List<CLayerInputData>? = imageToLayerInput[guid]

    fun put(guid: CLayeredImageGuid, layers: List<CLayerInputData>) {
        imageToLayerInput[guid] = layers
    }

    fun remove(guid: CLayeredImageGuid): List<CLayerInputData>? = imageToLayerInput.remove(guid)

    /** [layer] を入力にしているとき true */
    fun isConnected(layer: CLayer): Boolean = imageToLayerInput.values.any { list -> list.any { it.layer === layer } }

    override fun reinit(source: ICopyable, param: CopyParam) {
        val src = source as CLayerSelectorMap
        imageToLayerInput.clear()
        // Keys keep the source's order, and each list is newly built from deepCopy of every input.
        src.imageToLayerInput.forEach { (guid, list) -> imageToLayerInput[guid] = list.map { it.deepCopy(param) as CLayerInputData } }
    }

    @DontSerialize
    override val treeAccess: ListTreeAccess = object : ListTreeAccess(this) {
        override fun getText(selector: TreeSelector): String = "LayerSelector"
        override fun getChildren(selector: TreeSelector): List<Any> = imageToLayerInput.values.flatten()
    }
}
