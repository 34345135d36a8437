/*
 * Wraps one bind pair of a glue (its source, pair index and mesh point) as an inspector entry,
 * with all three fields hidden from display.
 */
package com.telvifen.cubism.doc.model.affecter.glue

import com.telvifen.cubism.doc.model.drawable.artMesh.MeshPointRef
import com.telvifen.inspector.HideInInspector

class GluePointForInspector(
    @HideInInspector val glue: CGlueSource,
    @HideInInspector val bindPairIndex: Int,
    @HideInInspector val meshPoint: MeshPointRef

) {
    /**
     * Entries are equal when their glues share a guid and their pair indices match, while
     * meshPoint is ignored. hashCode combines the same two values, so hashed collections stay
     * consistent.
     */
    override fun equals(that: Any?): Boolean {
        if (that !is GluePointForInspector) return false
        if (that.glue.guid == glue.guid
            && that.bindPairIndex == bindPairIndex)
            return true
        return false
    }

    override fun hashCode(): Int {
        var result = glue.guid.hashCode()
        result = 31 * result + bindPairIndex
        return result
    }

    override fun toString(): String {
        return "GluePointForInspector(glue=$glue, bindPairIndex=$bindPairIndex, meshPoint=$meshPoint)"
    }
}
