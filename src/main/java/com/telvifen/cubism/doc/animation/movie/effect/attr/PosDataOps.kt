/*
 * Moves the positions of ICPosData arrays when frames are inserted or removed, and builds a
 * COriginalSequence from a position and a value. Both position helpers write into the given
 * elements in place. collapsePositions may return a shorter array, so callers must keep the
 * returned reference. Elements must be sorted by ascending position.
 */
package com.telvifen.cubism.doc.animation.movie.effect.attr

import com.telvifen.cubism.doc.animation.movie.effect.attr.value.COriginalSequence
import com.telvifen.cubism.doc.animation.movie.effect.attr.value.ICValueSequence
import jp.lanlanex.util.ArrayUtil

object PosDataOps {
    fun createOriginalSequence(pos: Int, value: Double): ICValueSequence {
        return COriginalSequence(pos, value)
    }

    /**
     * Adds delta to every element at or after pos, e.g. positions 0, 10, 20 with pos 10 and delta
     * 5 become 0, 15, 25.
     */
    fun shiftPositions(datas: Array<ICPosData>, pos: Int, delta: Int): Array<ICPosData> {
        val length = datas.size

        for (i in 0 until length) {
            if (pos <= datas[i].pos) {
                datas[i].pos += delta
            }
        }

        return datas
    }

    /**
     * Example: positions 0, 5, 8, 20 with pos 5 and frameCount 5 (end 9) give startIndex 1 and
     * endIndex 2, so 5 and 8 are removed and 20 becomes 15.
     */
    fun collapsePositions(datas: Array<ICPosData>, pos: Int, frameCount: Int): Array<ICPosData> {
        val end = pos + frameCount - 1

        // First index whose position is at or after the removed range's start
        var startIndex = -1

        var i = datas.size - 1
        while (i >= 0) {
            if (pos <= datas[i].pos) {
                startIndex = i
            }

            if (pos > datas[i].pos) {
                break
            }

            i--
        }

        // Last index whose position is inside or before the removed range's end
        var endIndex = -1

        for (j in 0 until datas.size) {
            if (datas[j].pos <= end) {
                endIndex = j
            }

            if (datas[j].pos > end) {
                break
            }
        }

        if (startIndex < 0) {
            return datas
        } else if (endIndex < 0) {
            for (j in 0 until datas.size) {
                datas[j].pos = datas[j].pos - frameCount
            }

            return datas
        } else {
            val newDatas = ArrayUtil.removeRange(datas, startIndex, endIndex - startIndex + 1) as Array<ICPosData>

            for (j in startIndex until newDatas.size) {
                newDatas[j].pos = newDatas[j].pos - frameCount
            }

            return newDatas
        }
    }
}
