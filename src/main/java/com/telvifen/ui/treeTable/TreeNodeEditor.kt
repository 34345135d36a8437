package com.telvifen.ui.treeTable

import javax.swing.table.TableCellEditor

/**
 * ツリー列のセルエディタ. Its class is also the column class of the tree column of a
 * [TreeTableModel], under which a [CTreeTable] registers the tree's renderer and editor.
 */
interface TreeNodeEditor : TableCellEditor
