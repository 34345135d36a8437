/*
 * Shows two informational dialogs built from translated message keys. The first is a plain help
 * box; the second is a hint window that also shows the configured ID spec version. Both join the
 * same five keys into one description and use the same title key, so editing that text changes
 * both dialogs.
 */
package com.telvifen.cubism.view.dialog

import com.telvifen.cubism.AppContext
import com.telvifen.util.UUOption
import app.text.Messages
import java.awt.Window

object ParameterIdSpecDialog {
    /**
     * Returns the object itself, which gives it an instance accessor.
     */
    val instance get() = this
    /**
     * Unlike showParameterIdSpec, this ends the text with a newline and shows no spec version.
     */
    fun showHelp() {
        UUOption.instance.showInformation(
            Messages.instance.translate("CUB3-1269") + Messages.instance
                .translate("CUB3-1270") + Messages.instance
                .translate("CUB3-1271") + Messages.instance.translate("CUB3-1272")
                    + Messages.instance.translate("CUB3-1273") + "\n",
            Messages.instance.translate("CUB3-1274")
        )
    }

    fun showParameterIdSpec(window: Window) {
        val description: String =
            Messages.instance.translate("CUB3-1269") + Messages.instance
                .translate("CUB3-1270") + Messages.instance
                .translate("CUB3-1271") + Messages.instance.translate("CUB3-1272") +
                    Messages.instance.translate("CUB3-1273")
        // Adds a translated heading line, then the config's ID spec version formatted into a
        // second translated pattern.
        val idSpecText: String =
            Messages.instance.translate("CUB3-4372") + "\n" + String.format(
                Messages.instance.translate("CUB3-4356"),
                AppContext.instance.current.config.idSpecVersion()
            )
        // Passes the caller's window as owner, together with a fixed string key and two false
        // flags whose meaning belongs to showHintInWindow.
        UUOption.instance
            .showHintInWindow(
                description + "\n" + idSpecText,
                Messages.instance.translate("CUB3-1274"),
                "IdMessageDialog_ShowParameterAndIdSpec30",
                false,
                false,
                window
            )
    }
}
