package com.telvifen.cubism.doc.modeling.ui.viewer.physics

import com.telvifen.ui.container.CContainer

/**
 * A node of a tree of check rows over the parameter groups and parameters of a model (the
 * parameter pickers of the physics settings and of the random pose settings). A node adds its row
 * to the container of its parent; a change of a check state is passed up to the root through
 * [addChild] and [removeChild].
 *
 * Several members come in pairs that default to each other (the two containers, [isChecked] and
 * [getCheckState], [refresh] and [updateView]): an implementation overrides at least one of each.
 */
interface ParameterTreeView {

    /** The container the rows of the children of this node go into. */
    val contentContainer: CContainer
        get() = container

    /** The container of this node (of a group node, the one its children's rows go into). */
    val container: CContainer
        get() = contentContainer

    /**
     * Only a definite true counts as checked, so a mixed or not-applicable (null) state reads as
     * unchecked.
     */
    fun isChecked(): Boolean = getCheckState() == true

    /** Checked (true), unchecked (false), or mixed or not applicable (null). */
    fun getCheckState(): Boolean? = isChecked()

    /** Checks or unchecks this node and all nodes below it. */
    fun setChecked(value: Boolean)

    /** Opens or folds this node and all nodes below it. */
    fun setExpanded(value: Boolean) {}

    /** True when this node and all nodes below it are folded. */
    fun isAllCollapsed(): Boolean = true

    /** Brings the look of this node and the nodes below it up to date with the model. */
    fun updateView(): Unit = refresh()

    /**
     * This defaults to updateView, which defaults back to it. A node that overrides neither
     * recurses without end.
     */
    fun refresh(): Unit = updateView()

    /** True when this node and the nodes below it are fully set up. */
    fun isComplete(): Boolean = true

    /**
     * These defaults do nothing and return visible, so a node without children needs no override
     * of the three.
     */
    fun setChildrenLocked(locked: Boolean) {}

    fun setChildrenVisible(visible: Boolean) {}

    fun isVisible(): Boolean = true

    /** Tells the tree that [child] was added or became checked (passed up to the root). */
    fun addChild(child: ParameterTreeView): Unit = onChildAdded(child)

    /** Tells the tree that [child] was removed or became unchecked (passed up to the root). */
    fun removeChild(child: ParameterTreeView): Unit = onChildRemoved(child)

    /** The root's reaction to [addChild]. */
    fun onChildAdded(child: ParameterTreeView) {}

    /** The root's reaction to [removeChild]. */
    fun onChildRemoved(child: ParameterTreeView) {}
}
