package com.telvifen.cubism.doc.modeling.ui.atlasEditor.layout

import com.telvifen.cubism.doc.modeling.ui.atlasEditor.impl.AtlasList
import com.telvifen.type.CArrayList

/**
 * Atlasそのもののレイアウト情報を保持するクラス
 */
class AtlasLayout(val owner: AtlasList) {
    /**
     * Stored only; nothing in this class reads it back.
     */
    private var scale = 0.0
    val layers = CArrayList<AtlasLayerItem>()

    fun setScale(scale: Double) {
        this.scale = scale
    }

    /**
     * Size comes from the owning list, so the layout has no dimensions of its own.
     */
    fun getWidth(): Int {
        return owner.getWidth()
    }

    fun getHeight(): Int {
        return owner.getHeight()
    }
}
