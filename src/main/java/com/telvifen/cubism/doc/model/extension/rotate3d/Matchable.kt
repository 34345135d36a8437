/*
 * A single predicate deciding whether a grid keyform is selected.
 */
package com.telvifen.cubism.doc.model.extension.rotate3d

import com.telvifen.cubism.doc.model.interpolator.KeyformOnGrid

/**
 * グリッドのキーフォームを選ぶ条件。
 */
interface Matchable {
    fun matches(grid: KeyformOnGrid): Boolean
}
