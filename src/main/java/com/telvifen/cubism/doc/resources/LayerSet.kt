/*
 * Keeps the layer entries in one serialized list and shows them in the inspector tree.
 */
package com.telvifen.cubism.doc.resources

import com.telvifen.inspector.inspectorTree.ICTreeAccessible
import com.telvifen.inspector.inspectorTree.TreeAccess
import com.telvifen.serialize.SerializableClass
import com.telvifen.serialize.Serialize
import com.telvifen.type.CArrayList

/**
 * レイヤーエントリーの一覧。インスペクターツリーでは "Drawables" ノードとして出る。
 */
@SerializableClass
class LayerSet : ICTreeAccessible {

    @Serialize
    val _layerEntryList: CArrayList<ACLayerEntry> = CArrayList()

    /**
     * Built once, on first access, and then reused for this set.
     */
    override val treeAccess: TreeAccess by lazy { DrawablesTreeAccess(this) }
}
