/*
 * Debug and developer commands for the main application controller: starting action recording for
 * the current view context and showing it in the outliner palette, toggling the navigator,
 * toggling debug logging, and a non-modal dialog that lists host ids and network interfaces. The
 * dialog's text is built by showHostInfo, which joins HostIdProvider's valid host ids with the
 * blocks from getMacAddresses. The same method fills the text area when the dialog opens and again
 * on each refresh. debugEnabled is the only state this object keeps between calls, and it changes
 * only when the development flag is set.
 */
package com.telvifen.cubism.appCtrlImpl

import app.text.Messages
import com.telvifen.cubism.CEAppCtrl
import com.telvifen.cubism.view.CEDockWrapper
import com.telvifen.cubism.view.CEMainFrameCtrl
import com.telvifen.cubism.view.context.CEViewContext
import com.telvifen.license.HostIdProvider
import com.telvifen.type.CInsets
import com.telvifen.ui.container.CFlowPane
import com.telvifen.ui.container.CSpacer
import com.telvifen.ui.container.CVBox
import com.telvifen.ui.container.layout.FillPolicy
import com.telvifen.ui.control.CButton
import com.telvifen.ui.control.CLabel
import com.telvifen.ui.control.CTextArea
import com.telvifen.ui.window.AppDialog
import com.telvifen.ui.window.BoundsKeyManager
import com.telvifen.util.FontFactory
import com.telvifen.util.GuiUtils
import com.telvifen.util.DebugUtil
import com.telvifen.util.image2.DebugLogger
import java.awt.Dimension
import java.net.NetworkInterface
import java.util.Collections

/** 디버그/개발자용 메뉴/다이얼로그 */
object AppCtrlDebugMenu {
        //------------------------------------       アクションの記録開始       -----------------------------------------
    fun enableRecordAction(ctrl: CEAppCtrl) {
        // The view context may be null when no document view is current. Every use below is
        // null-safe, so in that case recording is not enabled and the outliner receives an empty
        // list.
        val cViewContext: CEViewContext? =
            ctrl.completePack.currentViewContext
        val manager = cViewContext?.actionManager

        manager?.setRecordAction(true)

        //--- OutlinerPaletteOpen
        ctrl.mainFrameCtrl.dockManager.setPaletteVisible(
            CEDockWrapper.outlinerPalette(),
            true
        )


        //--- outlinerにあらためて記録対象を流し込む
        val actionManagers = listOfNotNull(cViewContext?.actionManager)

        // Hands the current manager to the outliner again so it lists what is now being recorded.
        // The palette is made visible first whether or not a context exists.
        ctrl.mainFrameCtrl.paletteCtrl_outliner.setActionManagers(actionManagers)
    }

    fun toggleNavigator(ctrl: CEAppCtrl) {
        // Navigator visibility is global state on CEMainFrameCtrl, not held per controller; the
        // title is refreshed after the flip.
        CEMainFrameCtrl.setNavigatorVisible(!CEMainFrameCtrl.isNavigatorVisible())
        ctrl.mainFrameCtrl.updateTitle()
    }

