/*
 * Roots the random pose dialog's parameter tree: it turns a group's direct children into group and
 * parameter rows bound to one setting, adds its box to the given container, and offers bulk
 * expand, check and refresh. Each child add or remove fires both registered callbacks; each setter
 * keeps only the latest handler.
 */
package com.telvifen.cubism.view.palette.parameter.dialog

import com.telvifen.cubism.doc.model.param.CParameterSource
import com.telvifen.cubism.doc.model.param.group.CParameterGroup
import com.telvifen.cubism.doc.model.randomPose.CRandomPoseSetting
import com.telvifen.cubism.doc.modeling.ui.viewer.physics.ParameterGroupNode
import com.telvifen.cubism.doc.modeling.ui.viewer.physics.ParameterTreeView
import com.telvifen.ui.container.CContainer

class RandomPoseRootGroup(private val setting: CRandomPoseSetting, container: CContainer, group: CParameterGroup) : ParameterGroupNode(group) {
    init {
        group.children.forEach { child ->
            when (child) {
                is CParameterGroup -> children += RandomPoseGroupRow(setting, this, child, control)
                is CParameterSource -> children += RandomPoseParamRow(setting, this, child, control)
            }
        }

        with(container) {
            +box
        }
    }

    private var onSelectionChanged: (() -> Unit)? = null
    private var onValueChanged: (() -> Unit)? = null

    /** チェックや開閉が変わったとき（行の [addChild]・[removeChild] が届いたとき）に呼ばれる */
    fun setOnSelectionChanged(f: () -> Unit) {
        onSelectionChanged = f
    }

    /** 設定の値（チェック・開閉）が変わったときに呼ばれる */
    fun setOnValueChanged(f: () -> Unit) {
        onValueChanged = f
    }

    /**
     * Both callbacks fire together, so a listener registered through either setter sees the same
     * events.
     */
    override fun onChildAdded(child: ParameterTreeView) {
        super.onChildAdded(child)
        onSelectionChanged?.invoke()
        onValueChanged?.invoke()
    }

    override fun onChildRemoved(child: ParameterTreeView) {
        super.onChildRemoved(child)
        onSelectionChanged?.invoke()
        onValueChanged?.invoke()
    }

    /** すべての階層を開く（true）・畳む（false） */
    fun setAllExpanded(expanded: Boolean) {
        children.forEach { it.setExpanded(expanded) }
    }

    /**
     * With no children this is true, because all over an empty list is true.
     */
    override fun isAllCollapsed(): Boolean = children.all { it.isAllCollapsed() }

    /** すべての行をチェックする（true）・外す（false） */
    fun setAllChecked(checked: Boolean) {
        // updateState follows so the rows' display matches the values after the bulk change.
        setChecked(checked)
        updateState()
    }

    /** 行の表示を設定に合わせる */
    fun updateState() {
        updateView()
    }

    /** 直下の行 */
    fun rows(): List<ParameterTreeView> = children
}
