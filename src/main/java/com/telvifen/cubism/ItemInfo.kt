package com.telvifen.cubism

/**
 * ショートカットを割り当てられるコマンド。
 *
 * @param key the command id (the one [CEAppCtrl.actionPerformed] runs and the shortcut map binds)
 * @param group the group the command is shown in, null at the top of its command set
 */
open class ItemInfo(
    private val key: String,
    name: String,
    commandSet: CommandSet,
    private val group: GroupInfo? = null
) : CommandNode(name, commandSet) {

    fun getKey(): String = key

    /** The command id, as [getKey]. */
    fun getId(): String = key

    fun getGroup(): GroupInfo? = group

    /**
     * Null marks a command without sub-commands; DeformerInfo overrides this.
     */
    override fun getChildren(): List<CommandNode>? = null

    /**
     * Items are equal by key and command set, and name and group are not compared. The same
     * command in two sets therefore counts as two items.
     */
    override fun equals(other: Any?): Boolean = other is ItemInfo && other.key == key && other.getCommandSet() == getCommandSet()

    /**
     * The hash uses the key only, which equal items always share, so hash sets stay consistent
     * with equals.
     */
    override fun hashCode(): Int = key.hashCode()
}
