package com.telvifen.cubism.doc.modeling.ui.atlasEditor.layout

import com.telvifen.cubism.doc.modeling.ui.atlasEditor.impl.AtlasList
import com.telvifen.type.CArrayList

/**
 * Atlasそのもののレイアウト情報を保持するクラス
 */
class AtlasLayout(val owner: AtlasList) {
    /**
     * The scale the last automatic layout used; stored only, nothing in this class reads it back.
     */
    var scale = 0.0
    val layers = CArrayList<AtlasLayerItem>()

    /**
     * Size comes from the owning list, so the layout has no dimensions of its own.
     */
    val width: Int
        get() = owner.getWidth()

    val height: Int
        get() = owner.getHeight()
}
