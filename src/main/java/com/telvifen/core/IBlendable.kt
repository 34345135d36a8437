/*
 * Blendable objects act as weighted accumulators: blend adds that, scaled by the weight, into
 * this, and zero, interpolate and blendPair are built from it.
 */
package com.telvifen.core

/** ブレンド可能オブジェクトのインターフェース */
interface IBlendable : ICopyable {

    /** thatブレンドしたものを、自分自身にブレンド */
    fun blend(that: IBlendable, weightOfThat: Float)

    /** スクラッチパッド的な自分の初期化 */
    fun zero(): IBlendable {
        // 自分自身を -1 倍して足し込むことで 0 にする
        blend(this, -1f)
        return this
    }

    /** 正規化(ノーマライズ)が必要なオブジェクトは、ここをオーバーライドする */
    fun postBlend() {
    }

    /**
     * Snapshots this into a before zero wipes it; with weightOfB 0.25 the result is 0.75·a +
     * 0.25·b, then postBlend.
     */
    fun interpolate(b: IBlendable, weightOfB: Float) {
        val a = deepCopy() as IBlendable

        // ブレンドメイン処理
        zero()                               // スクラッチパッド的な自分の初期化
        blend(a, 1 - weightOfB)  // ブレンド
        blend(b, weightOfB)

        postBlend()                          // 各クラス固有の後処理
    }

    companion object {
        /** a を weightOfA 倍したコピーに、b を weightOfB でブレンドして返す */
        fun blendPair(a: IBlendable, b: IBlendable, weightOfA: Float, weightOfB: Float): IBlendable {

            val result = a.copyAndScale(weightOfA)
            result.blend(b, weightOfB)

            return result
        }
    }
}
