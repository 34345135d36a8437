/*
 * Converts a tree of GroupNode and ImageNode objects under root into the layers of a CPsdDocument
 * created at the given size. render walks root's direct children as a progress task. It adds image
 * layers directly, but first fills each group's GroupLayer through the recursive flattenGroup.
 * isTopToDown reverses the top-level list when true, while flattenGroup reverses a group's
 * children only when it is false. Any other LayerNode subtype throws
 * UnsupportedOperationException.
 */
package com.telvifen.graphics.psd.tree

import app.text.Messages
import com.telvifen.graphics.psd.CPsdDocument
import com.telvifen.util.async.ActionCallback

class LayerTreeBuilder(psdWidth: Int, psdHeight: Int, val isTopToDown: Boolean) {
    val root = GroupNode("root")
    val document = CPsdDocument.create(psdWidth, psdHeight, 4, false)

    /**
     * rootのnodeツリーから、psdDocumentを構築する
     */
    fun render(actionCallback: ActionCallback?) {
        val task = ActionCallback.wrap(actionCallback)
        task.runTask(root.children.size, Messages.translate("COR3-0297"), true, { hndl ->
            val nodes = if (isTopToDown) root.children.reversed() else root.children.toList()
            nodes.forEach { layerNode ->
                task.setMessage(layerNode.layerName)
                when (layerNode) {
                    is GroupNode -> {
                        // 必要なら groupLayerを構成する
                        flattenGroup(layerNode)
                        // Groups go through addLayers and images through addLayer, and a group is
                        // filled before it is handed over.
                        document.addLayers(layerNode.layer)
                    }
                    is ImageNode -> {
                        document.addLayer(layerNode.layer)
                    }
                    else -> {
                        throw UnsupportedOperationException("not implemented : $layerNode")
                    }
                }
                task.setTotal(1)
            }
        })

    }

    /**
     * A nested group is filled before it is attached to its parent, so every GroupLayer already
     * holds its whole subtree when it is added.
     */
    private fun flattenGroup(group: GroupNode) {
        val children = if (isTopToDown) {
            group.children
        } else {
            // top to downでないなら ドキュメント順のnodeをlayer中のマーカーを逆順に並び替える
            group.children.reversed()
        }

        children.forEach { child ->

            when  (child) {
                is GroupNode -> {
                    flattenGroup(child)
                    group.layer.addChild(child.layer)
                }
                is ImageNode -> {
                    group.layer.addChild(child.layer)
                }
                else -> {
                    throw UnsupportedOperationException("not implemented : $child")
                }
            }
        }
    }
}
