/*
 * Builds a collapsible bookmark group: a header bar with an expand button and the group name,
 * above a box of ParameterBookmarkRowPanel child rows. Callers fill the children with
 * clearChildren and addChildRow, which keep childVbox and childrenRows in step. On each
 * update(viewTime) the children are updated first. The group then hides itself unless some child
 * is visible, and the header is recolored from the group's visibility color, which is looked up
 * again by guid. Clicking the header replaces the timeline selection with all child parameters.
 */
package com.telvifen.cubism.view.palette.scene.parameterBookmark.ui

import com.telvifen.cubism.doc.model.param.group.CParameterGroup
import com.telvifen.cubism.view.palette.parameter.ui.PaletteColors
import com.telvifen.cubism.view.palette.scene.parameterBookmark.adapters.IParameterBookmarkHolder
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineIcons
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineState
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineUtils
import com.telvifen.cubism.view.palette.timeline.insidePanel.AParentRowPanel
import com.telvifen.cubism.view.palette.timeline.insidePanel.ARowEditPanel
import com.telvifen.type.CArrayList
import com.telvifen.type.CColor
import com.telvifen.type.CInsets
import com.telvifen.type.CParameterGroupGuid
import com.telvifen.type.CParameterGuid
import com.telvifen.type.cArrayListOf
import com.telvifen.ui.FlatLaF.FlatLaFCommon
import com.telvifen.ui.FlatLaF.component.CFlatLaFAutoSwitchIcon
import com.telvifen.ui.container.CHBox
import com.telvifen.ui.control.CLabel
import com.telvifen.ui.control.CTwoStateIconButton
import app.text.Messages

import java.awt.Font
import javax.swing.BorderFactory

/**
 * ブックマークパラメータグループ/タイトルロウのコントローラ
 */
