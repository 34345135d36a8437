/*
 * Makes labels that open a URL in the browser when clicked, and supplies the help URLs such labels
 * open.
 */
package com.telvifen.cubism.link

import com.telvifen.cubism.help.HelpLinks
import com.telvifen.ui.control.CLabel
import com.telvifen.util.BrowserLauncher
import java.awt.Cursor
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent

/**
 * クリックするとブラウザで URL を開くラベル
 */
object LinkLabels {
    val instance get() = this

    /** [text] (HTML 可) を表示し、クリックで [url] を開くラベル */
    fun create(text: String, url: String): CLabel {
        val label = CLabel(text)
        // The hand cursor marks the label as clickable.
        label.jComponent.cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
        label.jComponent.addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(e: MouseEvent) {
                // A click anywhere on the label opens the same url, whatever HTML the text holds.
                BrowserLauncher.open(url)
            }
        })
        return label
    }

    /** ラベルで開くヘルプの URL */
    object HelpUrls {
        val instance get() = this

        /**
         * Resolves through HelpLinks to the manual's top page in the current language.
         */
        fun physicsHelpUrl(): String = HelpLinks.Physics.getLink()
    }
}
