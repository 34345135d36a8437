/*
 * Common contract for parameters and parameter groups, so a group's child list can hold both kinds
 * behind one GUID type and one setup call.
 */
package com.telvifen.cubism.doc.model.param.group

import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.type.CParameterGroupEntryGuid

/**
 * パラメータのツリーの要素: パラメータ（CParameterSource）かパラメータグループ（[CParameterGroup]）。
 */
interface ICParameterGroupEntry {
    val guid: CParameterGroupEntryGuid

    fun getName(): String

    /** モデルに結ぶ */
    fun setup(modelSource: CModelSource)
}

/** 名前（[ICParameterGroupEntry.getName]） */
val ICParameterGroupEntry.name: String
    get() = getName()
