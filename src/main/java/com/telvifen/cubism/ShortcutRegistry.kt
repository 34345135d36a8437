package com.telvifen.cubism

/**
 * ショートカットを割り当てられるコマンドの木: categories, their command sets, groups and commands,
 * as the editor's shortcut map lists them (filled by the shortcut manager when it loads the map).
 */
object ShortcutRegistry {
    /**
     * Empty until the shortcut map is loaded; until then every lookup returns an empty list.
     */
    private var groups: List<CommandCategory> = emptyList()

    /** Replaces the command tree. */
    fun setGroups(categories: List<CommandCategory>) {
        // The list is kept as given, not copied.
        groups = categories
    }

    fun getGroups(): List<CommandCategory> = groups

    /** Every node of every command set, parents before their children. */
    fun getNodes(): List<CommandNode> {
        val result = ArrayList<CommandNode>()
        // The walk is depth first, each node before its children, with categories and sets in
        // their given order.
        fun walk(node: CommandNode) {
            result.add(node)
            node.getChildren()?.forEach { walk(it) }
        }
        for (category in groups) for (set in category.getCommandSets()) set.getNodes().forEach { walk(it) }
        return result
    }

    /** Every command of every command set (a command listed in several places comes several times). */
    fun getCommands(): List<ItemInfo> = getNodes().filterIsInstance<ItemInfo>()

    /** The places the command [key] is listed at. */
    fun findCommands(key: String): List<ItemInfo> = getCommands().filter { it.getKey() == key }
}
