/*
 * Function object that forwards a file and a flag to the model source's saveModel and returns its
 * Boolean result unchanged.
 */
package com.telvifen.cubism.doc.modeling

import com.telvifen.cubism.doc.model.CModelSource
import java.io.File

internal class SaveModelReference(
    private val receiver: CModelSource
) : (File, Boolean) -> Boolean {

    override fun invoke(p1: File, p2: Boolean): Boolean {
        return receiver.saveModel(p1, p2)
    }

}
