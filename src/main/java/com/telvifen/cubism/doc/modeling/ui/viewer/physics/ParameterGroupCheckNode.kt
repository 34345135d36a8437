/*
 * Builds a collapsible tree node for one parameter group: a header holding the group name and a
 * checkbox over an indented content box, attached to the parent's content container during init.
 * Checking cascades down through setChecked, and updateView refreshes the children before showing
 * their combined state in the header checkbox. Collapsing or expanding the fold toggles the
 * listening flag. While collapsed, the checkbox is handed to checkBoxBinder in disabled form along
 * with a propagation callback.
 */
package com.telvifen.cubism.doc.modeling.ui.viewer.physics

import com.telvifen.cubism.appCtrlImpl.ui.FoldingPaneFactory
import com.telvifen.cubism.doc.model.param.group.CParameterGroup
import com.telvifen.cubism.view.palette.parameter.ui.ParameterItemView
import com.telvifen.cubism.view.palette.parameter.ui.PaletteColors
import com.telvifen.type.CColor
import com.telvifen.type.CInsets
import com.telvifen.ui.FlatLaF.FlatLaFCommon
import com.telvifen.ui.FlatLaF.component.CFlatLaFAutoSwitchIcon
import com.telvifen.ui.container.CContainer
import com.telvifen.ui.container.CFoldingPane
import com.telvifen.ui.container.CHBox
import com.telvifen.ui.container.CVBox
import com.telvifen.ui.container.layout.FillPolicy
import com.telvifen.ui.control.CCheckBox
import com.telvifen.ui.control.CLabel
import com.telvifen.ui.control.CTwoStateIconButton
import com.telvifen.ui.control.ControlHost

/**
 * パラメータグループを表す、チェックボックス付きの折りたたみノード
 */
