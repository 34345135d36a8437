/*
 * Keeps an outliner tree in step with a CECompletePack. rebuildTree builds a root from
 * completePack.outlinerRoot, appends the optional inspectRoot, and then rebuilds any tree shown in
 * a separate frame that is still visible. Expand state is saved before each rebuild and put back
 * afterwards. OutlinerTreeSetting exposes the tree's look as inspector properties, most of which
 * read and write the tree or its BasicTreeUI directly. treeListener turns inspector updates into a
 * refresh plus a canvas repaint, and initTree must run on the event dispatch thread.
 */
package com.telvifen.cubism.view.palette.outliner

import app.text.Messages
import com.telvifen.cubism.doc.model.drawable.artMesh.MeshPointRef
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.inspector.BooleanDef
import com.telvifen.inspector.HideInInspector
import com.telvifen.inspector.IntDef
import com.telvifen.inspector.ObjectDef
import com.telvifen.inspector.inspectorTree.ICTreeAccessible
import com.telvifen.inspector.inspectorTree.List_TreeAccessible
import com.telvifen.inspector.inspectorTree.TreeAccess
import com.telvifen.inspector.inspectorTree.TreeSelector
import com.telvifen.type.CArrayList
import com.telvifen.type.CColor
import com.telvifen.type.CInsets
import com.telvifen.ui.CWidget
import com.telvifen.ui.tree.CTree
import com.telvifen.ui.tree.TreeNode
import com.telvifen.ui.window.CFrame
import com.telvifen.util.AutoReloader
import com.telvifen.util.DebugUtil
import com.telvifen.util.Profiler
import com.telvifen.util.UUConfig
import com.telvifen.util.UiThreads
import com.telvifen.util.log.AppLogger
import java.io.File
import javax.swing.plaf.basic.BasicTreeUI

class InternalCtrl_OutlinerPalette(val completePack: CECompletePack) {
    /** 別フレームに表示しているツリーの再構築用 */
    class FrameBinding(
        val frame: CFrame,
        private val tree: CTree<TreeItem>,
        private val target: Any,
        private val listener: TreeSelector
    ) {
        /**
         * A null result from the builder throws here; when this runs inside refresh, the error is
         * caught and printed.
         */
        fun rebuild() {
            val item = OutlinerTreeBuilder.buildTree(target, listener)
            tree.setRoot(item!!)
        }
    }

    class TreeItem(val item: Any?, private val label: String?) {
        /**
         * For a List_TreeAccessible, returns inspectTarget, else name, else the item itself; any
         * other item is returned unchanged.
         */
        fun resolveTarget(): Any? {
            return (item as? List_TreeAccessible)?.let { it.inspectTarget ?: it.name } ?: item
        }

        /**
         * Label precedence: an explicit label, then the tree access text, then toString, and the
         * literal "null" for a null item.
         */
        override fun toString(): String {
            return if (label != null) {
                label
            } else if (item is ICTreeAccessible) {
                item.treeAccess.text()
            } else {
                item?.toString() ?: "null"
            }
        }
    }

    val tree = CTree<TreeItem>()
    val bindings = CArrayList<FrameBinding>()
    /**
     * Throws if the installed tree UI is null or is not a BasicTreeUI; the indent settings depend
     * on this cast.
     */
    val treeUI: BasicTreeUI
        get() = tree.jTree.ui!! as BasicTreeUI
    val widget: CWidget
        get() = tree

    // 初回の再構築でのみ展開状態を復元する
    private var restoreExpand = true

    private val setting = OutlinerTreeSetting()

    /**
     * Only this class can replace the list.
     */
    var selectedItems = CArrayList<Any>()
        private set

    /** 手動挿入する backend オブジェクト */
    var inspectRoot: List_TreeAccessible? = null

    /** ツリー自体のデザイン設定 */
    inner class OutlinerTreeSetting : ICTreeAccessible {
        override val treeAccess = TreeAccess(this, Messages.translate("CUB3-0686"))

        @BooleanDef(order = 1)
        var showTypeName = false

        @ObjectDef(order = 2)
        var typeNameColor: CColor = CColor(0xFFAAAAAA)
            set(v) {
                field = v
                // The string form is updated only through this setter, so it stays in sync only
                // after a color is assigned.
                typeNameColorStr = v.xmlString
            }

        @HideInInspector
        var typeNameColorStr: String = "#FFC0C0C0"
            private set

        /**
         * Holds no value of its own; reads and writes go straight to the tree.
         */
        @IntDef(order = 100)
        var rowHeight: Int
            get() = tree.rowHeight
            set(v) {
                tree.rowHeight = v
            }

        @ObjectDef(order = 101)
        var treePadding: CInsets?
            get() = tree.padding
            set(v) {
                tree.padding = v
            }

        @IntDef(order = 111)
        var treeChildIndentL: Int
            get() = treeUI.leftChildIndent
            set(v) {
                treeUI.leftChildIndent = v
            }

        @IntDef(order = 112)
        var treeChildIndentR: Int
            get() = treeUI.rightChildIndent
            set(v) {
                treeUI.rightChildIndent = v
            }

        @BooleanDef(order = 200)
        var rootVisible: Boolean
            get() = tree.rootVisible
            set(v) {
                tree.rootVisible = v
            }

        @BooleanDef(order = 201)
        var rootHandleVisible: Boolean
            get() = tree.rootHandleVisible
            set(v) {
                tree.rootHandleVisible = v
            }

        @BooleanDef(order = 900)
        var isDeveloper: Boolean
            get() = DebugUtil.developerMode
            set(v) {
                // Refreshes so that rebuildTree re-reads the flag into treeListener.enabled.
                DebugUtil.developerMode = v
                refresh()
            }
    }

