/*
 * Groups parameter tree nodes under one vertical box and forwards refresh, completeness, locking,
 * visibility and checking to each entry in the children list. Listeners for child add and remove
 * events are held as optional callbacks set by the owner, and the node only relays those events to
 * them.
 */
package com.telvifen.cubism.doc.modeling.ui.viewer.physics

import com.telvifen.cubism.doc.model.param.group.CParameterGroup
import com.telvifen.ui.container.CContainer
import com.telvifen.ui.container.CVBox
import com.telvifen.ui.control.ControlHost

open class ParameterGroupNode(
    private val parameterGroup: CParameterGroup
) : ParameterTreeView {
    /**
     * Nothing in this class adds to this public mutable list, yet every forwarding method reads
     * it, so an empty list makes isComplete return true.
     */
    val children = mutableListOf<ParameterTreeView>()
    val box = CVBox()
    val control = ControlHost()
    private val title = ""
    private var enabled = true
    private var onChildAdded: ((ParameterTreeView) -> Unit)? = null
    private var onChildRemoved: ((ParameterTreeView) -> Unit)? = null

    fun setOnChildAdded(listener: ((ParameterTreeView) -> Unit)?) {
        onChildAdded = listener
    }

    fun setOnChildRemoved(listener: ((ParameterTreeView) -> Unit)?) {
        onChildRemoved = listener
    }

    override fun refresh() {
        children.forEach { it.refresh() }
    }

    override fun isComplete(): Boolean {
        return children.all { it.isComplete() }
    }

    /**
     * A group has no check state of its own, so null is returned rather than true or false.
     */
    override fun getCheckState(): Boolean? {
        return null
    }

    override fun setChildrenLocked(locked: Boolean) {
        children.forEach { it.setChildrenLocked(locked) }
    }

    override fun setChildrenVisible(visible: Boolean) {
        children.forEach { it.setChildrenVisible(visible) }
    }

    override fun isVisible(): Boolean {
        return enabled
    }

    override fun onChildAdded(child: ParameterTreeView) {
        onChildAdded?.invoke(child)
    }

    override fun onChildRemoved(child: ParameterTreeView) {
        onChildRemoved?.invoke(child)
    }

    override val container: CContainer
        get() = box

    /** Pushes the value down to all nodes below. */
    override fun setChecked(value: Boolean) {
        children.forEach { it.setChecked(value) }
    }
}
