/*
 * Looks up the key values a parameter has in a controllable source, choosing by source type
 * between the keyform grid and the morph target set. Both paths use the extended source only when
 * the flag is true and that source exists, and otherwise read the ordinary one.
 */
package com.telvifen.cubism.view.context

import com.telvifen.cubism.doc.model.ACParameterControllableSource
import com.telvifen.cubism.doc.model.param.CParameterSource
import com.telvifen.type.CColor
import com.telvifen.type.CParameterGuid

object ParameterKeyValues {
    val lock = Any()

    /** オニオンスキン */
    val overlayColor = CColor.overlayBaseColor().toPremultiplied(a = .5f)

    /** Key values of the parameter in the keyform source of the given type. */
    fun getKeyValues(
        source: ACParameterControllableSource,
        parameterGuid: CParameterGuid,
        targetKeyformSourceType: CParameterSource.Type,
        returnsNullIfOldEstimationDataExists: Boolean
    ): List<Float> {
        // The when covers both source types exhaustively, so adding a type forces a new branch
        // here.
        return when (targetKeyformSourceType) {
            CParameterSource.Type.NORMAL -> getNormalKeyValues(source, parameterGuid, returnsNullIfOldEstimationDataExists)
            CParameterSource.Type.MORPH_TARGET -> getMorphKeyValues(source, parameterGuid, returnsNullIfOldEstimationDataExists)
        }
    }


    /** Uses the extended keyform grid when requested and available. */
    private fun getNormalKeyValues(
        source: ACParameterControllableSource,
        parameterGuid: CParameterGuid,
        returnsNullIfOldEstimationDataExists: Boolean
    ): List<Float> {
        // The extended grid is used only if the flag is true and the grid is non-null; for
        // example, flag false always reads keyformGridSource.
        val keyformSource =
            if (returnsNullIfOldEstimationDataExists && source.extendedKeyformGridSourceIfAvailable != null)
                source.extendedKeyformGridSourceIfAvailable!!
            else
                source.keyformGridSource


        val info = keyformSource.findKeyformBinding(parameterGuid)

        // A parameter with no binding in the grid yields an empty list rather than null, and the
        // keys keep the binding's order.
        return info?.keys ?: emptyList()
    }

    /** Uses the extended morph target set when requested and available; keys are sorted. */
    private fun getMorphKeyValues(
        source: ACParameterControllableSource,
        parameterGuid: CParameterGuid,
        returnsNullIfOldEstimationDataExists: Boolean
    ): List<Float> {
        val morphSet =
            if (returnsNullIfOldEstimationDataExists && source.extendedKeyformMorphTargetSetIfAvailable != null)
                source.extendedKeyformMorphTargetSetIfAvailable!!
            else
                source.keyformMorphTargetSet

        // Unlike the grid path, morph keys are sorted ascending before they are returned.
        return morphSet.getKeys(parameterGuid)
            .sorted()
    }
}
