package com.telvifen.ui.container

import com.telvifen.ui.CWidget

/**
 * 開閉できる行のリスト: the rows of [CVExpandElement]s in an [ExpandTree], one below the other.
 */
class ExpandElementList {

    /**
     * Each list owns its own tree, and the rows of that tree's box are the list's view.
     */
    private val tree = ExpandTree()

    /** リストを表示する Widget */
    fun getView(): CWidget = tree.box

    /** [element] (with its children) を最後に加える */
    fun add(element: CVExpandElement) {
        tree.add(element)
        // The tree is attached first. attachToList then sets the list on the element and all its
        // descendants.
        element.attachToList(this)
    }

    /** すべての要素 (pre-order) */
    fun getElements(): List<CVExpandElement> = tree.elements

    fun findElement(predicate: (CVExpandElement) -> Boolean): CVExpandElement? = tree.findFirst(predicate)

    fun filterElements(predicate: (CVExpandElement) -> Boolean): List<CVExpandElement> = tree.findAll(predicate)

    /** 子を持つ要素をすべて開く / 閉じる */
    fun setAllExpanded(expanded: Boolean) {
        // Only elements with children are toggled; leaves keep their state.
        getElements().filter { it.getChildren().isNotEmpty() }.forEach { it.setExpanded(expanded) }
        tree.refresh()
    }

    /** 表示を更新する (every row's visibility, then layout and painting) */
    fun refreshAll() {
        tree.refresh()
    }

    /** 絞り込みの変わった表示を更新する */
    fun refreshFiltered() {
        tree.refresh()
    }

    fun revalidate() {
        tree.box.revalidate()
    }

    /** 今見えている行を記録する */
    fun saveState(): VisibleElementList = tree.snapshot()

    /** [saveState] で記録した行を見える状態に戻す */
    fun restoreState(state: VisibleElementList) {
        // The refresh applies the restored state to every row.
        tree.restore(state)
        tree.refresh()
    }

    fun expandAll() = setAllExpanded(true)

    fun collapseAll() = setAllExpanded(false)
}
