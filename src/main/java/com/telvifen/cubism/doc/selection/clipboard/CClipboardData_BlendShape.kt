package com.telvifen.cubism.doc.selection.clipboard

import com.telvifen.cubism.doc.model.ACForm
import com.telvifen.cubism.doc.model.ACParameterControllable
import com.telvifen.cubism.doc.model.PropertyList
import com.telvifen.cubism.doc.modeling.util.ReflectSettings
import com.telvifen.serialize.SerializableClass
import com.telvifen.serialize.Serialize
import com.telvifen.type.Guid

/**
 * Copied shapes: for every copied object the form it has now ([AShapeCopyData]), to paste or
 * blend into the keyforms of other objects of the same kind.
 */
@SerializableClass
class CClipboardData_BlendShape : ACClipboardData {

    @Serialize
    private val copyDataList = ArrayList<AShapeCopyData>()

    /**
     * Returns the backing list itself, so changes to it go into this clipboard data.
     */
    fun copyDataList(): MutableList<AShapeCopyData> = copyDataList

    /** The first copied shape that can be pasted into [target]; null when none can. */
    fun findCopyData(target: ACParameterControllable): AShapeCopyData? = copyDataList.firstOrNull { it.canPasteTo(target) }

    /**
     * The shape of one copied object: its interpolated form (in the coordinates of its parent
     * deformer), its calculated form (on the canvas) and a weight for each of its points.
     *
     * @param containsWeightMap the weights come from a weighted point selection (otherwise all are 1)
     */
    @SerializableClass
    abstract class AShapeCopyData(
        interpolatedForm: ACForm,
        calculatedForm: ACForm,
        weights: FloatArray,
        containsWeightMap: Boolean
    ) {
        /**
         * Forms and weights are copied at construction, so later edits of the object do not change
         * the clipboard.
         */
        @Serialize
        private val interpolatedForm: ACForm = interpolatedForm.copy()

        @Serialize
        private val calculatedForm: ACForm = calculatedForm.copy()

        @Serialize
        private val weights: FloatArray = weights.copyOf()

        @Serialize
        private val containsWeightMap: Boolean = containsWeightMap

        /** Guid of the copied object. */
        @Serialize
        private val sourceGuid: Guid = interpolatedForm.source.guid

        /** Name of the copied object. */
        @Serialize
        private val sourceName: String = interpolatedForm.source.nameOrIdString

        /** Class of the copied object: its kind. */
        @Serialize
        private val sourceClassName: String = interpolatedForm.source.javaClass.name

        /** The kind of the copied object. */
        fun groupKey(): ACForm.FormGroup.Key = ACForm.FormGroup.Key(Class.forName(sourceClassName))

        /** Identifies the copied object: shapes of one object are one entry. */
        fun distinctKey(): Any = sourceGuid

        fun containsWeightMap(): Boolean = containsWeightMap

        /** Number of points of the copied form (counted while it is still bound to its object). */
        @Serialize
        private val pointCount: Int = interpolatedForm.allPointRef.size

        /** Whether the shape can go into [target]: an object of the same kind. */
        open fun canPasteTo(target: ACParameterControllable): Boolean = target.source.groupKey() == groupKey()

        /**
         * Uses the count taken at copy time, not the copied form.
         */
        fun hasSamePointSize(target: ACParameterControllable): Boolean = target.interpolatedForm.allPointRef.size == pointCount

        /**
         * The weight of each point. When the points are mirrored with their order, the weights
         * follow them.
         */
        fun weights(settings: PropertyList): FloatArray {
            // Weights are reversed only when a setting is flagged and both position and point
            // mirroring are on, the same condition under which convertedForm reverses the points.
            val reversePoints = settings.hasAnyFlagged() && ReflectSettings.activeState().let { it.isReflectPosition && it.isReflectPoint }
            // A copy either way, so callers may change the result.
            return if (reversePoints) weights.reversedArray() else weights.copyOf()
        }

        /** A copy of the copied form as it was. */
        fun copiedForm(): ACForm? = interpolatedForm.copy()

        /**
         * The copied form mirrored as [settings] tell, for [target]: the points are mirrored on
         * the canvas about the axis and placed in the coordinates of [target]'s parent deformer.
         */
        fun convertedForm(settings: PropertyList, target: ACParameterControllable): ACForm {
            val form = interpolatedForm.copy()
            // Rebound to target before any return, even when nothing is mirrored.
            form._source = target.source
            val reflect = ReflectSettings.activeState()
            // Without a flagged setting or position mirroring, the form is returned unmirrored.
            if (!settings.hasAnyFlagged() || !reflect.isReflectPosition) return form
            // The copied forms are not bound to an object (the clipboard holds them apart from it).
            val onCanvas = calculatedForm.copy().also { it._source = target.source }
            // Points are mirrored from the canvas form, then reversed when points are mirrored, so
            // that point i takes the mirror of the point at the opposite end.
            var mirrored = onCanvas.allPointRef.map { reflect.reflect(it.pos) }
            if (reflect.isReflectPoint) mirrored = mirrored.reversed()
            val refs = form.getAllPointRefEx(target.model)
            // Target points beyond the mirrored list keep their copied position; surplus mirrored
            // points are dropped.
            refs.forEachIndexed { i, ref -> mirrored.getOrNull(i)?.let { ref.moveToOnCanvas(it) } }
            return form
        }

        override fun toString(): String = sourceName
    }

    class ShapeCopy_ArtMeshPoint(interpolatedForm: ACForm, calculatedForm: ACForm, weights: FloatArray, containsWeightMap: Boolean) :
        AShapeCopyData(interpolatedForm, calculatedForm, weights, containsWeightMap)

    class ShapeCopy_WarpPoint(interpolatedForm: ACForm, calculatedForm: ACForm, weights: FloatArray, containsWeightMap: Boolean) :
        AShapeCopyData(interpolatedForm, calculatedForm, weights, containsWeightMap)

    class ShapeCopy_RotationPoint(interpolatedForm: ACForm, calculatedForm: ACForm, weights: FloatArray, containsWeightMap: Boolean) :
        AShapeCopyData(interpolatedForm, calculatedForm, weights, containsWeightMap)

    class ShapeCopy_ArtPath(interpolatedForm: ACForm, calculatedForm: ACForm, weights: FloatArray, containsWeightMap: Boolean) :
        AShapeCopyData(interpolatedForm, calculatedForm, weights, containsWeightMap)

    class ShapeCopy_Part(interpolatedForm: ACForm, calculatedForm: ACForm, weights: FloatArray, containsWeightMap: Boolean) :
        AShapeCopyData(interpolatedForm, calculatedForm, weights, containsWeightMap)

    class ShapeCopy_Alias(interpolatedForm: ACForm, calculatedForm: ACForm, weights: FloatArray, containsWeightMap: Boolean) :
        AShapeCopyData(interpolatedForm, calculatedForm, weights, containsWeightMap)
}
