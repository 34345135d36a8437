/*
 * Prints a constant message on each table model event and makes no use of the event passed in.
 */
package com.telvifen.inspector.simpleInspectors

import javax.swing.event.TableModelEvent
import javax.swing.event.TableModelListener

class TableChangedPrinter internal constructor() : TableModelListener {

    override fun tableChanged(e: TableModelEvent) {
        println("tableChanged")
    }
}
