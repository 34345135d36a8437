/*
 * Builds, at construction, the list items for the tree elements that are shown in the list, in
 * tree order.
 */
package com.telvifen.ui.container

class VisibleElementList(tree: ExpandTree) {

    @SuppressWarnings("MemberVisibilityCanBePrivate")
    val elements = tree.elements
        .filter { it.isShownInList() }
        .map { it.getListItem() }
        .toList()

}
