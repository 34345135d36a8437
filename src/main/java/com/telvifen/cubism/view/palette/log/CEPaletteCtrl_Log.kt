/*
 * Builds the log palette tab from a CX layout and shows log text in two panes that share one Swing
 * document: one is docked in the palette, and the other sits in a separate frame that a
 * double-click shows or hides. Text that CTextPaneAppender writes into the registered pane reaches
 * both views, and a document listener keeps each caret at the end. The bottom bar lets the user
 * pause appending, copy, open the explorer and clear. The companion state logLevel and logVisible
 * is shared by every instance and is read while loadCX runs.
 */
package com.telvifen.cubism.view.palette.log

import app.text.Messages
import com.telvifen.cubism.ActionIds
import com.telvifen.cubism.AppContext
import com.telvifen.cubism.view.CEDockWrapper
import com.telvifen.cubism.view.CEMainFrameCtrl
import com.telvifen.cubism.view.palette.PaletteTab
import com.telvifen.graphics.HiDPIUtils
import com.telvifen.graphics.ResolutionImageSet
import com.telvifen.type.CIcon
import com.telvifen.type.CInsets
import com.telvifen.type.CSize
import com.telvifen.ui.CSwingComponent
import com.telvifen.ui.CWidget
import com.telvifen.ui.container.CHBox
import com.telvifen.ui.container.CSimplePane
import com.telvifen.ui.container.CSpacer
import com.telvifen.ui.container.layout.FillPolicy
import com.telvifen.ui.control.CCheckBox
import com.telvifen.ui.control.CIconButton
import com.telvifen.ui.control.CTextPane
import com.telvifen.ui.cx.CX
import com.telvifen.ui.cx.CXLoadable
import com.telvifen.ui.event.ButtonStateUtil
import com.telvifen.ui.menu.CMenuItem
import com.telvifen.ui.menu.ContextMenu
import com.telvifen.ui.window.CFrame
import com.telvifen.util.ClipboardUtil
import com.telvifen.util.DebugUtil
import com.telvifen.util.FontFactory
import com.telvifen.util.UUConfig
import com.telvifen.util.UiThreads
import com.telvifen.util.debug.ClassFileLocator
import com.telvifen.util.log.appender.util.CTextPaneAppender

import java.awt.BorderLayout
import java.io.File

import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import javax.swing.text.AbstractDocument
import javax.swing.text.DefaultCaret

/**
 * コンソール出力タブのコントローラです。
 */
