package com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.infrastructure.gui

import com.telvifen.inspector.inspectorTree.ICTreeAccessible
import com.telvifen.inspector.inspectorTree.TreeSelector

/**
 * ビューアのツリーの1ノード: 表示する対象と、その表示名。
 */
class OWTreeNode(private val target: Any?) {
    /** ノードの対象 (選ぶと設定画面に出る) */
    fun target(): Any? = target

    /** 表示名 (対象が [ICTreeAccessible] ならそのテキスト)。展開状態のパスにも使われる */
    override fun toString(): String =
        (target as? ICTreeAccessible)?.treeAccess?.getText(TreeSelector.empty) ?: target?.toString() ?: ""
}
