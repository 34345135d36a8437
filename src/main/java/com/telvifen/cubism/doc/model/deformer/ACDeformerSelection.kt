/*
 * Gives deformer selections their source typed as an ACDeformerSource; the cast in the getter
 * throws if the selection holds any other kind of source.
 */
package com.telvifen.cubism.doc.model.deformer

import com.telvifen.cubism.doc.selection.ACParameterControllableSelection

/**
 * デフォーマの選択状態（選んだデフォーマと、その上で選んだ点）。
 */
abstract class ACDeformerSelection : ACParameterControllableSelection() {
    val deformerSource: ACDeformerSource
        get() = source as ACDeformerSource
}
