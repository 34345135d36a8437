package com.telvifen.cubism

/**
 * ショートカット設定のコマンドの木の節 (グループ、コマンド)。
 */
abstract class CommandNode(private val name: String, private val commandSet: CommandSet) {

    /**
     * This is also what toString returns, so a tree or list of nodes shows this name.
     */
    fun getName(): String = name

    /** The command set the node belongs to. */
    fun getCommandSet(): CommandSet = commandSet

    /** The nodes under this one; null for a command without sub-commands. */
    abstract fun getChildren(): List<CommandNode>?

    override fun toString(): String = name
}
