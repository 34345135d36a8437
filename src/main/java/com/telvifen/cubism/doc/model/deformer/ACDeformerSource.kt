/*
 * Base for stored deformer data. It keeps a transient counter of shape-configuration changes, and
 * each deformer instance copies that counter when it is reinitialized. It finds the objects that
 * target this deformer by scanning all objects of the model. It chooses the keyform coordinate
 * type from whether the deformer sits on the root.
 */
package com.telvifen.cubism.doc.model.deformer

import com.telvifen.cubism.doc.model.ACParameterControllable
import com.telvifen.cubism.doc.model.ACParameterControllableSource
import com.telvifen.cubism.doc.model.id.CDeformerId
import com.telvifen.doc.CoordType
import com.telvifen.serialize.DontSerialize
import com.telvifen.serialize.SerializableClass
import com.telvifen.type.CDeformerGuid

/**
 * デフォーマの永続データ: 子（ターゲットにしているオブジェクト）を自分の形に沿って動かす。
 * 点や変換はサブクラス（ワープ・回転）が持つ。
 */
@SerializableClass
abstract class ACDeformerSource : ACParameterControllableSource() {

    abstract override var guid: CDeformerGuid

    abstract override var id: CDeformerId

    /** 形の構成（格子の分割数など）が変わるたびに増える。古いインスタンスは作り直す */
    @DontSerialize
    @Transient
    @get:JvmName("updateVersion_")
    var updateVersion: Int = 0
        private set

    fun getUpdateVersion(): Int = updateVersion

    /** 形の構成が変わったことを記録する */
    fun incrementUpdateVersion() {
        updateVersion++
    }

    /** このデフォーマをターゲットにしているオブジェクト */
    val deformerChildren: List<ACParameterControllableSource>
        get() = _modelSource?.allObjects?.filter { it.targetDeformerGuid == guid } ?: emptyList()

    /** キーフォームの座標の種類: ルートではキャンバス、そうでなければ親のデフォーマのローカル座標 */
    @get:JvmName("coordType_")
    val coordType: CoordType
        get() = if (isOnRoot()) CoordType.canvas() else CoordType.deformerLocal()

    fun getCoordType(): CoordType = coordType

    /**
     * After the base reinit, a deformer instance records the counter value it was built from;
     * instances of other kinds only get the base reinit.
     */
    override fun reinitInstance(instance: ACParameterControllable) {
        super.reinitInstance(instance)
        (instance as? ACDeformer)?.copiedUpdateVersion = updateVersion
    }
}
