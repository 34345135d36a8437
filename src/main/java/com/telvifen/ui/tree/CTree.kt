/*
 * Generic tree widget that keeps a JTree in a TreeComponent and shows it inside the styled
 * ScrollPane, which becomes the widget's Swing component. Root, selection, scrolling and expansion
 * calls are passed to the JTree or to TreeSelections, TreeExpansionHelper and JTreeUtil. The first
 * call to setOnTreeItemSelected adds one selection listener. That listener passes each change on
 * as SelectedItems unless suppressSelectionEvent is set. Expansion can be captured as an
 * ExpandState snapshot and applied again, and reload does this around a model reload.
 */
package com.telvifen.ui.tree

import com.telvifen.type.CPoint
import com.telvifen.ui.CWidget
import com.telvifen.ui.swingImpl.ScrollPane
import com.telvifen.ui.tree.a.DragDropConfigurer
import com.telvifen.ui.tree.event.SelectedItems
import com.telvifen.ui.tree.render.CTreeCellRenderer
import com.telvifen.ui.tree.impl.TreeComponent
import com.telvifen.ui.tree.impl.TreeExpansionHelper
import com.telvifen.ui.tree.impl.TreeSelections
import com.telvifen.ui.tree.impl.ValueStore
import java.awt.Component
import java.awt.Point
import java.io.File
import java.util.LinkedHashMap
import javax.swing.JScrollPane
import javax.swing.JTree
import javax.swing.event.TreeSelectionEvent
import javax.swing.event.TreeSelectionListener
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.TreeCellEditor
import javax.swing.tree.TreeCellRenderer
import javax.swing.tree.TreePath
import jp.lanlanex.util.JTreeUtil

/**
 * Tree widget that wraps a Swing [JTree] inside a scroll pane.
 */
class CTree<T> : CWidget {

	/**
	 * Declared above the init block so the JTree exists when the init block installs the renderer
	 * and scroll pane.
	 */
	internal val jTreeWrapper: TreeComponent<T> = TreeComponent<T>(this)
	val dragAndDrop: DragDropConfigurer<T> = DragDropConfigurer<T>(this)
	/**
	 * While true, the listener drops selection events instead of calling the callback; the
	 * selection itself still changes.
	 */
	var suppressSelectionEvent: Boolean = false
	private var jTreeSelectionListener: TreeSelectionListener? = null
	private var treeItemSelectedCallback: Function1<SelectedItems<T>, Unit>? = null

	val jTree : JTree
		get() = this.jTreeWrapper.jTree

	var cellRenderer: TreeCellRenderer
		get() = this.jTree.cellRenderer
		set(value) { this.jTree.cellRenderer = value }

	var cellEditor: TreeCellEditor?
		get() = this.jTree.cellEditor
		set(value) { this.jTree.cellEditor = value }

	override val swingMouseEventComponents: List<Component>
		get() = listOf(this.jTree)

	override val swingKeyEventComponents: List<Component>
		get() = listOf(this.jTree)

	/**
	 * Runs before any constructor body, so a root set by the one-argument constructor goes to a
	 * tree that already has its renderer and scroll pane.
	 */
	init {
		cellRenderer = CTreeCellRenderer()

		CWidget.registerWidget(this.jTreeWrapper.jTree, this)
		jComponent = ScrollPane(jTree)
	}

	var root: TreeItem<T>
		get() = TreeItem.fromNode<T>(this.jTreeWrapper.rootNode)
		set(value) { this.jTreeWrapper.setRootNode(value.node) }

	/**
	 * The JVM name keeps this from clashing with the property setter, which is also named setRoot.
	 */
	@JvmName("setRootValue")
	fun setRoot(item: TreeItem<T>) {
		root = item
	}

	constructor(): super()
	constructor(item: TreeItem<T>): super() {
		this.root = item
	}

	internal val jScrollPane: JScrollPane
		get() {
			// Holds because init assigns a ScrollPane; if jComponent is later cleared or replaced,
			// the !! or the cast throws.
			return this.jComponent!! as JScrollPane
		}

	var rootVisible: Boolean
		get() = this.jTreeWrapper.jTree.isRootVisible
		set(value) { this.jTreeWrapper.jTree.isRootVisible = value }

	var rootHandleVisible: Boolean
		get() = this.jTreeWrapper.jTree.showsRootHandles
		set(value) { this.jTreeWrapper.jTree.showsRootHandles = value }

