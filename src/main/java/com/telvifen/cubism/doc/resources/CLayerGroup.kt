/*
 * Groups layer entries into a tree. addChild and removeChild keep each child's group reference in
 * step with the children list, so an entry changed only through them sits in one group at a time.
 * Memory size and dispose pass down to every child, recursively through nested groups.
 */
package com.telvifen.cubism.doc.resources

import com.telvifen.serialize.SerializableClass
import com.telvifen.serialize.Serialize
import com.telvifen.type.CArrayList

/**
 * レイヤーのグループ（PSD のフォルダ）。子は上から順に並ぶ。
 */
@SerializableClass
class CLayerGroup : ACLayerEntry {

    /**
     * 子のレイヤー（上から順）
     */
    @Serialize
    val children: CArrayList<ACLayerEntry> = CArrayList()

    @Deprecated("for serialize")
    constructor() : super()

    constructor(layeredImage: CLayeredImage, name: String) : super(layeredImage) {
        this.name = name
    }

    override val memorySize: Int
        get() = children.sumOf { it.memorySize }

    /**
     * [entry] を [index] に入れる（-1 で末尾）。前の親からは外す。
     */
    fun addChild(entry: ACLayerEntry, index: Int = -1) {
        entry.group?.children?.remove(entry)
        entry.group = this
        // A negative index, or one beyond the end, appends; e.g. index 5 with 3 children appends
        // as the fourth.
        if (index < 0 || index > children.size) children.add(entry) else children.add(index, entry)
    }

    /**
     * Returns the former index, or -1 when entry is not a child, in which case its group is left
     * unchanged.
     */
    fun removeChild(entry: ACLayerEntry): Int {
        val index = children.indexOf(entry)
        if (index >= 0) {
            children.removeAt(index)
            entry.group = null
        }
        return index
    }

    override fun dispose() {
        children.forEach { it.dispose() }
    }

    override fun toString(): String = name
}