class CEPaletteCtrl_Log(
    val mainFrameCtrl: CEMainFrameCtrl
) : PaletteTab {
    /** このコントローラが内包するView */
    private val viewCtrl: ViewCtrlLog = ViewCtrlLog()

    /** 親D&D配置のID */
    override val paletteId = CEDockWrapper.logPaletteId()

    override val name = Messages.t("CUB3-0684")

    /**
     * Casts the CX root to a widget, so the cast throws if that root is not a CWidget.
     */
    override val widget
        get() = viewCtrl.cxRoot as CWidget

    override val tooltip: String? = ActionIds.logPaletteAction()

    inner class ViewCtrlLog : CXLoadable("CEPaletteCtrl_Log.cx") {

        @CX lateinit var topBar: CHBox
        @CX lateinit var mainContainer: CSimplePane
        @CX lateinit var bottomBar: CHBox

        val model = LogViewModel(mainFrameCtrl.completePack)

        /** テキストエリアコンポーネントに変更が通知された時のイベントリスナー */
        inner class TextPaneListener(private var cTextPane: CTextPane) : DocumentListener {
            // Inserts and attribute changes move the caret to the document end, so the pane keeps
            // scrolling to the newest line.
            override fun insertUpdate(e: DocumentEvent) {
                cTextPane.moveCaret()
            }

            override fun removeUpdate(e: DocumentEvent) {
            }

            override fun changedUpdate(e: DocumentEvent) {
                cTextPane.moveCaret()
            }
        }

        @CX
        fun updateForDebug() {
            model.printUpdate()
        }

        // The pane is made read-only, and its document's undoable-edit listeners are removed so
        // appended log text is not recorded as undoable edits. The change listener and monospaced
        // font are added, and the scroll pane is wrapped in a BorderLayout panel.
        private fun buildLogPanel(cTextPane: CTextPane): JPanel {
            cTextPane.setEditable(false)
            // The listener array is read before removal starts, so removing entries does not
            // disturb the loop.
            val listeners = (cTextPane.getJTextPane().document as AbstractDocument).undoableEditListeners
            for (listener in listeners) {
                cTextPane.getJTextPane().document.removeUndoableEditListener(listener)
            }
            cTextPane.getJTextPane().document.addDocumentListener(TextPaneListener(cTextPane))
            cTextPane.font = FontFactory.monospacedFont()

            val logPanel = JPanel(BorderLayout())
            logPanel.add(cTextPane.getJScrollPane(), BorderLayout.CENTER)

            return logPanel
        }

        private fun appendLogHistory(cTextPane: CTextPane) {
            if (DebugUtil.developerMode && logLevel > 0){
                File(AppContext.logDirectory, AppContext.logFileName).readLines().drop(logLevel).
                    forEach { cTextPane.jTextPane.text += "$it${Messages.identity("\n")}" }
                cTextPane.jTextPane.text += Messages.identity("\n**** 以上のGUI構築前のログはデバッグ版のみ、リリース版では出力されません。 ****\n\n")
            }
        }

        // The frame is created once here and reused by every toggle, and clicks that are not
        // double-clicks return early.
        private fun bindFrameToggle(cTextPane: CTextPane, logPanel: JPanel, logScrollPane: JScrollPane) {
            val frame = createFrame(logPanel)
            cTextPane.setOnMouseClicked {
                if (!it.isDoubleClick) return@setOnMouseClicked

                val baseName = "CEPaletteCtrl_Log.viewCtrlLog.jFrame"
                // Window bounds are saved under a fixed key, with 1300 by 500 given as the default
                // size.
                UUConfig.saveWindowBounds(baseName, frame, 1300, 500)

                // The flag lives in the companion, so the frame's next visibility follows the last
                // toggle even across instances.
                logVisible = !logVisible
                frame.isVisible = logVisible
                if (logVisible) {
                    frame.toFront()
                    frame.repaint()
                }
                // The scroll to the bottom is deferred so that it runs after showing the frame has
                // updated the scroll range.
                UiThreads.invokeLater {
                    logScrollPane.verticalScrollBar.value = logScrollPane.verticalScrollBar.maximum
                }
            }
        }

        private fun createFrame(logPanel: JPanel): CFrame {
            val frame = CFrame()
            frame.jFrame.add(logPanel)
            frame.size = CSize(1300, 500)
            // The frame starts visible only if logVisible was already true.
            frame.isVisible = logVisible
            return frame
        }

        private fun createContextMenu() {
            val contextMenu = ContextMenu().apply {
                this.appendItem(CMenuItem(Messages.identity("ソースコードを開く(Debug)")) {
                    openSourceByIDE()
                })
                this.appendItem(CMenuItem("(Update)") {
                    updateForDebug()
                })
            }

            mainContainer.margin = CInsets(2, 0, 0, 0)
            // The menu opens only on a right-button click, and only in developer mode.
            mainContainer.setOnMouseClicked {
                if (ButtonStateUtil.isRightButtonDown(it.awtEvent)
                    && it.isRightButton && DebugUtil.developerMode)
                    contextMenu.showAtEvent(it)
            }
        }

        @CX
        fun openSourceByIDE() {
            ClassFileLocator.openSource(model)

        }

        // super.loadCX() must run first because it fills the @CX lateinit fields that are read
        // below.
        override fun loadCX(): CWidget {
            /** CXペインルートコンポーネント */
            val cWidget: CWidget = super.loadCX() as CWidget

            DebugUtil.assertTrue {
                mainContainer is CSimplePane
            }

            /** ログウインドウのテキストエリア */
            val cTextPane = CTextPane()

            /** ログ用(追従)ウインドウのテキストエリア */
            val cTextPaneDuplicated = CTextPane()

            /** ログペイン */
            val logPanel = buildLogPanel(cTextPane)

            /** ログ用(追従)ペイン */
            val logPanelOnFrame = buildLogPanel(cTextPaneDuplicated)

            // History is written before the second pane takes over this document, so both views
            // show it.
            appendLogHistory(cTextPane)

            (cTextPane.jTextPane.caret as DefaultCaret).updatePolicy = DefaultCaret.NEVER_UPDATE
            (cTextPaneDuplicated.jTextPane.caret as DefaultCaret).updatePolicy = DefaultCaret.NEVER_UPDATE

            // 同じドキュメントを宛先に
            cTextPaneDuplicated.jTextPane.document = cTextPane.jTextPane.document

            // The frame toggle is bound after the document is shared, so the frame shows the same
            // text.
            bindFrameToggle(cTextPane, logPanelOnFrame, cTextPaneDuplicated.getJScrollPane())

            val spacer = CSpacer()
            bottomBar.unaryPlus(spacer)
            // The checkbox starts selected to match the appender registration below, and toggling
            // it adds or removes the pane from the appender list.
            bottomBar.unaryPlus(CCheckBox(Messages.t("CUB3-1310")).also {
                it.toolTipText = Messages.t("CUB3-2739")
                it.isSelected = true
                it.addOnAction { _ ->
                    cTextPane.setAppenderEnabled(it.isSelected)
                }
            })
            bottomBar.unaryPlus(CIconButton(clipboardIcon).also {
                it.toolTipText = Messages.t("CUB3-2738")
                it.setOnMousePressed { _ ->
                    val doc = cTextPane.jTextPane.document
                    // The whole shared document is copied, which is the text both views show.
                    val text: String = doc.getText(0, doc.length)
                    ClipboardUtil.copyText(text)
                }
            })
            bottomBar.unaryPlus(CIconButton(openExplorerIcon).also {
                it.toolTipText = Messages.t("CUBI-0121")
                it.setOnMousePressed { _ -> model.completePack.actionPerformed(ActionIds.openExplorerAction()) }
            })
            bottomBar.unaryPlus(CIconButton(trashIcon).also {
                it.toolTipText = Messages.t("CUB3-2737")
                // Clearing the text empties the shared document, so the frame view is cleared too.
                it.setOnMousePressed { _ -> cTextPane.jTextPane.text = "" }
            })
            // The spacer takes all free width and pushes the controls to the right edge.
            bottomBar.setHgrow(spacer, FillPolicy.ALWAYS)

            // ログ出力を許可
            cTextPane.setAppenderEnabled(true)
            mainContainer.center = CSwingComponent(logPanel)

            createContextMenu()

            return cWidget
        }

        // Enabling goes through addTextPane, while disabling removes the pane straight from
        // cTextPaneList.
        private fun CTextPane.setAppenderEnabled(a: Boolean) {
            if (a) CTextPaneAppender.addTextPane(this) else CTextPaneAppender.cTextPaneList.remove(
                this
            )
        }

        private fun CTextPane.moveCaret() {
            // Moving the caret to the document length places it after the last character.
            jTextPane.caretPosition = jTextPane.document.length
        }
    }

    companion object {
        /**
         * This is the number of leading log-file lines skipped in the history, and zero turns the
         * history off.
         */
        var logLevel = 0

        /**
         * This is read when the frame is created and flipped on each double-click in the log pane.
         */
        var logVisible = false

        /**
         * Icons are created once, when the companion is first initialized.
         */
        val trashIcon: CIcon =
            HiDPIUtils.createIcon(ResolutionImageSet("image/icons/Trash_24x24_Default.png"))

        val clipboardIcon: CIcon =
            HiDPIUtils.createIcon(ResolutionImageSet("image/icons/Clipboard_24x24_Default.png"))

        val openExplorerIcon: CIcon =
            HiDPIUtils.createIcon(ResolutionImageSet("image/icons/OpenExplorer_24x24_Default.png"))
    }

}
