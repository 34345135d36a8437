/*
 * Handler for one alias source. It returns that source and a single selection built with this
 * handler, so getSelection always yields the same CAliasSelection.
 */
package com.telvifen.cubism.doc.model.alias

import com.telvifen.cubism.doc.model.ACParameterControllableHandler
import com.telvifen.cubism.doc.model.ACParameterControllableSource
import com.telvifen.cubism.doc.selection.ACParameterControllableSelection

/**
 * エイリアスの編集（設定とキーフォームの Undo）。エイリアスそのものは画面上で直接には選ばない。
 */
class AliasHandler(private val aliasSource: CAliasSource) : ACParameterControllableHandler() {

    /**
     * Built during construction with this, so the selection's handler is always this object.
     */
    private val aliasSelection = CAliasSelection(this)

    override fun getSource(): ACParameterControllableSource = aliasSource

    override fun getSelection(): ACParameterControllableSelection = aliasSelection
}
