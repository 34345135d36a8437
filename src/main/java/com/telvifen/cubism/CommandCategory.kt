/*
 * Pairs a shortcut category's display name with the command sets that the registry walks.
 */
package com.telvifen.cubism

/**
 * コマンドの分類 (ショートカット設定のグループ) と、その中のコマンドのまとまり。
 */
class CommandCategory(private val name: String, private val commandSets: List<CommandSet>) {

    fun getCommandSets(): List<CommandSet> = commandSets

    override fun toString(): String = name
}
