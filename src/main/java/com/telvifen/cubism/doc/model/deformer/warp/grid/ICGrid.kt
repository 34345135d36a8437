package com.telvifen.cubism.doc.model.deformer.warp.grid

import com.telvifen.core.IBlendable
import com.telvifen.cubism.doc.model.deformer.warp.grid.boxGrid.CBox
import com.telvifen.doc.selection.IPointRef
import com.telvifen.doc.selection.VectorTransform
import com.telvifen.graphics3d.type.GRectF
import com.telvifen.graphics3d.type.GVector2

/**
 * 変形グリッド: 単位正方形 (s, t) ∈ [0,1]² を平面上の曲面に写す。
 *
 * [getPt] が (s, t) から平面上の点を、[get01] がその逆を求める。グリッドの外の点は
 * [getGridExtend] の拡張グリッドで扱う。
 */
interface ICGrid : IBlendable {

    /** 拡張グリッド（[update] が true なら、グリッドの変更を反映し直す） */
    fun getGridExtend(update: Boolean): GridExtender

    /** [tgrid] と補間できる（同じ形の）とき true */
    fun canInterpolate(tgrid: ICGrid): Boolean

    /** [pin] にもっとも近い点（点は [trans] で変換した位置で比べる） */
    fun getNearestPointRef(pin: GVector2, trans: VectorTransform, target: Boolean): IPointRef? =
        getAllPointRef(trans, target).minByOrNull { it.pos.distance(pin) }

    /** 編集できる点（位置は [trans] で変換したもの） */
    fun getAllPointRef(trans: VectorTransform, target: Boolean): List<IPointRef>

    /** 別のグリッドの点 [point] に対応するこのグリッドの点 */
    fun getCompatiblePointRef(point: IPointRef, trans: VectorTransform): IPointRef?

    /** 平面上の点 (px, py) のグリッド座標 (s, t)。グリッドの内側に無ければ null */
    fun get01(px: Float, py: Float, ret: FloatArray): FloatArray?

    /** グリッド座標 (s01, t01) の平面上の点 */
    fun getPt(s01: Float, t01: Float, ret: FloatArray): FloatArray?

    /** グリッドを囲む矩形 */
    fun getBoundsRect(): GRectF

    /** 点が変わったことを記録する（キャッシュを作り直させる） */
    fun setDirty()

    /** 時刻 [lastMiliSec] の後に変わったとき true */
    fun isUpdated(lastMiliSec: Long): Boolean

    /** デバッグ出力 */
    fun dump() {
        // By default this prints toString. CSimpleGrid overrides it to print its points.
        println(this)
    }

    /** 点の状態を調べる（調べることのないグリッドでは何もしない） */
    fun verify() {
    }

    companion object {
        /**
         * Every call to emptyGrid returns this same instance. A change made to it is therefore
         * seen by every caller.
         */
        private val EMPTY: ICGrid = CBox()

        /** 点を持たないグリッド（未設定を表す） */
        fun emptyGrid(): ICGrid = EMPTY
    }
}

/** グリッドを囲む矩形 */
val ICGrid.boundsRect: GRectF
    get() = getBoundsRect()