class ParameterBookmarkGroupRowPanel(
        val owner : BookmarkPanelWindow,
        group: CParameterGroup)
    : AParentRowPanel()
    , BookmarkRowHost
{
    // Never assigned in this class, so it stays null unless a subclass-free setter elsewhere is
    // used; the setter is private here.
    override var pairEditRowPanel: ARowEditPanel? = null
        private set

    public val groupGuid: CParameterGroupGuid = group.guid

    // Mirrors the rows added to childVbox; update, folderSelect and visibility all read this list,
    // not the Swing children.
    private val childrenRows: CArrayList<ParameterBookmarkRowPanel> = cArrayListOf<ParameterBookmarkRowPanel>()

    // グループ名
    val label = CLabel(group.name)

    val hBox : CHBox = CHBox()

    /**
     * 最後に適用したグループの色
     */
    private var oldGroupColor: CColor? = null

    /**
     * ブックマークインタフェースを得る
     */
    private val holder:IParameterBookmarkHolder
        get() {
            // Resolved through the owner on every access rather than cached.
            return owner.adapter().bookmarkHolder()
        }

    override val isExpand: Boolean
        get() = this.foldingPane.isExpand

    // Open maps to the main icon (open picture) and closed to the sub icon; the owner is packed so
    // the window resizes to the new height.
    override fun changeExpand(isOpen: Boolean) {
        this.foldingPane.isExpand = isOpen
        this.expandButton.setState(when(isOpen) {
            true ->  CTwoStateIconButton.State.main()
            else -> CTwoStateIconButton.State.sub()
        })
        this.owner.pack()
        TimelineUtils.refreshLayout()

        // ステートに変更を通知
        TimelineState.notifyChanged()
    }

    /**
     * グループの色を取得する
     */
    private val currentBackColor: CColor
        get()
        {
            // If the group is no longer in the model, null is passed to backColorOf.
            return PaletteColors.backColorOf(this.holder.modelSource.parameterGroupSet[this.groupGuid]?.visibilityColor)
        }

    /**
     * グループの色をセットする
     */
    private fun updateHeaderColor() {
        val currentBackColor = currentBackColor
        if (oldGroupColor == currentBackColor) {
            return
        }

        oldGroupColor = currentBackColor

        // 背景はグループの色にする
        this.hBox.backgroundColor = currentBackColor

        // 文字色は背景色から求める
        this.label.textColor = CColor( FlatLaFCommon.theme.contrastColor(currentBackColor.jColor) )
    }

    init {
        initGui()
    }

    private fun initGui() {

        // 左側に余白を入れる
        hBox.padding = CInsets(0, 5, 0, 0)

        // グループの開閉アイコン：開閉状態によって絵を変える
        val expand = CFlatLaFAutoSwitchIcon()
        expand.setIcons(
            TimelineIcons.groupOpenIcon(),
            TimelineIcons.groupOpenIconDark())

        // いまのロウが持つ色
        expand.setOnColor { this.hBox.backgroundColor }

        this.expandButton.setMainDefaultIcon(expand)

        // 閉じているときのアイコン
        val close = CFlatLaFAutoSwitchIcon()
        close.setIcons(
            TimelineIcons.groupCloseIcon(),
            TimelineIcons.groupCloseIconDark()
        )
        // いまのロウが持つ色
        close.setOnColor {this.hBox.backgroundColor }
        this.expandButton.setSubDefaultIcon(close)

        // 開閉ボタンのアクション
        this.expandButton.addOnAction {
            val newExp = !this.foldingPane.isExpand
            changeExpand(newExp)
        }
        with(hBox) { +expandButton } // 左側

        // 名前を入れる
        this.label.opaque = false

        with(hBox) { +label }

        hBox.setOnMouseEntered {
            // Hover shows the name in bold; the check avoids deriving a new font on repeated enter
            // events.
            if (!this.label.font.jFont.isBold()) {
                this.label.jLabel.setFont(this.label.jLabel.getFont().deriveFont(Font.BOLD))
            }
        }
        hBox.setOnMouseExited {
            if (this.label.font.jFont.isBold()) {
                this.label.jLabel.setFont(this.label.jLabel.getFont().deriveFont(Font.PLAIN))
            }
        }

        // この行をクリックが押されたらTL上のFolder選択を操作する
        val format = Messages.translate("CUB3-3276")

        // The translated fragment is inserted into the translated format string.
        hBox.toolTipText = String.format(format, Messages.translate("CUB3-3277"))

        // One-pixel lines on top and bottom only, in the theme's separator color.
        hBox.jComponent.setBorder(
            BorderFactory.createMatteBorder(
                1, 0, 1, 0 , FlatLaFCommon.theme.separatorColor()))
        hBox.setOnMouseClicked {
            folderSelect() // いまのフォルダを選択状態にする
        }

        foldingPane.top = this.hBox
        foldingPane.child = this.childVbox
        // Starts expanded, matching the expand button's initial state.
        foldingPane.isExpand = true // 展開状態にする
        jComponent = foldingPane.jComponent

        // ヘッダの色を反映する
        updateHeaderColor()
    }

    private fun folderSelect() {
        // The previous selection is cleared, the first child's parameter becomes the selection,
        // and then every child's attribute, including the first, is added. With no children only
        // the clear happens. The cast requires the first child's guid to be a CParameterGuid.
        TimelineUtils.clearSelection()
        this.childrenRows.firstOrNull()?.attr?.guid?.let {
            TimelineUtils.selectParameter(this.holder.trackGuid, it as CParameterGuid)
        }

        childrenRows.forEach { TimelineUtils.addSelectedAttr(it.attr)}
    }

    fun clearChildren() {
        // The Swing children are removed directly from the underlying component.
        this.childVbox.jComponent.removeAll()
        this.childrenRows.clear()
    }

    fun addChildRow(child: ParameterBookmarkRowPanel) {
        this.childVbox.add(child)
        this.childrenRows.add(child)
    }

    override fun update(viewTime: Int) {
        for (child in this.childrenRows) {
            child.update(viewTime)
        }

        // ロウすべてが不可視ならば隠す
        this.isVisible = this.childrenRows.any{ it.isVisible }
        // ヘッダの色を求める
        updateHeaderColor()
    }
}
