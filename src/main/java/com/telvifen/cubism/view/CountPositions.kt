/*
 * Returns how many positions an art mesh form holds.
 */
package com.telvifen.cubism.view

import com.telvifen.cubism.doc.model.drawable.artMesh.CArtMeshForm

object CountPositions {
    fun countPositions(form: CArtMeshForm): Int {
        return form.positions.size
    }
}
