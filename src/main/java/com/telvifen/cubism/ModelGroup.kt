/*
 * A named group of item sets whose item infos are flattened on first access and then cached.
 */
package com.telvifen.cubism

class ModelGroup(val name: String, vararg val items: ItemSet) {
    val allItems: List<ItemInfo> by lazy {
        val list = mutableListOf<ItemInfo>()
        items.forEach { itemSet -> list.addAll(itemSet.itemInfos()) }

        list.toList()
    }

    override fun toString(): String {
        return name
    }
}
