package com.telvifen.ui.container

import com.telvifen.ui.CSwingComponent
import com.telvifen.ui.CWidget
import com.telvifen.ui.FlatLaF.FlatLaFCommon
import com.telvifen.ui.container.layout.FillPolicy
import com.telvifen.ui.swingImpl.SizedPanel
import java.awt.BorderLayout
import java.awt.Cursor
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JLabel

/**
 * 開閉できる行 (one row of an [ExpandTree] / [ExpandElementList]).
 *
 * The row shows its [getHeader] box: an indent of [getDepth] steps, an open/close arrow when the
 * element is expandable, then the content added with [addContent]. The rows of the child elements
 * are separate widgets placed after this one in the list; they are visible while this element is
 * expanded and shown. [setShown] hides a row (and its children) whatever the expansion, e.g. for a
 * search filter.
 *
 * @param stored この行が表す値 ([getStored])
 * @param expandable 子要素を開閉できるか
 */
open class CVExpandElement(private val stored: Any?, private val expandable: Boolean = true) : CWidget() {

    /** 開閉の変化を受け取るリスナー */
    interface ExpandListener {
        fun onToggled()
    }

    private val header = CHBox()
    private val indent = CSpacer(0, 0)
    private val arrowLabel = JLabel()
    private val arrow = CSwingComponent(arrowLabel)
    private var indentWidth = DEFAULT_INDENT
    /**
     * A new element starts expanded, shown and active.
     */
    private var expanded = true
    private var shown = true
    private var active = true
    private val childElements = ArrayList<CVExpandElement>()
    private var parentElement: CVExpandElement? = null
    /**
     * Tree and list stay null until attachTo or attachToList sets them, and these are passed on to
     * children as they are added.
     */
    private var tree: ExpandTree? = null
    private var list: ExpandElementList? = null
    private var expandListener: ExpandListener? = null

    /**
     * Only an expandable element gets the arrow and the click that toggles it.
     */
    init {
        header.add(indent)
        if (expandable) {
            header.add(arrow)
            arrowLabel.cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
            arrowLabel.addMouseListener(object : MouseAdapter() {
                override fun mouseClicked(e: MouseEvent) {
                    setExpanded(!expanded)
                }
            })
        }
        // The header fills the whole row in the BorderLayout center.
        jComponent = SizedPanel(BorderLayout()).also { it.add(header.jComponent, BorderLayout.CENTER) }
        // The icon is set here because setExpanded updates it only on a change.
        updateArrow()
    }

    /** 見出し行 */
    fun getHeader(): CHBox = header

    /** 見出し行に [widget] を加える */
    fun addContent(widget: CWidget) {
        header.add(widget)
        // ALWAYS gives the content the width left after the indent and arrow. Several contents
        // share that width equally.
        header.setHgrow(widget, FillPolicy.ALWAYS)
    }

    fun getStored(): Any? = stored

    fun getUserObject(): Any? = stored

    fun isExpandable(): Boolean = expandable

    /** この行の Widget */
    fun widget(): CWidget = this

    /** 1段あたりの字下げ幅 */
    fun setIndentWidth(width: Int) {
        indentWidth = width
        updateIndent()
    }

    /** 階層の深さ (0 for an element at the top) */
    fun getDepth(): Int = ancestors().size

    /** The ancestors from the parent upwards, without the root of the tree. */
    private fun ancestors(): List<CVExpandElement> {
        val result = ArrayList<CVExpandElement>()
        var p = parentElement
        // The walk stops below the tree's root, so the root adds nothing to the depth. Without a
        // tree, it goes up to the top element. For this → A → root, the result is [A] and the
        // depth is 1.
        while (p != null && p !== tree?.root) {
            result.add(p)
            p = p.parentElement
        }
        return result
    }

    fun getChildren(): List<CVExpandElement> = childElements

    fun children(): List<CVExpandElement> = childElements

    /** この要素が属するリスト */
    fun getList(): ExpandElementList? = list

