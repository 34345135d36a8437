/*
 * Maps each AutoDeformerPart to its translated display name, exposed both as an extension function
 * and as a top-level function for callers that prefer that form.
 */
package com.telvifen.cubism.doc.model.deformer.autoDeformerCreate

import app.text.Messages

/**
 * [AutoDeformerPart] に対応するローカライズされた名前を取得します。
 */
fun AutoDeformerPart.localizedName(): String = when (this) {
    // The when has no else branch, so adding a part to the enum requires a new case here.
    AutoDeformerPart.FACE -> Messages.translate("CUBI-1280")
    AutoDeformerPart.LEFT_EYE -> Messages.translate("CUB3-3567")
    AutoDeformerPart.RIGHT_EYE -> Messages.translate("CUB3-3568")
    AutoDeformerPart.LEFT_EYE_BALL -> Messages.translate("CUB3-3569")
    AutoDeformerPart.RIGHT_EYE_BALL -> Messages.translate("CUB3-3570")
    AutoDeformerPart.LEFT_BROW -> Messages.translate("CUB3-3571")
    AutoDeformerPart.RIGHT_BROW -> Messages.translate("CUB3-3572")
    AutoDeformerPart.LEFT_EAR -> Messages.translate("CUB3-3573")
    AutoDeformerPart.RIGHT_EAR -> Messages.translate("CUB3-3574")
    AutoDeformerPart.MOUTH -> Messages.translate("CUBI-1282")
    AutoDeformerPart.NOSE -> Messages.translate("CUBI-1283")
}

/**
 * [part] のローカライズされた名前（[localizedName] と同じ）。
 */
@JvmName("localizedNameOf")
fun localizedName(part: AutoDeformerPart): String = part.localizedName()
