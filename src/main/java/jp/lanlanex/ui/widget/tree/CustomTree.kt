package jp.lanlanex.ui.widget.tree

import javax.swing.JTree
import javax.swing.ToolTipManager
import javax.swing.tree.TreeModel

/**
 * 汎用のツリー: a [JTree] that shows the expand handles of its top level nodes and the tooltips
 * of its cell renderer.
 *
 * @param model ツリーのモデル
 */
class CustomTree(model: TreeModel) : JTree(model) {
    init {
        showsRootHandles = true
        // A JTree shows its renderer's tooltips only once registered with the tooltip manager.
        ToolTipManager.sharedInstance().registerComponent(this)
    }
}
