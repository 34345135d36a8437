/*
 * Builds a transparent panel for message dialogs: the text, with each newline turned into a line
 * break, then a clickable link to url in a read-only HTML pane.
 */
package com.telvifen.util

import java.awt.BorderLayout
import javax.swing.JEditorPane
import javax.swing.JPanel
import javax.swing.event.HyperlinkEvent

/**
 * メッセージダイアログの本文: [text] (HTML 可) の下に [url] へのリンクを置き、クリックでブラウザを開く。
 */
class UUOption1MessageWithLink(text: String, url: String) : JPanel(BorderLayout()) {
    init {
        val html = "<html><body>" + text.replace("\n", "<br>") + "<br><br><a href=\"" + url + "\">" + url + "</a></body></html>"
        val pane = JEditorPane("text/html", html)
        // Without this, the HTML renderer ignores the font set on the next line and uses its own
        // default.
        pane.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, true)
        pane.font = FontFactory.dialogFont().jFont
        pane.isEditable = false
        pane.isOpaque = false
        pane.addHyperlinkListener {
            // Only a click (ACTIVATED) opens the browser, not hovering, and it opens url rather
            // than the event's URL.
            if (it.eventType == HyperlinkEvent.EventType.ACTIVATED) BrowserLauncher.open(url)
        }
        add(pane, BorderLayout.CENTER)
        isOpaque = false
    }
}
