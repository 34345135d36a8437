/*
 * Puts a translucent cover over a target widget so it cannot be used, and can show one popup on
 * top while it is covered. createBlockableWrapperPane stacks the target, this blocker and any
 * popups on separate layers of one CLayeredPane. block and unBlock then switch the underlying
 * JBlocker and set which popups are visible. popupWidgetList is the shared state between these
 * calls. Passing a list to the wrapper method replaces the stored list, so later block calls act
 * on the caller's list.
 */
package com.telvifen.ui.control

import com.telvifen.type.CArrayList
import com.telvifen.type.CColor
import com.telvifen.type.CSize
import com.telvifen.ui.CWidget
import com.telvifen.ui.container.CContainer
import com.telvifen.ui.container.CHBox
import com.telvifen.ui.container.CLayeredPane
import com.telvifen.ui.container.CSpacer
import com.telvifen.ui.container.CVBox
import com.telvifen.ui.container.layout.FillPolicy
import com.telvifen.ui.window.CFrame
import com.telvifen.util.DebugUtil
import com.telvifen.util.GuiUtils
import app.text.Messages

/**
 * 操作をブロックするクラス
 */
class CBlocker : CWidget() {

    /**
     * ブロック時に表示されるポップアップウィジェットのリスト
     */
    var popupWidgetList: CArrayList<CWidget> = CArrayList()

    /**
     * This cast holds because init assigns a JBlocker to jComponent before any other code can read
     * it.
     */
    val jBlocker: JBlocker get() = this.jComponent as JBlocker

    init {
        this.jComponent = JBlocker()
    }

    /**
     * Each read wraps the current Swing color in a new CColor, so changing the returned object
     * does not change the blocker.
     */
    var color: CColor
        get() = CColor(jBlocker.getBlockColor())
        set(value) {
            jBlocker.setBlockColor(value.jColor)
        }

    /**
     * Only the popup whose index equals showPopupIndex is shown. With three popups and index 1,
     * popups 0 and 2 are hidden and popup 1 is shown. An index of -1 or one at least the list size
     * hides every popup.
     */
    fun block(showPopupIndex: Int = 0) {
        jBlocker.block()
        for ((index, popup) in popupWidgetList.withIndex()) {
            popup.isVisible = index == showPopupIndex
        }
    }

    /**
     * Every popup is hidden, whatever index was shown before.
     */
    fun unBlock() {
        jBlocker.unblock()
        for (popup in popupWidgetList) {
            popup.isVisible = false
        }
    }

    /**
     * Lets a toggle such as enableBlocking(!isBlock) drive both directions through one call.
     */
    fun enableBlocking(isEnabled: Boolean, showPopupIndex: Int = 0) {
        if (isEnabled) block(showPopupIndex) else unBlock()
    }

    /**
     * The blocked state comes from the JBlocker component's visibility, not from a separate flag.
     */
    val isBlock: Boolean
        get() = jBlocker.isVisible

    /**
     * ブロック可能ラッパーペインを作成する
     *
     * @param blockTarget ブロックしたいコンポーネント
     * @return ブロック可能コンポーネントWrapper
     */
    fun createBlockableWrapperPane(blockTarget: CWidget): CContainer {
        // The JBlocker is told which Swing component it covers, so the blocked area follows the
        // target.
        this.setBlockTarget(blockTarget)

        // -1 is treated as an unset bound. If either bound is -1, both become Integer.MAX_VALUE.
        // For example, maxWidth 300 with maxHeight -1 ends with both set to MAX_VALUE.
        if (blockTarget.maxWidth == -1 || blockTarget.maxHeight == -1) {
            // 大きさ上限のデフォルト値を無限大にする
            blockTarget.maxWidth = Integer.MAX_VALUE
            blockTarget.maxHeight = Integer.MAX_VALUE
        }

        val c = CLayeredPane()
        // The target goes on the Base layer and this blocker on the Blocker layer, so the blocker
        // paints over it.
        c.addOnLayer(blockTarget, CLayeredPane.Layer.Base)
        c.addOnLayer(this, CLayeredPane.Layer.Blocker)

        return c
    }

    @Suppress("unused")
    fun createBlockableWrapperPane(blockTarget: CWidget, popupWidget: CWidget): CContainer {
        // The popup is appended to the current list, and that same list is passed on, so popups
        // added earlier are kept.
        popupWidgetList.add(popupWidget)
        return createBlockableWrapperPane(blockTarget, popupWidgetList)
    }

    fun createBlockableWrapperPane(blockTarget: CWidget, _popupWidgetList: CArrayList<CWidget>): CContainer {
        val wrapper: CContainer = createBlockableWrapperPane(blockTarget)
        // This cast relies on the single-argument overload always returning a CLayeredPane.
        val wrapperLayeredPane = wrapper as CLayeredPane

        popupWidgetList = _popupWidgetList
        for (popup in popupWidgetList) {
            // A new popup starts visible only if blocking is already on. In that case every popup
            // in the list is made visible, not only index 0.
            popup.isVisible = this.isBlock
            wrapperLayeredPane.addOnLayer(popup, CLayeredPane.Layer.Popup)
        }

        return wrapperLayeredPane
    }

    /**
     * ブロックする領域を指定する
     */
    private fun setBlockTarget(c: CWidget) {
        this.jBlocker.setBlockTarget(c.jComponent)
    }

    companion object {
        /**
         * このクラスのデモコード
         */
        @JvmStatic
        fun main(ss: Array<String>) {
            // Demo: the left button toggles blocking over a box holding a button and a text field.
            // The centred message button is the popup.
            GuiUtils.setNativeFlag()
            DebugUtil.autoTerminate()

            val blocker = CBlocker()
            val vbox = CVBox()
            vbox.apply {
                vbox.maxHeight = Integer.MAX_VALUE
                vbox.maxWidth = Integer.MAX_VALUE
                vbox.setOpaque(false)

                val vspc1 = CSpacer()
                vspc1.setOpaque(false)
                val vspc2 = CSpacer()
                vspc2.setOpaque(false)
                // Spacers that always grow sit above and below the row, so the row is centred
                // vertically. The spacers inside the row centre it horizontally.
                vbox.setVgrow(vspc1, FillPolicy.ALWAYS)
                vbox.setVgrow(vspc2, FillPolicy.ALWAYS)
                +vspc1

                val hbox = CHBox()
                hbox.setOpaque(false)
                hbox.apply {
                    val hspc1 = CSpacer()
                    hspc1.setOpaque( false)
                    val hspc2 = CSpacer()
                    hspc2.setOpaque(false)
                    hbox.setHgrow( hspc1, FillPolicy.ALWAYS)
                    hbox.setHgrow(hspc2, FillPolicy.ALWAYS )
                    +hspc1
                    +CButton().apply { text = Messages["ブロックされると出ます"] }
                    +hspc2
                }
                +hbox
                +vspc2
            }


            CFrame().apply {
                contentPane = CHBox().apply {
                    +CButton("Blocked?").apply {
                        prefSize = CSize(200, 100)
                        // block is called with its default index 0, which shows vbox, the only
                        // popup in the list.
                        addOnAction { blocker.enableBlocking(!blocker.isBlock) }
                    }

                    +blocker.createBlockableWrapperPane(CVBox().apply{
                        prefSize = CSize( 200, 100 )
                        +CButton("Button!!!!")
                        +CTextField("Text!!!!")
                    }, vbox)

                }
                pack()
                show()
            }

        }
    }
}