	fun reload() {
		// The snapshot is taken before the model reload and applied after it, so rows that were
		// open can be reopened; if nothing is captured, the tree stays as the reload leaves it.
		val expandState = expandState
		jTreeWrapper.treeModel.reload()
		expandState?.let {
			it.restore()
		}
	}

	/**
	 * Any non-null value counts as expanded, so a map entry "a/b" to false still returns true.
	 */
	internal fun isExpanded(map: Map<Any, Any>, path: String): Boolean {
		val value = map[path]
		return value != null
	}

	var rowHeight: Int
		get() = this.jTreeWrapper.jTree.rowHeight
		set(value) { this.jTreeWrapper.jTree.rowHeight = value }

	fun getItemAtOnScreen(point: CPoint): TreeItem<T>? {
		return getItemAtOnScreen(point.x.toInt(), point.y.toInt())
	}

	/**
	 * x and y are screen coordinates. For a tree at screen (100, 50), the point (130, 70) is
	 * looked up at (30, 20). The tree must be showing, or locationOnScreen throws. Returns null
	 * when no row is at that point.
	 */
	fun getItemAtOnScreen(x: Int, y: Int): TreeItem<T>? {
		val treeLocation : Point = this.jTree.locationOnScreen
		val treePath = this.jTree.getPathForLocation(x - treeLocation.x, y - treeLocation.y)
		if (treePath == null) {
			return null
		} else {
			// Nodes must be DefaultMutableTreeNode with a TreeItem user object, or the cast fails.
			val treeNode = treePath.lastPathComponent as DefaultMutableTreeNode
			return treeNode.userObject as TreeItem<T>
		}
	}

	var selected: List<TreeItem<T>>
		get() =	TreeSelections.getSelectedItems(this.jTree)
		set(value) { TreeSelections.selectItems(this.jTree, value)  }

	/**
	 * Selection mode of the tree
	 *
	 * Only one node can be selected:
	 *	val tree : CTree<*> = ...
	 *	tree.selectionMode = CTree.SelectionMode.SINGLE_TREE_SELECTION
	 *
	 * Only one contiguous range of nodes can be selected:
	 *	tree.selectionMode = CTree.SelectionMode.CONTIGUOUS_TREE_SELECTION
	 *
	 * Only one or more nodes can be selected:
	 *
	 *	tree.selectionMode = CTree.SelectionMode.DISCONTIGUOUS_TREE_SELECTION
	 */
	var selectionMode: SelectionMode
		get() = SelectionMode.fromSelectionModeNo(this.jTree.selectionModel.selectionMode)
		set(mode) { this.jTree.selectionModel.selectionMode = mode.getSelectionModeNo() }

	fun clearSelection() {
		this.jTree.clearSelection()
	}

	fun addSelected(item: TreeItem<T>) {
		TreeSelections.selectItem(this.jTree, item)
	}

	fun removeSelected(item: TreeItem<T>) {
		TreeSelections.deselectItem(this.jTree, item)
	}

	/**
	 * The clear runs with suppression off, so the callback sees it even while the caller
	 * suppresses events. The old flag is restored before the add, so the add follows the caller's
	 * setting.
	 */
	fun clearAndAddSelected(item: TreeItem<T>) {
		val oldValue = this.suppressSelectionEvent
		this.suppressSelectionEvent = false

		this.clearSelection()
		this.suppressSelectionEvent = oldValue
		this.addSelected(item)
	}

	/**
	 * Reads the smallest selected row, or -1 when nothing is selected.
	 */
	var selectedIndex: Int
		get() = this.jTree.minSelectionRow
		set(value) { this.jTree.setSelectionRow(value) }

	@JvmName("setSelectedIndexValue")
	fun setSelectedIndex(index: Int) {
		selectedIndex = index
	}

	fun scrollTo(index: Int) {
		this.jTree.scrollRowToVisible(index)
	}

	fun scrollTo(item: TreeItem<T>) {
		TreeSelections.scrollToItem(this.jTree, item)
	}

	/**
	 * The listener is added only once; later calls only replace the callback, so only the newest
	 * one is called.
	 */
	fun setOnTreeItemSelected(treeItemSelectedCallback: Function1<SelectedItems<T>, Unit>) {
		this.setupJTreeSelectionListener()
		this.treeItemSelectedCallback = treeItemSelectedCallback
	}

