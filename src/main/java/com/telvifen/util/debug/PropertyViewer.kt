/*
 * Wraps a panel holding a JTable inside a scroll pane so it can be added as a CSwingComponent tab.
 * The table's model starts empty. The companion holds one shared viewer that callers set from
 * outside.
 */
package com.telvifen.util.debug

import com.telvifen.ui.CSwingComponent
import java.awt.BorderLayout
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTable
import javax.swing.table.DefaultTableModel
import jp.lanlanex.util.PropertyStore

class PropertyViewer {
    private val propertyPanel: PropertyViewer.PropertyPanel
    val panel: CSwingComponent<JPanel>

    init {
        this.propertyPanel = PropertyPanel()
        this.panel = CSwingComponent(this.propertyPanel)
    }

    inner class PropertyPanel : JPanel() {
        private var tableModel = DefaultTableModel()
        private var table = JTable(this.tableModel)
        private var scrollPane = JScrollPane(this.table)

        init {
            this.layoutComponents()
        }

        private fun layoutComponents() {
            // Runs during construction, so the table is passed to PropertyStore while its model is
            // still empty and before it is added to the scroll pane's panel.
            PropertyStore.store("jp.lanlanex.framework.debug.PropertyViewer", "COLUMN", this.table)

            this.layout = BorderLayout()
            this.add(this.scrollPane, "Center")
        }
    }

    companion object {

        private var columnNames = arrayOf("name", "value")

        private var instance: PropertyViewer? = null

        /**
         * DebugFrame sets this to its own viewer when it builds its tabs.
         */
        fun setInstance(viewer: PropertyViewer?) {
            PropertyViewer.instance = viewer
        }
    }

}
