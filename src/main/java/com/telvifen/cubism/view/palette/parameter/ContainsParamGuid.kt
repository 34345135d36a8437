/*
 * Wraps a fixed parameter list as a predicate that reports whether any listed parameter has an
 * equal guid, so an empty list always yields false.
 */
package com.telvifen.cubism.view.palette.parameter

import com.telvifen.cubism.doc.model.param.CParameterSource
import com.telvifen.type.CParameterGroupEntryGuid

/** 指定Guidを持つパラメータがあるかどうか検索する */
internal class ContainsParamGuid(
    private val paramList: List<CParameterSource>
) : (CParameterGroupEntryGuid) -> Boolean {
    fun containsGuid(guid: CParameterGroupEntryGuid) =
        paramList.any { it.guid == guid }

    override fun invoke(guid: CParameterGroupEntryGuid): Boolean = containsGuid(guid)
}
