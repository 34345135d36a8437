/*
 * Base runtime instance of an affecter, taking its GUID and ID from its source. It records the
 * source's edit version when built, so a stale instance can be told apart, and the source's
 * reinitInstance refreshes that record.
 */
package com.telvifen.cubism.doc.model.affecter

import com.telvifen.cubism.doc.model.ACParameterControllable
import com.telvifen.cubism.doc.model.CModel
import com.telvifen.cubism.doc.model.id.CAffecterId
import com.telvifen.serialize.DontSerialize
import com.telvifen.type.CAffecterGuid

/**
 * アフェクタの実行時のインスタンス。
 */
abstract class ACAffecter : ACParameterControllable {

    constructor() : super()

    constructor(model: CModel, source: ACAffecterSource) : super(model, source) {
        // Records the edit version current at construction, for later comparison with the source's
        // count.
        cached_editVersion = source.editVersion
    }

    override val source: ACAffecterSource
        get() = get_source() as ACAffecterSource

    override val guid: CAffecterGuid
        get() = source.guid

    override val id: CAffecterId
        get() = source.id

    /** 補間したフォーム（アフェクタは接着だけなので接着のフォーム） */
    abstract override val interpolatedForm: com.telvifen.cubism.doc.model.affecter.glue.CGlueForm

    /** 作ったときのソースの編集の回数（古ければ作り直す） */
    @DontSerialize
    @Transient
    @get:JvmName("cached_editVersion_")
    @set:JvmName("cached_editVersion_")
    var cached_editVersion: Int = 0

    /**
     * An explicit getter is needed because the property accessors are renamed with JvmName.
     */
    fun getCached_editVersion(): Int = cached_editVersion
}
