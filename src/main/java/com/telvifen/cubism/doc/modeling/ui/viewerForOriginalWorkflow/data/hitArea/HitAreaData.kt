/*
 * A hit area with a fixed ID and an editable name, labelled in the inspector tree.
 */
package com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.data.hitArea

import com.telvifen.inspector.inspectorTree.ICTreeAccessible
import com.telvifen.inspector.inspectorTree.TreeAccess
import com.telvifen.inspector.inspectorTree.TreeSelector

/**
 * 当たり判定 (model3.json の HitAreas の1項目)。名前は設定画面で変えられる。
 */
class HitAreaData(val id: String, var name: String?) : ICTreeAccessible {
    override val treeAccess: TreeAccess = object : TreeAccess(this) {
        // The name is read on each call, so a rename shows on the next redraw. "Head" with id "H1"
        // gives "Head ( H1 )"; an empty or null name shows the id.
        override fun getText(selector: TreeSelector): String = name?.takeIf { it.isNotEmpty() }?.let { "$it ( $id )" } ?: id
    }
}
