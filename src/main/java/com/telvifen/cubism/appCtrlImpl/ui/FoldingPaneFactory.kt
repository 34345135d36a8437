/*
 * Builds collapsible panes whose title row starts with a two-state icon button. The button and a
 * left double-click on the title row both toggle the pane. An expansion listener keeps the button
 * state in step with the pane however it changes. create puts a check box before the title, then
 * passes that row to createFoldingPane.
 */
package com.telvifen.cubism.appCtrlImpl.ui

import com.telvifen.type.CIcon
import com.telvifen.type.CInsets
import com.telvifen.ui.CWidget
import com.telvifen.ui.FlatLaF.FlatLaFCommon
import com.telvifen.ui.container.CFoldingPane
import com.telvifen.ui.container.CHBox
import com.telvifen.ui.container.layout.FillPolicy
import com.telvifen.ui.control.CCheckBox
import com.telvifen.ui.control.CTwoStateIconButton

object FoldingPaneFactory {
    /**
     * CFoldingPaneを作成します。タイトルコントロールの前に折りたたみボタンを付けるだけのメソッドです。
     *
     * @param title タイトルコントロール
     * @param content 中身のコントロール
     * @param policy タイトルコントロールのストレッチポリシー
     * @param foldingButton 折りたたみボタン。nullの場合は既定のアイコンでボタンを作成します
     */
    fun createFoldingPane(
        title: CWidget,
        content: CWidget,
        policy: FillPolicy = FillPolicy.ALWAYS,
        foldingButton: CTwoStateIconButton? = null,
    ): CFoldingPane {
        val foldingPane = CFoldingPane()
        var button = foldingButton

        if (button == null) {
            button = CTwoStateIconButton()
            button.setMainDefaultIcon(CIcon(FlatLaFCommon.FoldingIcons.expandedIcon()))
            button.setSubDefaultIcon(CIcon(FlatLaFCommon.FoldingIcons.collapsedIcon()))
            // Only a default button gets this, so that Swing paints just the icon with no button
            // background; a supplied button keeps its own look.
            button.getJButton().setContentAreaFilled(false)
        }

        val titlePane = CHBox()
        // Padding and the first state apply to supplied buttons too, so the caller's padding is
        // replaced.
        button.setPadding(CInsets(0, 8, 0, 8))
        button.setState(
            if (foldingPane.isExpand) {
                CTwoStateIconButton.States.main()
            } else {
                CTwoStateIconButton.States.sub()
            },
        )
        button.addOnAction { foldingPane.setExpand(!foldingPane.isExpand) }

        titlePane.unaryPlus(button)
        titlePane.unaryPlus(title)
        titlePane.setHgrow(title, policy)
        // Only even click counts toggle: a left double-click (2) toggles, a triple-click (3) does
        // not, a fourth click (4) toggles again.
        titlePane.setOnMouseClicked { event ->
            if (event.getClickCount() % 2 == 0 && event.isLeftButton()) {
                foldingPane.setExpand(!foldingPane.isExpand)
            }
        }

        foldingPane.setTop(titlePane)
        foldingPane.setChild(content)
        // Main state marks expanded and sub marks collapsed; this also updates the button when the
        // double-click handler calls setExpand.
        foldingPane.setOnExpandChenged { isExpand ->
            button!!.setState(
                if (isExpand) {
                    CTwoStateIconButton.States.main()
                } else {
                    CTwoStateIconButton.States.sub()
                },
            )
        }

        return foldingPane
    }

    /**
     * [createFoldingPane] whose title row shows [checkBox] before [title]; an action on the check
     * box runs [onCheck].
     */
    fun create(
        title: CWidget,
        content: CWidget,
        foldingButton: CTwoStateIconButton,
        checkBox: CCheckBox,
        onCheck: () -> Unit,
    ): CFoldingPane {
        checkBox.addOnAction { onCheck() }
        // The check box and title share a nested row, which itself stretches with ALWAYS in the
        // title row.
        val row = CHBox()
        row.unaryPlus(checkBox)
        row.unaryPlus(title)
        row.setHgrow(title, FillPolicy.ALWAYS)
        return createFoldingPane(row, content, FillPolicy.ALWAYS, foldingButton)
    }
}
