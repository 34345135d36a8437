package com.telvifen.cubism.doc.webSocket

import com.telvifen.ui.window.CWindow
import java.awt.BorderLayout
import java.awt.FlowLayout
import javax.swing.JButton
import javax.swing.JDialog
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTable
import javax.swing.table.AbstractTableModel

/**
 * 外部アプリ一覧: the apps connected to the server, each with whether the user lets it act on the
 * viewer; a selected app can be disconnected. The list follows the server's sessions.
 */
object ExternalAppDialog {
    /**
     * There is one dialog per editor. Closing only hides it, and show() reuses it.
     */
    private var dialog: JDialog? = null

    private var rows: List<ClientSession> = emptyList()

    private val model = object : AbstractTableModel() {
        override fun getRowCount(): Int = rows.size

        override fun getColumnCount(): Int = 3

        // Column 0 has no header; it is the checkbox of whether the app may act.
        override fun getColumnName(column: Int): String = arrayOf("", "Name", "Path")[column]

        // Declaring Boolean makes the table show and edit column 0 as a checkbox.
        override fun getColumnClass(columnIndex: Int): Class<*> = if (columnIndex == 0) java.lang.Boolean::class.java else String::class.java

        override fun isCellEditable(rowIndex: Int, columnIndex: Int): Boolean = columnIndex == 0

        override fun getValueAt(rowIndex: Int, columnIndex: Int): Any? {
            val s = rows[rowIndex]
            return when (columnIndex) {
                0 -> s.isEnabled
                1 -> s.name
                else -> s.path ?: ""
            }
        }

        override fun setValueAt(aValue: Any?, rowIndex: Int, columnIndex: Int) {
            // handle() checks isEnabled on every request, so a cleared box makes the app's next
            // request fail with NOT_PERMITTED.
            if (columnIndex == 0) rows[rowIndex].isEnabled = aValue == true
        }
    }

    /**
     * The rows become the snapshot passed in. It arrives on the UI thread, where the table reads
     * them.
     */
    private val listener: (List<ClientSession>) -> Unit = { sessions ->
        rows = sessions
        model.fireTableDataChanged()
    }

    /** Shows the list over [owner] (brings it to the front when it is shown). */
    fun show(owner: CWindow?) {
        dialog?.let {
            it.isVisible = true
            it.toFront()
            return
        }
        val server = ExternalAppConnection.server
        val table = JTable(model)
        table.columnModel.getColumn(0).maxWidth = 30
        val disconnect = JButton("Disconnect")
        disconnect.addActionListener {
            val row = table.selectedRow
            // disconnect() tells the listeners of the session change, and the row then leaves the
            // table.
            if (row >= 0) server.disconnect(rows[row].socket)
        }
        val buttons = JPanel(FlowLayout(FlowLayout.RIGHT))
        buttons.add(disconnect)
        val d = JDialog(owner?.jWindow, "External apps")
        d.contentPane.add(JScrollPane(table), BorderLayout.CENTER)
        d.contentPane.add(buttons, BorderLayout.SOUTH)
        d.setSize(480, 260)
        d.setLocationRelativeTo(owner?.jWindow)
        d.defaultCloseOperation = JDialog.HIDE_ON_CLOSE
        // The listener stays added while the dialog is hidden. Only dispose(true) removes it.
        server.notificationTarget?.addListener(listener)
        // This fills the rows at once instead of waiting for the next change.
        listener(server.sessions)
        dialog = d
        d.isVisible = true
    }

    /** Closes the list; [release] also lets go of it (the viewer that owns it is closing). */
    fun dispose(release: Boolean) {
        val d = dialog ?: return
        if (!release) {
            d.isVisible = false
            return
        }
        ExternalAppConnection.server.notificationTarget?.removeListener(listener)
        d.dispose()
        dialog = null
    }
}
