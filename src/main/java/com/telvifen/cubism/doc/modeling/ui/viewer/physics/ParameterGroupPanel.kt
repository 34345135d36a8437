package com.telvifen.cubism.doc.modeling.ui.viewer.physics

import com.telvifen.cubism.doc.model.param.CParameterSource
import com.telvifen.cubism.doc.model.param.group.CParameterGroup
import com.telvifen.type.CParameterGuid
import com.telvifen.ui.container.CContainer

/**
 * The tree of check rows of the parameter picker of the physics settings
 * ([PhysicsSettingsWindow]): the groups and parameters under [group], added to [container].
 *
 * @param selectedGuids the parameters whose rows start checked
 */
class ParameterGroupPanel(selectedGuids: List<CParameterGuid>?, container: CContainer, group: CParameterGroup) :
    ParameterGroupNode(group) {

    private val changeListeners = ArrayList<() -> Unit>()
    private val modifyListeners = ArrayList<() -> Unit>()

    /** The nodes directly under the group. */
    val items: List<ParameterTreeView>
        get() = children

    init {
        // A null list means no row starts checked. The set keeps each per-parameter lookup
        // constant time.
        val checked = selectedGuids.orEmpty().toSet()
        for (child in group.children) {
            when (child) {
                is CParameterGroup -> children += FolderItem(this, child, control, checked)
                is CParameterSource -> children += ParameterItem(this, child, control, child.guid in checked)
            }
        }
        // A check changed anywhere below: the group rows show it, then the listeners are told.
        val onCheckChanged: (ParameterTreeView) -> Unit = {
            children.forEach { child -> child.updateView() }
            changeListeners.forEach { listener -> listener() }
            modifyListeners.forEach { listener -> listener() }
        }
        // Checks and unchecks arrive through the same reaction, so both refresh the rows and
        // notify both listener lists.
        setOnChildAdded(onCheckChanged)
        setOnChildRemoved(onCheckChanged)
        with(container) { +box }
    }

    /** [listener] runs when a check changed, for the controls that depend on the checks. */
    fun addChangeListener(listener: () -> Unit) {
        changeListeners += listener
    }

    /** [listener] runs when the user changed a check. */
    fun addModifyListener(listener: () -> Unit) {
        modifyListeners += listener
    }

    /**
     * Folding changes no check, so only the change listeners run. The modify listeners do not.
     */
    override fun setExpanded(value: Boolean) {
        children.forEach { it.setExpanded(value) }
        changeListeners.forEach { it() }
    }

    /**
     * This is true for a group with no children, because all() over nothing is true.
     */
    override fun isAllCollapsed(): Boolean = children.all { it.isAllCollapsed() }

    /**
     * Here only the change listeners run. The modify listeners run through the child reaction set
     * up in init.
     */
    override fun setChecked(value: Boolean) {
        super.setChecked(value)
        children.forEach { it.updateView() }
        changeListeners.forEach { it() }
    }
}
