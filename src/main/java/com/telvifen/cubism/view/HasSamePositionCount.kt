/*
 * Compares the position list sizes of two art mesh forms and returns true when they are equal; the
 * positions themselves are not compared.
 */
package com.telvifen.cubism.view

import com.telvifen.cubism.doc.model.drawable.artMesh.CArtMeshForm

class HasSamePositionCount(private val oldForm: CArtMeshForm, private val updateForm: CArtMeshForm ){
    fun hasSamePositionCount(): Boolean {
        val n = oldForm.positions.size
        val n2 = updateForm.positions.size
        return n == n2
    }
}
