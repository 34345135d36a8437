/*
 * A mutable 2D point carrying a type and a pointUid; the type can change after creation while
 * pointUid stays fixed. copyPoint makes a separate point with the same position, type and uid.
 */
package com.telvifen.graphics3d.editableMesh

import com.telvifen.graphics3d.type.GVector2

/**
 * 編集可能メッシュの頂点。位置に加えて種類と、メッシュ内で一意の番号 [pointUid] を持つ。
 */
class MPoint2(x: Float = 0f, y: Float = 0f, type: PointType = PointType.NORMAL, val pointUid: Int = -1) : GVector2(x, y) {

    /** 頂点の種類 */
    enum class PointType {
        /** ユーザーが置いた点 */
        NORMAL,

        /** 自動生成した点 */
        AUTO
    }

    @get:JvmName("type_")
    var type: PointType = type

    fun getType(): PointType = type

    fun copyPoint(): MPoint2 = MPoint2(x, y, type, pointUid)

    override fun toString(): String = "MPoint2(#$pointUid %.2f, %.2f %s)".format(x, y, type)
}
