/*
 * Converts between a list of physics vertices and a named preset group. createGroup turns vertices
 * into entries that record each vertex's list position and motion parameters. The constructor does
 * the reverse: it sorts the given group's items by that index in place, then builds new vertices
 * in that order, exposed through name and vertices.
 */
package com.telvifen.cubism.appCtrlImpl.ui.physicsPreset

import com.telvifen.cubism.doc.gameData.physics.CPhysicsVertex
import com.telvifen.graphics3d.type.GVector2
import com.telvifen.type.CArrayList
import com.telvifen.type.CPhysicsDataGuid

class PhysicsPresetGroup(
        group: CPhysicsPreset.Group,
        private val sourceVertices: CArrayList<CPhysicsVertex>?,
        val isEnabled: Boolean = false
) : PhysicsPresetVertex {
    companion object {

        /**
         * Each entry's index is where a vertex with its guid first occurs in list, so vertices A,
         * B, C yield entries with indices 1 and 2.
         */
        fun createGroup(name: String, list: CArrayList<CPhysicsVertex>): CPhysicsPreset.Group {
            val group = CPhysicsPreset.Group(name)
            for (vertex in list) {
                val entry = CPhysicsPreset.Entry()
                val index = indexOfGuid(vertex.guid, list)
                // 先頭の頂点（インデックス0）とインデックスが取れない頂点はスキップ
                if (index == null || index == 0) continue
                entry.index = index
                entry.x = vertex.position.x
                entry.y = vertex.position.y
                entry.mobility = vertex.mobility
                entry.delay = vertex.delay
                entry.acceleration = vertex.acceleration
                entry.radius = vertex.radius

                group.items.add(entry)
            }
            return group
        }

        /**
         * Scans from the start and returns the first position whose guid equals the given one, or
         * null when none matches.
         */
        private fun indexOfGuid(guid: CPhysicsDataGuid, list: CArrayList<CPhysicsVertex>): Int? {
            list.forEachIndexed { index, vertex ->
                if (vertex.guid == guid) return index
            }
            return null
        }

        /**
         * Orders entries by ascending index; both items must be Entry instances or the cast
         * throws.
         */
        private fun compareItems(a: CPhysicsPreset.Item, b: CPhysicsPreset.Item): Int
                = (a as CPhysicsPreset.Entry).index - (b as CPhysicsPreset.Entry).index
    }

    override val name = group.name
    override val vertices = ArrayList<CPhysicsVertex>()

    init {
        // This mutates the caller's group, so entries stored as 3, 1, 2 become vertices for 1, 2,
        // 3; the index values themselves are not copied onto the vertices.
        group.items.sortWith(kotlin.Comparator { a, b -> compareItems(a, b) })
        for (item in group.items) {
            item as CPhysicsPreset.Entry
            val vertex = CPhysicsVertex()
            vertex.position = GVector2(item.x, item.y)
            vertex.mobility = item.mobility
            vertex.delay = item.delay
            vertex.acceleration = item.acceleration
            vertex.radius = item.radius

            vertices.add(vertex)
        }
    }

    override fun toString(): String {
        return name
    }
}
