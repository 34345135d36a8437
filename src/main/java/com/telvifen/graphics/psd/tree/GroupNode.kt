/*
 * A tree node that holds its child nodes and a GroupLayer, which LayerTreeBuilder fills from those
 * children.
 */
package com.telvifen.graphics.psd.tree

import com.telvifen.graphics.psd.layer.GroupLayer

class GroupNode(name: String) : LayerNode(name) {
    val children: ArrayList<LayerNode> = ArrayList()

    val layer = GroupLayer(name, 4)

}
