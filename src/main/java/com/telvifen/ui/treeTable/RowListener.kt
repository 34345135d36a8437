package com.telvifen.ui.treeTable

import java.awt.event.MouseEvent

/**
 * 行がクリックされたことを受け取るリスナー (of a [CheckTable]).
 */
fun interface RowListener {
    /**
     * Receives the row index together with the mouse event of the click.
     */
    fun rowClicked(row: Int, event: MouseEvent)
}
