package com.telvifen.core

/** deep copy と UnDo に対応したデータクラス */
interface ICopyableForUndo<T> : ICopyable {

    /** UnDo 対象の元データ */
    fun getOriginalData(): T?

}
