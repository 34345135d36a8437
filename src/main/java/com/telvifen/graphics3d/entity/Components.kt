/*
 * Keeps an entity's components in an ordered list and binds each one to the owning entity as it is
 * added. Adding or removing a renderer component through addComponent or removeComponent flags the
 * owner that its renderers changed. Every read path returns the same backing list, so callers see
 * later changes.
 */
package com.telvifen.graphics3d.entity

import com.telvifen.graphics3d.component.AGRenderer
import com.telvifen.graphics3d.component.IGComponent
import com.telvifen.type.CArrayList

class Components(private val owner: GEntity = GEntity.defaultEntity()) : Iterable<IGComponent> {
    private val items = CArrayList<IGComponent>()

    /**
     * Despite its name this returns the live component list, not entities, typed read-only.
     */
    val entities: List<IGComponent>
        get() = items

    fun addComponent(component: IGComponent, location: Int = -1) {
        items.addOrInsertAt(component, location)
        component.internal_setEntity(owner)
        if (component is AGRenderer) {
            owner.internal_setRendererChanged()
        }
    }

    fun removeComponent(component: IGComponent) {
        items.remove(component)
        if (component is AGRenderer) {
            owner.internal_setRendererChanged()
        }
    }

    /**
     * Removing through this iterator bypasses removeComponent, so no renderer-changed flag is
     * raised.
     */
    fun getEntityIterator(): MutableIterator<IGComponent> {
        return items.iterator()
    }

    override fun iterator(): Iterator<IGComponent> {
        return items.iterator()
    }

    /** Same as [getEntityIterator]: an iterator over the components that can remove them. */
    fun componentIterator(): MutableIterator<IGComponent> = getEntityIterator()
}
