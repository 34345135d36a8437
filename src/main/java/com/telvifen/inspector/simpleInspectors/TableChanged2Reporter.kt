/*
 * Table model listener whose only effect is printing a constant line on each change notification.
 */
package com.telvifen.inspector.simpleInspectors

import javax.swing.event.TableModelEvent
import javax.swing.event.TableModelListener

class TableChanged2Reporter internal constructor() : TableModelListener {

    override fun tableChanged(e: TableModelEvent) {
        println("tableChanged2")
    }
}
