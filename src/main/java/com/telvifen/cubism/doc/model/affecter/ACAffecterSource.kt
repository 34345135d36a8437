/*
 * Base persistent data for affecters, narrowing guid and id to affecter types.
 */
package com.telvifen.cubism.doc.model.affecter

import com.telvifen.cubism.doc.model.ACParameterControllable
import com.telvifen.cubism.doc.model.ACParameterControllableSource
import com.telvifen.cubism.doc.model.id.CAffecterId
import com.telvifen.serialize.SerializableClass
import com.telvifen.type.CAffecterGuid

/**
 * アフェクタ（接着など）の永続データ: 変形の後の描画オブジェクトの形に作用する。
 */
@SerializableClass
abstract class ACAffecterSource : ACParameterControllableSource() {

    abstract override var guid: CAffecterGuid

    abstract override var id: CAffecterId

    /**
     * After the base reinit, an ACAffecter instance gets the current edit version so it no longer
     * looks stale; instances of other types are skipped.
     */
    override fun reinitInstance(instance: ACParameterControllable) {
        super.reinitInstance(instance)
        (instance as? ACAffecter)?.cached_editVersion = editVersion
    }
}