    fun showNetworkInfoDialog() {
                val wDialog = AppDialog.Builder(GuiUtils.findCxWindow())
                wDialog.setTitle(Messages.identity("ネットワークインターフェース一覧"))
                wDialog.setFontSize(14)
                val dialogCloseHandler: () -> Boolean = {
                    true
                }
                wDialog.addButton(Messages.identity("閉じる"), dialogCloseHandler)
                val tDialog = wDialog.build()

                val cDialog = tDialog.getDialog()
                // Non-modal so the rest of the application stays usable while the list is open.
                cDialog.jDialog.isModal = false

                cDialog.jDialog.setMinimumSize(Dimension(1000, 600))


                GuiUtils.bringWindowsToFront(cDialog)


                // The refresh handler, the clear handler and the initial fill below all share this
                // text area, so it is created before the layout.
                val cHostIdListView = CTextArea()


                val vBoxDialogRoot = CVBox()
                with(vBoxDialogRoot) {
                    setPadding(CInsets(4))

                    +CSpacer().also {
                        it.prefHeight = 10
                    }

                    val headerLabelText = Messages.identity("ネットワークインターフェース一覧:")


                    +CLabel(headerLabelText).also {
                        it.setFont(FontFactory.getDialogFont(14))
                    }

                    +CSpacer().also {
                        it.prefHeight = 10
                    }

                    +cHostIdListView

                    +CSpacer().also {
                        it.prefHeight = 10
                    }


                    val buttonRow = CFlowPane()
                    with(buttonRow) {
                        val refreshButton = CButton(Messages.identity("更新")).also {
                            it.addOnAction {
                                showHostInfo(cHostIdListView)
                            }
                        }

                        +refreshButton

                        val clearButton = CButton(Messages.identity("クリア")).also {
                            it.addOnAction {
                                cHostIdListView.setText("")
                            }
                        }

                        +clearButton
                    }

                    +buttonRow

                    // Marks the text area, not the spacers, label or button row, as the child that
                    // grows vertically with the dialog.
                    setVgrow(cHostIdListView, FillPolicy.ALWAYS)
                }

                tDialog.setMainWidget(vBoxDialogRoot)

                // Fills the text once before showing, so the list appears without pressing
                // refresh. Clear empties the area until the next refresh.
                showHostInfo(cHostIdListView)

                tDialog.show(BoundsKeyManager.BoundsKey.AppCtrl_Debug)
            }

    fun toggleDebugLog(ctrl: CEAppCtrl) {
        // Without the development flag the call returns at once and debugEnabled keeps its value.
        if (!DebugUtil.getCubismDevelopment()) {
            return
        }

        // Flips the remembered state and applies it to DebugLogger. Starting from false, the first
        // call enables the logger and the second disables it.
        debugEnabled = !debugEnabled

        if (debugEnabled) {
            DebugLogger.enable()
        } else {
            DebugLogger.disable()
        }
    }


    /**
     * Tracks the last state set through toggleDebugLog, starting off. It is never read back from
     * DebugLogger.
     */
    private var debugEnabled: Boolean = false

        private fun getMacAddresses(): List<String> {
        // Interfaces whose getHardwareAddress is null, such as those with no hardware address or
        // whose address cannot be read, are dropped, so the result may be empty.
        val interfaces = NetworkInterface.getNetworkInterfaces()
        val enumerator = Collections.list(interfaces)

        val result =
            enumerator.filter { it.hardwareAddress != null }
                .map {
                    // Each entry is a multi-line block with the name and display name, then
                    // tab-indented fields. The MAC joins its bytes as two lowercase hex digits
                    // each with no separator, so bytes 0x00 and 0x1A give 001a.
                    String.format(
                        "%s (%s)\n\tmacAddress\t\t: %s\n\tinterfaceAddresses\t: %s\n\tisLoopback\t\t: %s\n\tisPointToPoint\t\t: %s\n\tisUp\t\t\t: %s\n\tisVirtual\t\t\t: %s\n\tmtu\t\t\t: %s\n\tsupportsMulticast\t: %s",
                        it.name,
                        it.displayName,
                        it.hardwareAddress.joinToString("") { b ->
                            HexByteFormatter.toHex(b)
                        },
                        it.interfaceAddresses,
                        it.isLoopback,
                        it.isPointToPoint,
                        it.isUp,
                        it.isVirtual,
                        it.mtu,
                        it.supportsMulticast(),
                    )
                }

        return result
    }

    /**
     * The text is a header line, one host id per line, a blank line, then each interface block
     * followed by an empty line. setCaretPos(0) puts the caret back at the start after the text is
     * replaced.
     */
    private fun showHostInfo(cHostIdListView: CTextArea) {
        //--- ここはcHostIdListViewの流し込み
        val sb: StringBuilder = StringBuilder()

        sb.append(Messages.identity("有効なhostid一覧:"))
        sb.appendLine()

        // Queried on every fill and not cached here.
        for (hostId in HostIdProvider.getHostIdSource().getValidHostIds()) {
            sb.append(hostId)
            sb.appendLine()
        }

        sb.appendLine()

        for (macAddress in getMacAddresses()) {
            sb.append(macAddress).append("\n\n")
        }

        cHostIdListView.setText(sb.toString())
        cHostIdListView.setCaretPos(0)
    }
}
