/*
 * A command that also holds sub-commands, so the tree walks descend into its added items, in the
 * order they were added, where a plain command stops.
 */
package com.telvifen.cubism

/**
 * サブコマンドを持つコマンド (ショートカット設定で子の行を持つ)。
 */
class DeformerInfo(key: String, name: String, commandSet: CommandSet, group: GroupInfo? = null) :
    ItemInfo(key, name, commandSet, group) {
    private val childItems = ArrayList<ItemInfo>()

    fun add(item: ItemInfo) {
        childItems.add(item)
    }

    fun getChildItems(): List<ItemInfo> = childItems

    override fun getChildren(): List<CommandNode> = childItems
}
