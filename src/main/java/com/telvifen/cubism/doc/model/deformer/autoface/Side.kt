/*
 * Side of the face a part lies on; BaseFacePart mirrors RIGHT and symmetrizes CENTER parts.
 */
package com.telvifen.cubism.doc.model.deformer.autoface

enum class Side {
    LEFT,
    RIGHT,
    CENTER
}
