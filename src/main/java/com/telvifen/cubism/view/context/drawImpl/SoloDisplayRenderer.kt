package com.telvifen.cubism.view.context.drawImpl

import com.telvifen.graphics3d.component.GMeshRenderer
import com.telvifen.graphics3d.material.GMaterial
import com.telvifen.inspector.inspectorTree.ICTreeAccessible
import com.telvifen.inspector.inspectorTree.TreeAccess

/**
 * Mesh renderer of the solo display entity. In the inspector tree it lists its material and
 * shared material through [MaterialInfoNode].
 */
class SoloDisplayRenderer(material: GMaterial? = null) : GMeshRenderer(material), ICTreeAccessible {
    /**
     * The node is made once, on first access, and then reused.
     */
    override val treeAccess: TreeAccess by lazy { MaterialInfoNode(this, "Renderer") }
}
