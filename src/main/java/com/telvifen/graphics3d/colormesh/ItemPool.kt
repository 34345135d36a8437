/*
 * Keeps one drawer for each distinct key in the current pass and recycles drawers between passes:
 * obtain finds, reuses or creates a drawer, and releaseAll sends all of them to the free list.
 */
package com.telvifen.graphics3d.colormesh

import com.telvifen.type.CArrayList

class ItemPool<Drawer: DrawItem<Key>, Key: DrawKey>(
        private val clazz: Class<Drawer>
) {
    private val map = HashMap<Key, Drawer>()
    private val freeItems = CArrayList<Drawer>()

    fun obtain(key: Key): Drawer {
        val find = map[key]
        if (find == null) {
            val instance = if (freeItems.size > 0) {
                freeItems.removeAt(freeItems.size - 1)
            }
            else {
                clazz.newInstance()
            }


            // The map stores a copy, because the caller's key may be a shared object that changes
            // later, which would break its hash lookup.
            val keyCopy = key.copy()!! as Key
            instance.update(keyCopy)
            map[keyCopy] = instance
            return instance
        }
        else {
            return find
        }
    }


    fun releaseAll() {
        // move to free list
        for (drawer in map.values) {
            drawer.release()
        }
        freeItems.addAll(map.values)

        // clear
        map.clear()
    }

    companion object

}
