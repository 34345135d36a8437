/*
 * Mutable pair of s and t float coordinates whose equality and hash use both values.
 */
package com.telvifen.cubism.doc.model.extension.anchor

internal class StPair(var s: Float, var t: Float) {

    override fun toString(): String {
        return "s:[${s}] t:[${t}]"
    }

    override fun hashCode(): Int {
        return s.hashCode() * 31 + t.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is StPair) return false

        // Float compareTo counts NaN as equal to NaN and 0.0 as different from -0.0, which keeps
        // equals consistent with hashCode.
        if (s.compareTo(other.s) != 0) return false
        if (t.compareTo(other.t) != 0) return false

        return true
    }

}
