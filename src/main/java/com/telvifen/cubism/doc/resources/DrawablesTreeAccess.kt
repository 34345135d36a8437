/*
 * Presents a LayerSet's layer entries as the "Drawables" node of the inspector tree, with a fixed
 * icon from SettingIcons.
 */
package com.telvifen.cubism.doc.resources

import com.telvifen.cubism.setting.SettingIcons
import com.telvifen.inspector.inspectorTree.ParameterlessListTreeAccess
import com.telvifen.inspector.inspectorTree.TreeSelector
import com.telvifen.type.CIcon

/**
 * インスペクターツリー上の "Drawables" ノード
 */
class DrawablesTreeAccess(private val layerSet: LayerSet): ParameterlessListTreeAccess(layerSet, "Drawables")  {
    override fun getIcon(selector: TreeSelector): CIcon {
        return SettingIcons.IconProvider.drawablesIcon()
    }

    /**
     * The items come from the set's _layerEntryList on each call.
     */
    override fun getItems(): List<*> {
        return layerSet._layerEntryList
    }
}