open class ParameterGroupCheckNode(
    private val parent: ParameterTreeView,
    private val group: CParameterGroup,
    private val checkBoxBinder: ControlHost
) : ParameterTreeView {
    private val nameLabel: CLabel
    private val checkBox: CCheckBox
    val headerBox: CHBox
    private val contentBox: CVBox
    val foldingPane: CFoldingPane

    override val contentContainer: CContainer
        get() = contentBox

    /**
     * Starts true because the pane is expanded in init. It becomes false only when the fold
     * collapses, and while false a click on the checkbox does not propagate here.
     */
    private var listening = true

    override fun isChecked(): Boolean {
        return checkBox.isSelected
    }

    /**
     * Returns null for no children or a mixed state. For example, if the first child is checked
     * and every child reports true, the result is true. One child reporting false or null makes it
     * null.
     */
    override fun getCheckState(): Boolean? {
        if (children.isEmpty()) return null

        var result: Boolean? = children.first().isChecked()
        for (child in children)
            if (child.getCheckState() != result)
                result = null

        return result
    }

    /**
     * Recursive, so every descendant takes the same value.
     */
    override fun setChecked(value: Boolean) {
        checkBox.isSelected = value
        for (child in children)
            child.setChecked(value)
    }

    /**
     * Recursive, so a whole subtree opens or closes at once.
     */
    override fun setExpanded(value: Boolean) {
        foldingPane.setExpand(value)

        for (child in children)
            child.setExpanded(value)
    }

    override fun isAllCollapsed(): Boolean {
        // `and` evaluates both sides, so every descendant is visited. The result is true only if
        // this pane and all descendants are collapsed.
        return !foldingPane.isExpand and children.all { child -> child.isAllCollapsed() }
    }

    /**
     * Children are refreshed first so that getCheckState below reads their current state.
     */
    override fun updateView() {
        for (child in children)
            child.updateView()

        // タイトル
        val text = nameLabel.text
        if (text != group.name) {
            nameLabel.setText(group.name)
        }

        // 文字色
        val textColor = FlatLaFCommon.theme.adjustTextColor(headerBox.backgroundColor.jColor)
        if (nameLabel.textColor.jColor != textColor) {
            nameLabel.setTextColor(CColor(textColor))
        }

        // 子供がいないならチェックボックスを隠す
        if (children.isEmpty()) {
            checkBox.isVisible = false
        }
        else {
            checkBox.isVisible = true
            // Null shows the mixed state.
            checkBox.setChecked(getCheckState())
        }
    }

    /**
     * Forwards to the parent; this node's own children list is not changed here.
     */
    override fun addChild(child: ParameterTreeView) {
        parent.addChild(child)
    }

    override fun removeChild(child: ParameterTreeView) {
        parent.removeChild(child)
    }

    /**
     * Filled from outside. All check, expand and refresh operations walk this list.
     */
    val children: MutableList<ParameterTreeView> = ArrayList()

    /**
     * Runs after the property initializers, so children already exists when the factory callbacks
     * are wired.
     */
    init {
        nameLabel = CLabel(group.name).apply { isOpaque = false }
        checkBox = CCheckBox().apply { isOpaque = false }
        headerBox = CHBox().also {
            it.setBackgroundColor(PaletteColors.ColorChoice.colorFor(group.visibilityColor))
            it.unaryPlus(nameLabel)
            it.setHgrow(nameLabel, FillPolicy.ALWAYS)
        }
        contentBox = CVBox().also {
            it.padding = CInsets(0, 10, 0, 0)
            it.setBackgroundColor(PaletteColors.ColorChoice.colorFor(group.visibilityColorAlpha20))
        }

        val iconField = CTwoStateIconButton()
        // The button does not flip its own icon state when clicked.
        iconField.isNeedAutoChangeStateOnAction = false
        val iconMain = CFlatLaFAutoSwitchIcon()
        iconMain.setIcons(
                ParameterItemView.icons.checkedIcon(),
                ParameterItemView.icons.uncheckedIcon()
        )
        // The lambda reads the header color each time it is called, not once.
        iconMain.onColor = { headerBox.backgroundColor }
        iconField.mainDefaultIcon = iconMain
        val iconSub = CFlatLaFAutoSwitchIcon()
        iconSub.setIcons(
                ParameterItemView.icons.subCheckedIcon(),
                ParameterItemView.icons.subUncheckedIcon()
        )
        iconSub.onColor = { headerBox.backgroundColor }
        iconField.subDefaultIcon = iconSub
        iconField.padding = CInsets(0, 8, 0, 8)
        iconField.jButton.isContentAreaFilled = false

        // onActionEnableCheckBox becomes the checkbox handler inside the folding pane.
        foldingPane = FoldingPaneFactory.create(headerBox, contentBox, iconField, checkBox, this::onActionEnableCheckBox).also {
            // ヘッダの色を手動で合わせる
            it.top?.also { top ->
                top.setBackgroundColor(headerBox.backgroundColor)
            }

            it.setExpand(true)

            // Chains any existing handler before updating listening, so collapse and expand
            // behaviour set up by the factory is kept.
            val oldOnChanged = it.onExpandChenged
            it.onExpandChenged = { b ->
                oldOnChanged?.invoke(b)
                setListening(b)
            }
        }
        // Attaches this node to the tree view; without this step the node is never shown.
        parent.contentContainer.unaryPlus(foldingPane)
    }

    /**
     * Ignored while collapsed, because the binder's callback handles propagation then.
     */
    private fun onActionEnableCheckBox() {
        if (listening) {
            propagateCheckState()
        }
    }

    /**
     * Acts only on a real change, so checkBoxBinder never gets repeated enable or disable calls.
     */
    private fun setListening(b: Boolean) {
        if (b) {
            if (!listening) {
                listening = true
                checkBoxBinder.enable(checkBox)
            }
        } else {
            if (listening) {
                listening = false
                checkBoxBinder.disable(checkBox) {
                    propagateCheckState()
                }
            }
        }
    }

    private fun propagateCheckState() {
        // Mixed counts as checked. An indeterminate box therefore checks every descendant.
        setChecked(checkBox.isIndeterminate || checkBox.isSelected)
        this.removeChild(this)
    }
}
