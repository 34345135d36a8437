package jp.lanlanex.framework.debug.inspect

import java.awt.Component
import javax.swing.JScrollPane
import javax.swing.JTree
import javax.swing.event.TreeExpansionEvent
import javax.swing.event.TreeWillExpandListener
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.DefaultTreeModel

/**
 * The objects registered for inspection in the debug frame, by name, and the options of the
 * object trees that show them.
 */
object DebugContext {
    private val entries = LinkedHashMap<String, Any?>()

    /** Entries registered between [begin] and [end]; null outside such a batch. */
    private var batch: LinkedHashMap<String, Any?>? = null

    private val models = ArrayList<DefaultTreeModel>()

    /** Whether tree nodes show their value's identity after the label. */
    var showValues: Boolean = true

    /** Whether tree nodes list static and compiler-made fields. */
    var showHiddenFields: Boolean = false

    /**
     * Lets Java callers reach the object as getInstance().
     */
    @JvmStatic
    fun getInstance(): DebugContext = this

    fun showsValues(): Boolean = showValues

    fun showHidden(): Boolean = showHiddenFields

    /** Sets the object shown under [name] and refreshes the viewers. */
    @Synchronized
    fun put(name: String, value: Any?) {
        entries[name] = value
        refresh()
    }

    /** Like [put]; inside [begin] / [end] the viewers are refreshed once, at [end]. */
    @Synchronized
    fun register(name: String, value: Any?) {
        val b = batch
        // Outside a batch, each register refreshes the viewers at once.
        if (b != null) b[name] = value else put(name, value)
    }

    /** Starts a batch of [register] calls. */
    @Synchronized
    fun begin() {
        // A second begin before end discards the entries registered since the first.
        batch = LinkedHashMap()
    }

    /** Ends the batch: its entries replace those of the same names, then the viewers refresh. */
    @Synchronized
    fun end() {
        // end without begin does nothing.
        val b = batch ?: return
        batch = null
        // A replaced name keeps its first place in the order, since LinkedHashMap keeps insertion
        // order for existing keys.
        entries.putAll(b)
        refresh()
    }

    /** A tree of the registered objects whose nodes open into the objects' fields. */
    @Synchronized
    fun buildViewer(): Component {
        // With asksAllowsChildren true, a node shows as openable from getAllowsChildren before its
        // children are built.
        val model = DefaultTreeModel(createRoot(), true)
        // Every viewer's model is kept, so each refresh rebuilds all of them.
        models.add(model)
        val tree = JTree(model)
        tree.addTreeWillExpandListener(object : TreeWillExpandListener {
            override fun treeWillExpand(e: TreeExpansionEvent) {
                (e.path.lastPathComponent as? ObjectTreeNode)?.ensureExpanded()
            }

            override fun treeWillCollapse(e: TreeExpansionEvent) {}
        })
        return JScrollPane(tree)
    }

    private fun createRoot(): DefaultMutableTreeNode {
        val root = DefaultMutableTreeNode("DebugContext")
        for ((name, value) in entries) {
            // A name registered with null is kept in the entries but not shown.
            if (value != null) root.add(ObjectTreeNode(this, name, value))
        }
        return root
    }

    private fun refresh() {
        // Each refresh builds a new root, so open nodes in the viewers close.
        for (model in models) model.setRoot(createRoot())
    }
}
