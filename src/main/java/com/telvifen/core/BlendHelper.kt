package com.telvifen.core

/**
 * 自分自身を weight 倍にする
 * this.parameterValue = this.parameterValue + (weight - 1) * this.parameterValue
 */
fun IBlendable.blendSelfMinusOne(weight: Float) {
    this.blend(this, weight - 1)
}

/**
 * 自分自身をコピーし、そのコピーを weight 倍にして返す
 */
fun IBlendable.copyAndScale(weight: Float): IBlendable {
    val result = this.deepCopy() as IBlendable
    result.blendSelfMinusOne(weight)
    return result
}
