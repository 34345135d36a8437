package com.telvifen.cubism

/**
 * コマンドのまとまり (ショートカット設定のサブグループ); its top nodes are groups and commands.
 */
class CommandSet(private val name: String) {
    private val nodes = ArrayList<CommandNode>()

    fun getName(): String = name

    fun getNodes(): List<CommandNode> = nodes

    fun add(node: CommandNode) {
        nodes.add(node)
    }

    override fun toString(): String = name
}
