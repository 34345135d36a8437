package com.telvifen.graphics3d.component.sorting

/**
 * 描画順のレイヤー。
 *
 * レンダラーはまずレイヤーの [order] の昇順に、同じレイヤーの中では orderInLayer の昇順に描かれる。
 * 後に描かれるものが手前に見える。
 */
enum class SortingLayer(val order: Int) {
    /** 通常のオブジェクトより奥に描くもの */
    Back(-100),

    /** モデルなど通常のオブジェクト */
    Default(0),

    /** アニメーションのトラック */
    Track(100),

    /** 通常のオブジェクトより手前に描くもの */
    Front(200),

    /** 選択表示などのオーバーレイ */
    Overlay(300),

    /** 画面上のGUI。常に最前面 */
    Gui(400);

    /**
     * Returns the constant itself.
     */
    val instance: SortingLayer get() = this

    /**
     * レイヤー内の基準位置
     */
    enum class Layer {
        Base
    }

    companion object {
        /**
         * The same constant as Default.
         */
        val DEFAULT: SortingLayer get() = Default
    }
}
