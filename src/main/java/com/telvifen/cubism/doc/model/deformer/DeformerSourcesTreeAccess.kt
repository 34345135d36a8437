/*
 * Presents a deformer source set in the inspector tree as a parameterless list node labelled
 * "Deformers", whose items are the set's _sources.
 */
package com.telvifen.cubism.doc.model.deformer

import com.telvifen.cubism.setting.SettingIcons
import com.telvifen.inspector.inspectorTree.ICTreeAccessible
import com.telvifen.inspector.inspectorTree.ParameterlessListTreeAccess
import com.telvifen.inspector.inspectorTree.TreeSelector
import com.telvifen.type.CIcon

/**
 * ツリー表示用デフォーマーリスト項目
 */
class DeformerSourcesTreeAccess(internal val sourceSet: CDeformerSourceSet) : ParameterlessListTreeAccess(
        sourceSet as ICTreeAccessible, "Deformers") {
    /**
     * Every selector gets the same deformer icon.
     */
    override fun getIcon(sel: TreeSelector): CIcon { return SettingIcons.IconProvider.deformerIcon() }

    override fun getItems() = sourceSet._sources
}
