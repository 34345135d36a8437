/*
 * Shows a user-data entry as a read-only, sortable three-column table inside a scroll pane. Each
 * item of the entry supplies three cells. Third-column cells are drawn by a custom renderer that
 * stacks one label per text line and grows the row to fit.
 */
package com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.data.userData

import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.ViewerConstants
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.application.userData.OWUserDataEntry
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.core.userData.UserDataItem
import com.telvifen.type.CColor
import com.telvifen.ui.border.CLineBorder
import com.telvifen.ui.container.CScrollPane
import com.telvifen.ui.container.CSimplePane
import com.telvifen.ui.container.CVBox
import com.telvifen.ui.control.CLabel
import com.telvifen.ui.control.CSimpleTableModel
import com.telvifen.ui.control.CTable
import com.telvifen.util.toArrayList
import java.awt.Component
import javax.swing.JTable
import javax.swing.table.TableCellRenderer
import app.text.Messages

class OWWidget_UserData(val data: OWUserDataEntry) : CSimplePane() {
  val dataModel: CSimpleTableModel
  val table: CTable
  val scroll: CScrollPane

  // コンストラクタ -----------------------------------------------------------------------------------------------------
  init {
    val tableHeader = arrayListOf(
      Messages.translate("CUB3-3218"),
      Messages.translate("CUB3-3219"),
      Messages.translate("CUB3-1643"),
    )
    // Cells are flattened item by item into one list of three values each, so item n fills
    // positions 3n to 3n+2.
    val tableBody = data.userDataList.flatMap {
      listOf(
        it.firstColumn,
        it.secondColumn,
        it.thirdColumn,
      )
    }.toArrayList()

    // Declaring the third column's class as UserDataItem sends its cells to the renderer
    // registered below.
    val tableClasses =
      arrayListOf(String::class.java, String::class.java, UserDataItem::class.java)
    dataModel = CSimpleTableModel(tableBody, tableHeader, tableClasses).apply {
      // All three columns are read-only.
      unEditabledColumns = arrayOf(0, 1, 2)
    }
    table = CTable(dataModel).apply {
      // The automatic row sorter lets the user reorder rows by clicking a column header.
      jTable.autoCreateRowSorter = true
      jTable.setDefaultRenderer(
        UserDataItem::class.java,
        object : TableCellRenderer {
          // A single panel is reused for every cell this renderer draws, so its colors, border and
          // children are reset on each call.
          private val renderPanel = CVBox()

          override fun getTableCellRendererComponent(
            table: JTable?,
            value: Any?,
            isSelected: Boolean,
            hasFocus: Boolean,
            row: Int,
            column: Int,
          ): Component {
            if (table == null) {
              return renderPanel.jComponent
            }

            if (isSelected) {
              renderPanel.setBackgroundColor(CColor(table.selectionBackground))
              renderPanel.setForgroundColor(CColor(table.selectionForeground))
            } else {
              renderPanel.setBackgroundColor(CColor(table.background))
              renderPanel.setForgroundColor(CColor(table.foreground))
            }
            renderPanel.border = CLineBorder(ViewerConstants.themeColor3)

            renderPanel.removeAll()
            // Old labels are cleared first, and a value that is not a String leaves the panel
            // empty.
            val text = value as? String ?: return renderPanel.jComponent

            // Each line becomes one label, so a value with one newline gives two stacked labels.
            val items = text.split("\n")
            for (item in items) {
              renderPanel.add(CLabel(item))
            }

            // Setting the row height during rendering makes a multi-line cell's row tall enough to
            // show all of its labels.
            table.setRowHeight(row, renderPanel.prefHeight)

            return renderPanel.jComponent
          }
        },
      )
    }
    scroll = CScrollPane(table)

    add(scroll)
  }
}
