/*
 * A heading node of the command tree whose added children, in the order they were added, are what
 * the tree walks visit below it.
 */
package com.telvifen.cubism

/**
 * コマンドのグループ (ショートカット設定の見出し行)。
 */
class GroupInfo(name: String, commandSet: CommandSet) : CommandNode(name, commandSet) {
    private val children = ArrayList<CommandNode>()

    fun add(node: CommandNode) {
        children.add(node)
    }

    override fun getChildren(): List<CommandNode> = children
}
