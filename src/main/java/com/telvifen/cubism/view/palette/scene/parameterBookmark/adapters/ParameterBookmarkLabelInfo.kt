/*
 * Holds a label's sample key object, completeness flag, name and the two transforms used to place
 * it. Equality and hashing depend only on the sample key's parameter ids, after both lists are
 * sorted by id hash code. A label can compare equal to another label or directly to a
 * CustomListKeyObject. The Kotlin properties and the explicit getters return the same private
 * backing values.
 */
package com.telvifen.cubism.view.palette.scene.parameterBookmark.adapters

import com.telvifen.cubism.doc.model.id.CParameterId
import com.telvifen.graphics3d.type.GMatrix44
import com.telvifen.type.CAffine
import java.util.Objects

class ParameterBookmarkLabelInfo(
    val sampleKey: CustomListKeyObject,
    isComplete: Boolean,
    name: String,
    val localToTrackAffine: CAffine,
    val canvasToViewMat: GMatrix44) {

    private var isComplete_ = isComplete
    private var name_ = name

    // =================================================================================================================
    //  Public API
    // =================================================================================================================

    /** Whether the label has all its parameters (as [getIsComplete]). */
    val isComplete: Boolean
        /**
         * Java callers reach this property as isCompleteValue().
         */
        @JvmName("isCompleteValue") get() = isComplete_

    /** The name of the label (as [getName]). */
    val name: String
        @JvmName("nameValue") get() = name_

    fun getIsComplete(): Boolean{
        return isComplete_
    }

    fun getName(): String{
        return name_
    }

    /** @inheritDoc */
    override fun equals(other: Any?): Boolean {
        return when(other){
            is CustomListKeyObject -> return paramIdsEqual(sampleKey.paramIdList, other.paramIdList)
            is ParameterBookmarkLabelInfo -> {
                paramIdsEqual(sampleKey.paramIdList, other.sampleKey.paramIdList)
            }
            else -> false
        }
    }

    /** @inheritDoc */
    override fun hashCode(): Int{
        val paramIds = sampleKey.paramIdList
        // Sorting by hash code makes the result independent of list order, which matches
        // paramIdsEqual. Objects.hash then combines the ids' own hash codes.
        val paramIdHashcodes = paramIds.sortedWith(ParamIdHashComparator<CParameterId>()).toTypedArray()
        return Objects.hash(*paramIdHashcodes)
    }

    override fun toString(): String {
        return "ParameterBookmarkLabelInfo(sampleKey=$sampleKey, isComplete=$isComplete_, name=$name_, localToTrackAffine=$localToTrackAffine, canvasToViewMat=$canvasToViewMat)"
    }

    private fun paramIdsEqual(left: List<CParameterId>, right: List<CParameterId>): Boolean {
        // Example: [b, a] and [a, b] sort into the same list when a and b have different hash
        // codes, so the two compare equal.
        val leftSorted = left.sortedWith(object : Comparator<CParameterId> {
            override fun compare(o1: CParameterId, o2: CParameterId) = compareValues(o1.hashCode(), o2.hashCode())
        })
        val rightSorted = right.sortedWith(object : Comparator<CParameterId> {
            override fun compare(o1: CParameterId, o2: CParameterId) = compareValues(o1.hashCode(), o2.hashCode())
        })
        return leftSorted == rightSorted
    }
}
