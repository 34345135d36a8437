/*
 * Builds a hint dialog with an HTML body, a "don't show again" checkbox and an OK button that
 * disposes it. The checkbox starts from isSelected, but nothing here writes back to it, so callers
 * read the result from checkBox(). waitForClose lets a caller wait until the dialog is closed
 * while events keep being dispatched.
 */
package com.telvifen.util

import app.text.Messages
import com.telvifen.ui.window.CDialog
import javax.swing.BorderFactory
import java.awt.BorderLayout
import java.awt.FlowLayout
import java.awt.Toolkit
import java.awt.Window
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import javax.swing.JButton
import javax.swing.JCheckBox
import javax.swing.JEditorPane
import javax.swing.JPanel
import javax.swing.WindowConstants
import javax.swing.event.HyperlinkEvent
import kotlin.jvm.internal.Ref

/**
 * 「次回から表示しない」のチェックボックス付きのヒントダイアログ (モーダル)。
 * 本文は HTML として表示し、リンクはブラウザで開く。
 */
open class UUOption1HintDialog(
    isSelected: Ref.BooleanRef,
    parent: Window,
    message: String,
    title: String,
) {
    private val window = CDialog(parent, title)
    private val checkBox = JCheckBox(Messages.identity("次回から表示しない"), isSelected.element)
    private val okButton = JButton(Messages.identity("OK"))

    init {
        // Newlines in message become <br>; the rest of the message goes into the HTML as it is, so
        // any markup in it is rendered.
        val body = JEditorPane("text/html", "<html><body>" + message.replace("\n", "<br>") + "</body></html>")
        // Makes the pane render with its font property, which the next line sets, instead of the
        // HTML default.
        body.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, true)
        body.font = FontFactory.dialogFont().jFont
        body.isEditable = false
        body.isOpaque = false
        body.addHyperlinkListener {
            // Only activated links that have a URL are opened; other hyperlink events are ignored.
            if (it.eventType == HyperlinkEvent.EventType.ACTIVATED && it.url != null) BrowserLauncher.open(it.url)
        }
        val buttons = JPanel(FlowLayout(FlowLayout.RIGHT))
        buttons.add(okButton)
        val south = JPanel(BorderLayout())
        south.add(checkBox, BorderLayout.CENTER)
        south.add(buttons, BorderLayout.SOUTH)
        val content = JPanel(BorderLayout())
        content.border = BorderFactory.createEmptyBorder(20, 20, 20, 20)
        content.add(body, BorderLayout.CENTER)
        content.add(south, BorderLayout.SOUTH)

        val dialog = window.jDialog
        dialog.contentPane = content
        dialog.defaultCloseOperation = WindowConstants.DISPOSE_ON_CLOSE
        // Enter triggers OK, which disposes the dialog just as the close button does.
        dialog.rootPane.defaultButton = okButton
        okButton.addActionListener { dialog.dispose() }
        dialog.pack()
    }

    fun dialogWindow(): CDialog = window

    fun defaultButton(): JButton? = okButton

    fun checkBox(): JCheckBox = checkBox

    /** ダイアログが閉じられるまで待つ (UI スレッドでもイベント処理は続く) */
    fun waitForClose() {
        val dialog = window.jDialog
        // Returns at once when the dialog is not showing, because no close event would then end
        // the loop.
        if (!dialog.isShowing) return
        // A secondary loop blocks this call while still dispatching events, so it can be used on
        // the UI thread.
        val loop = Toolkit.getDefaultToolkit().systemEventQueue.createSecondaryLoop()
        dialog.addWindowListener(object : WindowAdapter() {
            override fun windowClosed(e: WindowEvent) {
                loop.exit()
            }
        })
        // Checked again after the listener is added, since a dialog closed before that point would
        // never call exit.
        if (dialog.isShowing) loop.enter()
    }
}
