/*
 * Compares two art path forms by the length of their position lists only, returning true when the
 * lengths match.
 */
package com.telvifen.cubism.view

import com.telvifen.cubism.doc.model.drawable.artPath.CArtPathForm

class HasSamePositionCountPath(private val form: CArtPathForm, private val otherForm: CArtPathForm) {
    fun hasSamePositionCountPath() : Boolean {
        val n = form.positions.size
        val n2 = otherForm.positions.size
        return n == n2
    }
}
