package com.telvifen.graphics.image.polygonMaker2

/**
 * Generates the index array of one [Region] taken from a [PolygonBridge].
 *
 * The indices start with the outer ring's edges as consecutive pairs, followed by entries for the hole points
 * and pairs linking each hole point to outer ring vertices.
 */
class PolygonMeshGenerator(bridge: PolygonBridge, index: Int) : Generator {
    private val polygon = bridge.getPolygon(index)
    /**
     * Writes the index array of [polygon]; does nothing when its outer ring is null or empty.
     */
    override fun generate() {
        // A null or empty outer ring leaves [polygon]'s indexes untouched.
        if (polygon.outer.isNullOrEmpty()) return

        val indexes = mutableListOf<Int>()
        // With 4 outer points this adds 0,1, 1,2, 2,3, 3,0; the modulo closes the ring.
        for (i in polygon.outer.indices) {
            indexes.add(i)
            indexes.add((i + 1) % polygon.outer.size)
        }
        indexes.add(0)
        for (i in 0 until polygon.holes.size) {
            // Hole points are numbered after the outer ring, starting at outer.size.
            indexes.add(i + polygon.outer.size)
            indexes.add(i + polygon.outer.size)
        }
        // Integer division, so 5 outer points give 2.
        indexes.add(polygon.outer.size / 2)
        for (i in 0 until polygon.holes.size) {
            indexes.add(i + polygon.outer.size); indexes.add(wrap(i + 1, polygon.outer.size))
            indexes.add(i + polygon.outer.size); indexes.add(wrap(i + 2, polygon.outer.size))
            // With small rings these offsets would go negative or reach past the ring, so they are
            // wrapped back onto the outer ring.
            indexes.add(i + polygon.outer.size); indexes.add(wrap(polygon.outer.size - 1 - i, polygon.outer.size))
            indexes.add(i + polygon.outer.size); indexes.add(wrap(polygon.outer.size - 2 - i, polygon.outer.size))
        }

        polygon.indexes = indexes.toIntArray()
    }

    private fun wrap(i: Int, size: Int): Int = ((i % size) + size) % size
}
