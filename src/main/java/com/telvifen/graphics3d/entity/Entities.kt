/*
 * Holds an entity's ordered children and keeps each child's parent link in step with membership.
 * Adding goes through add, which moves rather than duplicates a child and lets the child's own
 * list record the new parent, detaching it from any earlier parent. Every removal path clears the
 * child's parent link. TraverseIterable snapshots the owner and its descendants depth-first,
 * optionally pruned by a predicate.
 */
package com.telvifen.graphics3d.entity

import com.telvifen.type.CArrayList
import com.telvifen.util.DebugUtil

class Entities(val ownerEntity: GEntity = GEntity.defaultEntity()) : Iterable<GEntity> {
    companion object {
        private var traverseIterableInstanceCount = 0

        /** entities に child を加える（末尾） */
        fun add(entities: Entities, child: GEntity) {
            entities.add(child)
        }
    }

    /**
     * Changed in the shown code only by internal_setParent.
     */
    var parentEntity: GEntity? = null
        protected set

    private val _entities = CArrayList<GEntity>()

    val size: Int
        get() = _entities.size

    val list: List<GEntity>
        get() = _entities

    fun indexOf(entity: GEntity): Int {
        return _entities.indexOf(entity)
    }

    /**
     * initIfNull runs only when no child of type T exists; the new child is appended.
     */
    inline fun <reified T : GEntity> getOrAdd(crossinline initIfNull: () -> T): T {
        val entity = get<T>()
        if (entity != null) {
            return entity
        }
        val newEntity = initIfNull()
        add(newEntity)
        return newEntity
    }

    // First child that is an instance of T
    inline fun <reified T : GEntity> get(): T? {
        // Looks at direct children only, not deeper descendants.
        return firstNotNullOfOrNull { it as? T }
    }

    fun add(child: GEntity, index: Int = -1) {
        // Removing first means re-adding a present child moves it instead of listing it twice;
        // index applies to the list after that removal.
        _entities.remove(child)
        _entities.addOrInsertAt(child, index)
        // If the child already had this owner as parent this is a no-op, otherwise it leaves its
        // old parent's list first.
        child.children.internal_setParent(ownerEntity)
    }

    fun removeAll() {
        try {
            // Clearing a child's parent makes it call remove on its parent's children, so the list
            // can shrink mid-loop; walking from the end keeps remaining indices valid, e.g.
            // [a,b,c] loses c, then b, then a, and clear() drops anything left.
            for (i in _entities.size - 1 downTo 0) {
                _entities[i].children.internal_setParent(null)
            }
            _entities.clear()
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

    fun remove(entity: GEntity) {
        val index = indexOf(entity)
        if (index >= 0) {
            removeAt(index)
        }
    }

    fun removeIf(func: (GEntity) -> Boolean) {
        try {
            // Backward for the same reason as removeAll: each remove shrinks the list behind the
            // cursor.
            for (i in _entities.size - 1 downTo 0) {
                if (func(_entities[i])) {
                    remove(_entities[i])
                }
            }
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

    fun removeAt(index: Int) {
        // Precondition: 0 <= index < size.
        DebugUtil.assertTrue { index >= 0 }
        DebugUtil.assertTrue { index < _entities.size }

        val remove = _entities[index]
        _entities.removeAt(index)
        // The child is already gone from this list, so the remove that internal_setParent triggers
        // finds nothing and only the link is cleared.
        remove.children.internal_setParent(null)
    }

    internal fun internal_setParent(newParent: GEntity?) {
        // Skipped when the parent is unchanged, so re-adding to the same parent keeps the child
        // where add placed it.
        if (parentEntity != null && parentEntity != newParent) {
            parentEntity?.children?.remove(ownerEntity)
        }

        if (parentEntity != newParent) {
            parentEntity = newParent
        }
    }

    override fun iterator(): Iterator<GEntity> {
        return _entities.iterator()
    }

    fun traverseAll(): Iterable<GEntity> {
        return TraverseIterable()
    }

    fun traverse(checkWalkIntoChildren: (GEntity, GEntity) -> Boolean): Iterable<GEntity> {
        return TraverseIterable(checkWalkIntoChildren)
    }

    inner class TraverseIterable constructor(
        private val checkWalkIntoChildren: ((GEntity, GEntity) -> Boolean)? = null
    ) : Iterable<GEntity> {

        override fun iterator(): Iterator<GEntity> {
            // Built fresh on each iterator() call, so edits during iteration don't affect the
            // walk; recursion depth equals tree depth.
            val array = CArrayList<GEntity>()

            // Depth-first; a child is entered only if checkWalkIntoChildren(parent, child) allows it
            fun addChild(parent: GEntity) {
                array.add(parent)
                for (child in parent.children) {
                    // A rejected child is skipped with its whole subtree: owner O with children
                    // A(A1) and B yields O, A, A1, B, or O, B if (O, A) is refused.
                    if (checkWalkIntoChildren != null && !checkWalkIntoChildren(parent, child)) {
                        continue
                    }
                    addChild(child)
                }
            }
            addChild(ownerEntity)
            return array.iterator()
        }
    }
}

/**
 * children を順に末尾へ加える。
 */
fun Entities.add(children: Iterable<GEntity>) {
    for (child in children) {
        // Each child goes through add, so ones already present are moved to the end.
        add(child)
    }
}
