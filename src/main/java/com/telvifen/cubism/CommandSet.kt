package com.telvifen.cubism

/**
 * コマンドのまとまり (ショートカット設定のサブグループ); its top nodes are groups and commands.
 */
class CommandSet(private val name: String) : ItemSet {
    private val nodes = ArrayList<CommandNode>()

    fun getName(): String = name

    /**
     * The live list, in the order the nodes were added.
     */
    fun getNodes(): List<CommandNode> = nodes

    fun add(node: CommandNode) {
        nodes.add(node)
    }

    /** The commands of this set, those in groups and under deformer commands included, in tree order. */
    override fun itemInfos(): List<ItemInfo> {
        val list = ArrayList<ItemInfo>()
        // The walk is depth first, each node before its children. A deformer command comes before
        // its sub-commands, and a group adds only its contents.
        fun collect(node: CommandNode) {
            if (node is ItemInfo) list.add(node)
            node.getChildren()?.forEach { collect(it) }
        }
        nodes.forEach { collect(it) }
        return list
    }

    override fun toString(): String = name
}
