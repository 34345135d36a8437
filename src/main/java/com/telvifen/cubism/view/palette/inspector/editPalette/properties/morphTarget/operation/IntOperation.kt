package com.telvifen.cubism.view.palette.inspector.editPalette.properties.morphTarget.operation

/**
 * Int arithmetic wraps on overflow instead of throwing.
 */
class IntOperation : BinaryOperation<Int>() {

    // lhs に rhs を足した値を返す
    override fun add(lhs: Int, rhs: Int): Int {
        return lhs + rhs
    }

    // lhs から rhs を引いた値を返す
    override fun subtract(lhs: Int, rhs: Int): Int {
        return lhs - rhs
    }
}
