package com.telvifen.cubism.view.palette.inspector.editPalette.properties.morphTarget.operation

/**
 * Uses plain float arithmetic, with no clamping and no rounding beyond IEEE.
 */
class FloatOperation : BinaryOperation<Float>() {

    // lhs に rhs を足した値を返す
    override fun add(lhs: Float, rhs: Float): Float {
        return lhs + rhs
    }

    // lhs から rhs を引いた値を返す
    override fun subtract(lhs: Float, rhs: Float): Float {
        return lhs - rhs
    }
}
