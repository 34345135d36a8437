/*
 * Listener for table model changes whose only effect is printing one fixed line per event.
 */
package com.telvifen.inspector.simpleInspectors

import javax.swing.event.TableModelEvent
import javax.swing.event.TableModelListener

class TableChangedReporter internal constructor() : TableModelListener {

    override fun tableChanged(e: TableModelEvent) {
        println("tableChanged")
    }
}