	/** 選択が変わったときの処理 ([setOnTreeItemSelected]) */
	var onTreeItemSelected: Function1<SelectedItems<T>, Unit>?
		get() = treeItemSelectedCallback
		/**
		 * Setting null drops the callback but leaves the listener attached, and the listener then
		 * does nothing.
		 */
		@JvmName("onTreeItemSelectedValue") set(v) {
			if (v != null) setOnTreeItemSelected(v) else treeItemSelectedCallback = null
		}

	fun saveExpandState(file: File) {
		JTreeUtil.saveExpandState(this.jTree, file)
	}

	fun loadExpandState(file: File) {
		JTreeUtil.loadExpandState(this.jTree, file)
	}

	private fun setupExpandState(state: ExpandState) {
		TreeExpansionHelper.applyState(this.jTree, state.getState());
	}

	/**
	 * The JVM name avoids a clash with the getter of the expandState property.
	 */
	@JvmName("expandStateValue")
	fun getExpandState(): ExpandState? = expandState

	/**
	 * Each read takes a fresh snapshot of the current expansion.
	 */
	val expandState: ExpandState?
		get() {
			val state: ValueStore? = TreeExpansionHelper.captureState(this.jTree)

			if(state == null) {
				return null
			}

			return ExpandState(this, state)
		}

	fun setExpanded(item: TreeItem<T>, expanded: Boolean) {
		val path = TreePath(item.node.path)
		JTreeUtil.setExpanded(this.jTree, path, expanded);
	}

	/**
	 * Collapses from the last row upward, because collapsing a row changes only the rows below it,
	 * so the indexes still to be visited stay valid. Row 0 is then expanded again. Any error is
	 * printed and swallowed, which can leave the tree partly collapsed.
	 */
	fun closeAll() {
		try {
			var i = this.jTree.rowCount - 1
			while (-1 < i) {
				this.jTree.collapseRow(i)
				--i
			}
			this.jTree.expandRow(0)
		} catch (e: Throwable) {
			e.printStackTrace()
		}
	}

	private fun setupJTreeSelectionListener() {
		if (jTreeSelectionListener == null) {
			jTreeSelectionListener = TreeSelectionHandler()
			this.jTreeWrapper.jTree.addTreeSelectionListener(jTreeSelectionListener);
		}
	}

	/**
	 * Reads the flag and the callback at event time, so changes to either take effect for the next
	 * event.
	 */
	inner class TreeSelectionHandler : TreeSelectionListener {
		override fun valueChanged(event: TreeSelectionEvent) {
			if (!suppressSelectionEvent && treeItemSelectedCallback != null) {
				treeItemSelectedCallback?.invoke(SelectedItems<T>(event))
			}
		}
	}

	/**
	 * Ties a captured ValueStore to the tree it came from; restore applies it to that same tree.
	 */
	class ExpandState(tree: CTree<*>, state: ValueStore) {
		private val owner: CTree<*> = tree
		private val state: ValueStore = state
		fun getState(): ValueStore {
			return this.state
		}

		fun restore() {
			this.owner.setupExpandState(this)
		}

		val expandedKeys: List<String>
			get() {
				// Keeps the keys whose value equals the helper's open marker, in the map's own
				// iteration order, kept by the LinkedHashMap.
				val values = state.values as Map<*, *>
				val result = values.entries.filter{
					it.value == TreeExpansionHelper.getOpenValue()
				}.associateByTo(LinkedHashMap(), { it.key }, {it.value})
				return result.keys.toList() as List<String>
			}
	}

	/**
	 * The numbers match Swing's TreeSelectionModel constants: single 1, contiguous 2,
	 * discontiguous 4.
	 */
	enum class SelectionMode(private val selectionModeNo: Int) {
		SINGLE_TREE_SELECTION(1),
		CONTIGUOUS_TREE_SELECTION(2),
		DISCONTIGUOUS_TREE_SELECTION(4);

		fun getSelectionModeNo(): Int {
			return this.selectionModeNo
		}

		companion object SelectionModeCompanion {
			fun fromSelectionModeNo(i: Int): SelectionMode {
				// Any number other than 1, 2 or 4 makes the !! throw.
				return values().firstOrNull{ it.selectionModeNo == i }!!
			}
		}
	}
	companion object {
		private var SEPALATOR: String = "//"
	}
}
