package com.telvifen.cubism.doc.model.morphTarget

/**
 * モーフターゲット: あるパラメータのあるキーの値（[keyValue]）でのフォーム。[T] は自分の型。
 */
interface IKeyFormMorphTarget<T : IKeyFormMorphTarget<T>> {
    /** パラメータのキーの値 */
    val keyValue: Float?
}
