/*
 * Reference to one grid point of a warp keyform that reads and moves the point in the deformer's
 * local coordinates. It holds the source, the point index, a positions array and, optionally, the
 * keyform. When a keyform is held, reads and writes go to its current positions array, so a
 * replaced array is still followed; otherwise they go to the stored array. Moves blend toward the
 * target by weight and report the change through the source's onModified.
 */
package com.telvifen.cubism.doc.model.deformer.warp

import com.telvifen.doc.selection.IPointRef
import com.telvifen.graphics3d.type.GVector2

/**
 * ワープデフォーマのキーフォームの格子点 [getIndex] への参照。位置はデフォーマの親のローカル座標。
 *
 * [getOriginalPoints] は編集を始めたときの点の位置（動かす量を元の位置から測るときに使う）。
 */
open class WarpPointRef : IPointRef {

    private var _source: CWarpDeformerSource? = null
    private var _index: Int = 0
    /**
     * Used only when keyForm is null.
     */
    private var points: FloatArray? = null
    private var keyForm: CWarpDeformerForm? = null
    private var originalPoints: FloatArray? = null

    /**
     * pos, owner and moves need _source and either points or keyForm, and only the other
     * constructors set these.
     */
    constructor()

    constructor(source: CWarpDeformerSource, index: Int, points: FloatArray, keyForm: CWarpDeformerForm?, originalPoints: FloatArray?) {
        _source = source
        _index = index
        this.points = points
        this.keyForm = keyForm
        this.originalPoints = originalPoints
    }

    /**
     * Shares the keyform's current array and starts with no original points.
     */
    constructor(source: CWarpDeformerSource, index: Int, keyForm: CWarpDeformerForm) :
            this(source, index, keyForm.positions, keyForm, null)

    open fun getSource(): CWarpDeformerSource? = _source

    fun getDeformerSource(): CWarpDeformerSource? = _source

    /** 点の持ち主のデフォーマ */
    fun getDeformer(): CWarpDeformerSource = _source!!

    fun getIndex(): Int = _index

    fun getPoints(): FloatArray? = points

    fun getKeyForm(): CWarpDeformerForm? = keyForm

    fun getOriginalPoints(): FloatArray? = originalPoints

    fun setOriginalPoints(points: FloatArray?) {
        originalPoints = points
    }

    /** 点の位置（いまのキーフォームの配列を読む） */
    override val pos: GVector2
        get() {
            val p = currentPoints()
            // Point i is at 2i and 2i+1. For example, index 7 reads 14 and 15.
            return GVector2(p[_index * 2], p[_index * 2 + 1])
        }

    override val owner: Any
        get() = _source!!

    /** キーフォームが配列を置き換えていれば、新しい配列を使う */
    private fun currentPoints(): FloatArray = keyForm?.positions ?: points!!

    override fun moveToOnLocal(posOnLocal: GVector2, weight: Float) {
        val p = currentPoints()
        // Weight 1 moves onto the target. The array is written in place, so every ref and form
        // that shares it sees the move.
        p[_index * 2] += (posOnLocal.x - p[_index * 2]) * weight
        p[_index * 2 + 1] += (posOnLocal.y - p[_index * 2 + 1]) * weight
        // Skipped when there is no source.
        _source?.onModified()
    }

    /**
     * Equal only for the same source, index and keyform instance. hashCode leaves keyForm out,
     * which still gives equal refs equal hashes.
     */
    override fun equals(other: Any?): Boolean =
        other is WarpPointRef && other._source === _source && other._index == _index && other.keyForm === keyForm

    override fun hashCode(): Int = (_source?.hashCode() ?: 0) * 31 + _index

    override fun toString(): String = "WarpPointRef(#$_index @ ${_source?.nameOrIdString})"
}
