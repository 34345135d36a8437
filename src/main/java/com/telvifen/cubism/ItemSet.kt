package com.telvifen.cubism

/**
 * コマンドの集まり (a [ModelGroup] lists the commands of several).
 */
fun interface ItemSet {
    /**
     * A fun interface, so a lambda that returns the list can stand for a set.
     */
    fun itemInfos(): List<ItemInfo>
}
