package com.telvifen.cubism.view.palette.timeline.Utils

import com.telvifen.cubism.doc.animation.movie.effect.attr.CMvAttrF
import com.telvifen.cubism.doc.animation.movie.effect.attr.value.CMutableSequence

/**
 * Keys of attributes as entries (frame and value) for sorting and fitting.
 */
object KeyframeUtils {
    /** A key at [frame] with its value and curve. */
    class KeyframeEntry(val frame: Int, private val info: KeyframeInfo) {
        fun info(): KeyframeInfo = info
    }

    /** The keys of [attr] at [frames] (all keys when null). */
    fun entries(attr: CMvAttrF, frames: Collection<Int>? = null): List<KeyframeEntry> {
        // An attribute whose value data is not a CMutableSequence gives no entries.
        val seq = attr.valueData as? CMutableSequence ?: return emptyList()
        // Entries keep the order of the sequence's points, and only the value is filled in.
        return seq.points.filter { frames == null || it.pos in frames }
            .map { KeyframeEntry(it.pos, KeyframeInfo(value = it.doubleValue)) }
    }
}
