package com.telvifen.ui.swingImpl

/**
 * The Swing table of a CTable: the same thing as [UndoableTable], under the name some callers
 * use.
 */
typealias SwingTable = UndoableTable