    /**
     * 子要素を加える. With [refresh], an element already in a tree also gets its row (and those of
     * its children) placed in the tree's list.
     */
    @JvmOverloads
    fun addChild(child: CVExpandElement, index: Int = -1, refresh: Boolean = true) {
        val tree = tree
        // The row of the new child goes before the row of the child now at [index], or else after
        // the rows of this element's last descendant.
        val boxIndex = if (tree != null && refresh) {
            // The row index is read before the child is added to childElements, since afterwards
            // childElements[index] would be the new child itself. With no children, the row goes
            // right after this element's own row.
            if (index in childElements.indices) tree.box.getIndexOf(childElements[index])
            else tree.box.getIndexOf(lastDescendant()) + 1
        } else -1
        child.parentElement = this
        // An index outside 0..size appends the child.
        if (index < 0 || index > childElements.size) childElements.add(child) else childElements.add(index, child)
        if (tree != null) {
            child.attachTo(tree)
            if (refresh) {
                var i = boxIndex
                // The rows are inserted one after another in pre-order, so the child's descendants
                // directly follow its row.
                child.subtree().forEach { tree.box.add(it, i++) }
            }
        }
        list?.let { child.attachToList(it) }
        child.updateIndent()
        // This runs after parentElement is set, because visibility depends on the ancestors.
        child.refreshVisibility()
    }

    /**
     * This follows the last child down to a leaf. An element without children gives itself.
     */
    private fun lastDescendant(): CVExpandElement = childElements.lastOrNull()?.lastDescendant() ?: this

    /** この要素と子孫 (pre-order) */
    private fun subtree(): List<CVExpandElement> =
        listOf(this) + childElements.flatMap { it.subtree() }

    /** [tree] に属させる (this element and its descendants) */
    fun attachTo(tree: ExpandTree) {
        this.tree = tree
        childElements.forEach { it.attachTo(tree) }
        updateIndent()
    }

    internal fun attachToList(list: ExpandElementList) {
        this.list = list
        childElements.forEach { it.attachToList(list) }
    }

    fun setExpandListener(listener: ExpandListener?) {
        expandListener = listener
    }

    fun isExpanded(): Boolean = expanded

    /** 開閉する. The listener is told of a change. */
    fun setExpanded(value: Boolean) {
        // An unchanged value returns early, so neither the listener nor the revalidation runs.
        if (expanded == value) return
        expanded = value
        updateArrow()
        // The children's visibility depends on this element's expanded state, so each child
        // recomputes its own, and that of its descendants.
        childElements.forEach { it.refreshVisibility() }
        list?.revalidate()
        expandListener?.onToggled()
    }

    /** 親がすべて開いているか */
    fun isParentExpanded(): Boolean = ancestors().all { it.expanded }

    /** 親をすべて開く */
    fun expandParents() {
        ancestors().forEach { it.setExpanded(true) }
    }

    fun isShown(): Boolean = shown

    /** 表示するか (a hidden row also hides the rows of its children) */
    fun setShown(value: Boolean) {
        shown = value
        refreshVisibility()
    }

    /** Shown, and every ancestor shown and expanded: the row is on screen in the list. */
    fun isShownInList(): Boolean = shown && ancestors().all { it.shown && it.expanded }

    /** この要素の位置 */
    fun getListItem(): ExpandItem {
        val path = ArrayList<Int>()
        var e: CVExpandElement = this
        var p = e.parentElement
        while (p != null) {
            // Each index is inserted at the front. For root → A (child 2) → this (child 0 of A),
            // the path is [2, 0].
            path.add(0, p.childElements.indexOf(e))
            // The root's own position is not part of the path.
            if (p === tree?.root) break
            e = p
            p = e.parentElement
        }
        return ExpandItem(path)
    }

    fun isActive(): Boolean = active

    /** 表示状態にする: shown, with every parent expanded. */
    fun activate() {
        active = true
        setShown(true)
        expandParents()
    }

    /** 閉じた状態にする */
    fun deactivate() {
        active = false
        // Deactivating only collapses the element; shown and the visibility of this row stay as
        // they are.
        setExpanded(false)
    }

    /**
     * A row is visible only when its ancestors are shown and expanded, so setting it visible has
     * no effect on a row inside a closed or hidden element.
     */
    override var isVisible: Boolean
        get() = super.isVisible
        set(v) {
            // The requested value is combined with the ancestors' state, so true turns into false
            // under a hidden or closed ancestor.
            super.isVisible = v && ancestors().all { it.shown && it.expanded }
        }

    private fun refreshVisibility() {
        // This goes through the override above, so the ancestors are taken into account.
        isVisible = shown
        childElements.forEach { it.refreshVisibility() }
    }

    private fun updateIndent() {
        // With an indent width of 16 and a depth of 2, the indent is 32 pixels.
        indent.prefWidth = indentWidth * getDepth()
        childElements.forEach { it.updateIndent() }
    }

    private fun updateArrow() {
        arrowLabel.icon = if (expanded) FlatLaFCommon.FoldingIcons.expandedIcon() else FlatLaFCommon.FoldingIcons.collapsedIcon()
    }

    override fun toString(): String = "CVExpandElement( $stored )"

    companion object {
        private const val DEFAULT_INDENT = 16
    }
}
