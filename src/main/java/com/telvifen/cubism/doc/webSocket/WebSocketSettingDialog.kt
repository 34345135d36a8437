/*
 * Builds a modal OK/Cancel dialog for the external-app server. It has a checkbox for whether the
 * server runs, a port spinner limited to 1024–65535, a status line, and a button that forgets
 * registered apps. Only OK passes the choices to ExternalAppConnection.applySettings, which saves
 * them and starts, restarts or stops the server.
 */
package com.telvifen.cubism.doc.webSocket

import com.telvifen.ui.window.CWindow
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.Insets
import javax.swing.JButton
import javax.swing.JCheckBox
import javax.swing.JLabel
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JSpinner
import javax.swing.SpinnerNumberModel

/**
 * 外部アプリ連携の設定: whether the server runs and its port; the tokens issued to apps can be
 * forgotten. OK applies the settings (starting or stopping the server).
 */
object WebSocketSettingDialog {
    fun show(owner: CWindow) {
        val enabled = JCheckBox("WebSocket", ExternalAppConnection.isEnabledSetting())
        val port = JSpinner(SpinnerNumberModel(ExternalAppConnection.portSetting(), 1024, 65535, 1))
        // The "#" pattern shows the port without grouping separators, so 22033 never appears as
        // 22,033.
        port.editor = JSpinner.NumberEditor(port, "#")
        val status = JLabel(statusText())
        val forget = JButton("Forget registered apps")
        forget.addActionListener {
            // The tokens are cleared at once, whether the dialog later ends with OK or Cancel.
            CExternalAppAuthManager.clear()
            forget.isEnabled = false
        }
        val panel = JPanel(GridBagLayout())
        val c = GridBagConstraints().apply {
            anchor = GridBagConstraints.WEST
            insets = Insets(4, 4, 4, 4)
        }
        // Row 0 holds the checkbox across both columns, row 1 pairs the label with the spinner,
        // and rows 2 and 3 span both columns again.
        c.gridx = 0; c.gridy = 0; c.gridwidth = 2
        panel.add(enabled, c)
        c.gridy = 1; c.gridwidth = 1
        panel.add(JLabel("Port"), c)
        c.gridx = 1
        panel.add(port, c)
        c.gridx = 0; c.gridy = 2; c.gridwidth = 2
        panel.add(status, c)
        c.gridy = 3
        panel.add(forget, c)
        val result = JOptionPane.showConfirmDialog(owner.jWindow, panel, "WebSocket", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE)
        if (result != JOptionPane.OK_OPTION) return
        // On a failed start the server is left stopped, so the warning's fresh status shows no
        // port.
        if (!ExternalAppConnection.applySettings(enabled.isSelected, (port.value as Number).toInt())) {
            JOptionPane.showMessageDialog(owner.jWindow, statusText(), "WebSocket", JOptionPane.WARNING_MESSAGE)
        }
    }

    private fun statusText(): String {
        val server = ExternalAppConnection.currentServer()
        // The number in parentheses counts all current sessions.
        return if (server == null) "ws://127.0.0.1 : -" else "ws://127.0.0.1:${server.port} (${server.sessions.size})"
    }
}
