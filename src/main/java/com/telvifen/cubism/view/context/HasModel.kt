/*
 * Exposes the CModel that an implementing type works on.
 */
package com.telvifen.cubism.view.context

import com.telvifen.cubism.doc.model.CModel

interface HasModel {
    val model: CModel
}
