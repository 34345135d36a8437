/*
 * Builds a template pane from two inner panes: a bordered basePanel in its own center, which holds
 * the caller's main widget, and a flow pane at the bottom, which collects tool items and buttons.
 * guiInit runs from the init block after basePanel and toolPanel are created, so the secondary
 * constructor sets mainPanel onto a basePanel that is already built. Depending on its role, a
 * button can be tied to the window's default or cancel key handling.
 */
package com.telvifen.ui.container

import com.telvifen.ui.CWidget
import com.telvifen.ui.border.CBevelBorder
import com.telvifen.ui.border.CEmptyBorder
import com.telvifen.ui.control.CButton
import com.telvifen.ui.event.CAction
import com.telvifen.util.GuiUtils
import java.awt.event.ActionListener
import jp.lanlanex.util.SwingUtil

/**
 * 標準タブ<br></br>
 * タブを構成する基本Paneとして利用する<br></br>
 * ＜組込＞<br></br>
 * MainPanel エリア - ユーザが設定可能な、パネル<br></br>
 * ＜ボタン＞<br></br>
 * ユーザが入れたパネル右下にボタンを追加可能<br></br>
 * ＜ボーダー＞<br></br>
 * 境目が凸凹したボーダーと、空白のボーダーが選択可能
 */
class CTemplatePane() : CBorderPane() {

    /** Main して、任意に変更するパネル */
    var mainPanel: CWidget? = null
        set(v) {
            // basePanel is cleared before its center is set so that the previous main widget does
            // not remain; a null value leaves basePanel empty, because the center setter ignores
            // null.
            field = v
            /* 古い要素を削除 */
            basePanel.removeAll()
            /* 表示項目をセット */
            basePanel.center = v
        }

    /** 内部構造を隠したパネル */
    protected var basePanel = CBorderPane()

    /** ボタン等を配置するツールパネル */
    protected var toolPanel = CFlowPane()

    init {
        guiInit()
    }

    constructor(mainPanel: CWidget) : this() {
        this.mainPanel = mainPanel
    }

    /**
     * GUI初期化
     */
    private fun guiInit() {
        basePanel.border = CBevelBorder()
        toolPanel.prefHeight = 36
        /* コンポーネントをセット */
        center = basePanel
        bottom = toolPanel
    }

    /**
     * ツールパネルのフォーカスON/OFF
     */
    fun setButtonFocusable(f: Boolean) {
        GuiUtils.wrapComponent(toolPanel, f)
    }

    fun addToolItem(widget: CWidget, pos: Int) {
        toolPanel.add(widget, pos)
    }

    fun addToolItemRight(widget: CWidget) {
        toolPanel.add(widget)
    }

    /**
     * ボタンを追加する
     *
     * @param enableDefaultButtonAction ロールに応じたデフォルトボタン動作を有効にする
     */
    fun addButton(act: CAction, enableDefaultButtonAction: Boolean) {
        addButton(act, ButtonRole.NORMAL, enableDefaultButtonAction)
    }

    fun addButton(action: CAction, role: ButtonRole, enableDefaultButtonAction: Boolean): CButton {
        return addButton(action, role, enableDefaultButtonAction, -1)
    }

    /**
     * ボタンを追加する
     */
    fun addButton(action: CAction, role: ButtonRole, enableDefaultButtonAction: Boolean, index: Int): CButton {
        val b = CButton(action)
        // With the flag on, an OK button becomes the default button, and a CANCEL button gets a
        // cancel handler that forwards the event to the same action; NORMAL buttons get no extra
        // behaviour.
        if (enableDefaultButtonAction) {
            @Suppress("WHEN_ENUM_CAN_BE_NULL_IN_JAVA")
            when (role) {
                ButtonRole.OK -> {
                    SwingUtil.setDefaultButton(b.jButton)
                }
                ButtonRole.CANCEL -> {
                    SwingUtil.setCancelButton(b.jButton, ActionListener { action.actionPerformed(it) })
                }
                else -> {
                    /* nothing */
                }
            }
        }
        toolPanel.add(b, index)
        return b
    }

    val mainPanelWidth: Int
        get() {
            // The local copy lets the compiler smart-cast the mutable property; with no main
            // panel, the width is 0.
            val mainPanel = mainPanel
            return mainPanel?.width ?: 0
        }

    val mainPanelHeight: Int
        get() {
            val mainPanel = mainPanel
            return mainPanel?.height ?: 0
        }

    /**
     * 空白ボーダーの設定
     */
    fun setEmptyBorder() {
        // Only basePanel's border changes, so the tool row below it keeps its look.
        basePanel.border = CEmptyBorder()
    }

    /**
     * 凸凹ボーダーの設定
     */
    fun setBevelBorder() {
        basePanel.border = CBevelBorder()
    }

    enum class ButtonRole {
        NORMAL,
        OK,
        CANCEL
    }

    companion object {

        @JvmStatic
        fun main(args: Array<String>) {
        }
    }
}
