/*
 * Table model listener that writes a fixed line to standard output whenever the model reports a
 * change.
 */
package com.telvifen.inspector.simpleInspectors

import javax.swing.event.TableModelEvent
import javax.swing.event.TableModelListener

class TableChangedLogger internal constructor() : TableModelListener {

    override fun tableChanged(e: TableModelEvent) {
        println("tableChanged")
    }
}