    val treeListener = object : TreeSelector() {
        init {
            setCompletePack(completePack)
        }

        override fun update() {
            //表示更新のみ。
            refresh()
            completePack.repaintCanvas()
        }
    }

    init {
        // Defaults go through the setting object, so they take the same path as inspector edits.
        setting.rowHeight = 19
        setting.treeChildIndentL = 5
        setting.treeChildIndentR = 11
        tree.rootVisible = false
        tree.rootHandleVisible = true
        tree.padding = CInsets(1, 2, 1, 1)
        initTree()

        // Reinstalls the tree whenever the auto-reloader fires for this object.
        AutoReloader.addAutoReloadObject2(this) {
            initTree()
        }
    }

    fun initTree() {
        DebugUtil.assertTrue { UiThreads.isEventDispatchThread }
        OutlinerTreeBuilder.install(this, tree, treeListener, completePack)
        // Forced off again after install.
        tree.rootVisible = false
    }

    fun refresh() {
        // Any failure during a rebuild is printed and swallowed, so callers such as
        // treeListener.update keep running.
        try {
            rebuildTree()
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    fun rebuildTree() {
        completePack.updateManager.addUpdateLog("Update Outliner @InternalCtrl_Outliner", true)

        //expand状態は一旦退避
        val expandState = tree.getExpandState()

        tree.setRoot(TreeNode())

        val outlinerRoot = completePack.outlinerRoot
        treeListener.enabled = DebugUtil.developerMode

        Profiler.start("buildOutlinerTree")
        // root backend からツリー構築
        val rootItem = OutlinerTreeBuilder.buildTree(outlinerRoot, treeListener)!!

        // 手動挿入されたオブジェクトを追加
        inspectRoot?.let {
            // The inspect root is added as the last child, and only when the builder returns a
            // node.
            val x = OutlinerTreeBuilder.buildTree(it, treeListener)
            if (x != null) {
                rootItem.addChild(x)
            }
        }
        tree.setRoot(rootItem)
        Profiler.finish("buildOutlinerTree", 30)

        // フレーム再構築
        bindings.removeIf { !it.frame.isVisible }
        bindings.forEach { it.rebuild() }

        // Runs only on the first rebuild. In developer mode, the saved file state and the selected
        // row index (default 0) are applied later on the UI thread, after this rebuild finishes.
        if (restoreExpand) {
            if (DebugUtil.developerMode) {
                UiThreads.invokeLater {
                    try {
                        tree.loadExpandState(treeStateFile)
                        val idx = (UUConfig.get("InternalCtrl_Outliner.selectedRowIndex", 0) as Number).toInt()
                        tree.setSelectedIndex(idx)
                        tree.scrollTo(idx)
                    } catch (e: Throwable) {
                        e.printStackTrace()
                    }
                }
            }
            restoreExpand = false
        }

        expandState?.restore()

    }

    /**
     * Refreshes first so matching runs against a current tree. If any value is a MeshPointRef, the
     * search targets become only the meshes and model objects from those points, so other values
     * are dropped: for [point, layer], layer is not searched.
     */
    fun selectObjects(values: List<Any>) {
        refresh()

        val targets = values.filterIsInstance<MeshPointRef>().let {
            if (it.isNotEmpty()) {
                collectTargets(it)
            } else {
                values
            }
        }

        val matched = OutlinerTreeBuilder.findMatching(this, completePack) { item -> targets.any { it == item } }
        if (values.isNotEmpty() && matched.isEmpty()) {
            AppLogger.info("not found in tree : " + values.joinToString("\n"))
        }
    }

    /**
     * The HashSet removes duplicates when several points share a mesh or a model object.
     */
    private fun collectTargets(points: List<MeshPointRef>): HashSet<Any> {
        return HashSet<Any>().apply {
            points.forEach {
                this.add(it.artMesh)
                it.artMesh.modelSource.modelInstances.forEach { model ->
                    val id = (model.getObject(it.artMesh.guid) ?: return@forEach)
                    this.add(id)
                }
            }
        }
    }

    companion object {

        val treeItemKey = "KEY_TREE_ITEM"
        val treeStateFile = File(".tmp/property/treeOpenState.txt")

        /**
         * For a Pair, the second element becomes the item and the first element's text the label:
         * Pair("Parts", obj) gives the label "Parts". A null first element leaves the label null.
         */
        fun createItem(obj: Any, listener: TreeSelector) =
            TreeItem(
                item = if (obj is Pair<*, *>) obj.second else obj,
                label = if (obj is Pair<*, *>) obj.first?.toString() else null
            )
    }
}
