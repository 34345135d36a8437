/*
 * Table model listener that ignores the event's contents and prints one fixed line per change.
 */
package com.telvifen.inspector.simpleInspectors

import javax.swing.event.TableModelEvent
import javax.swing.event.TableModelListener

class TableChanged2Logger internal constructor() : TableModelListener {

    override fun tableChanged(e: TableModelEvent) {
        println("tableChanged2")
    }
}
