/*
 * Lists the deformer slots that automatic setup assigns meshes to, each with a label translated
 * once when the enum initializes. DeformerAssigner picks values from it, and AutoDeformerBuilder
 * keys its result map by it.
 */
package com.telvifen.cubism.doc.model.deformer.autoDeformerCreate

import app.text.Messages

/**
 * 自動デフォーマ作成で割り当て先となるデフォーマのコードと、その表示ラベルを表す。
 */
enum class DeformerTarget(val label: String) {
    /**
     * LOWER_BODY, BREATH, NECK and the arm rotations can be chosen by DeformerAssigner but are not
     * created by AutoDeformerBuilder.
     */
    LOWER_BODY(Messages.instance.translate("CUB3-3789")),
    UPPER_BODY_Z(Messages.instance.translate("CUB3-3787")),
    UPPER_BODY_Y(Messages.instance.translate("CUB3-3788")),
    BREATH(Messages.instance.translate("CUBI-1238")),
    RIGHT_ARM_ROT(Messages.instance.translate("CUB3-3790")),
    LEFT_ARM_ROT(Messages.instance.translate("CUB3-3791")),
    NECK_POS(Messages.instance.translate("CUB3-3792")),
    NECK(Messages.instance.translate("CUB3-3793")),
    FACE_ROT(Messages.instance.translate("CUB3-3794")),
    FACE(Messages.instance.translate("CUB3-3795")),
    NOSE(Messages.instance.translate("CUB3-3796")),
    MOUTH(Messages.instance.translate("CUB3-3797")),
    RIGHT_EAR(Messages.instance.translate("CUB3-3798")),
    LEFT_EAR(Messages.instance.translate("CUB3-3799")),
    RIGHT_EYE_BROWS(Messages.instance.translate("CUB3-3800")),
    RIGHT_EYE_BROWS_POS(Messages.instance.translate("CUB3-3801")),
    RIGHT_EYE_BROWS_ROT(Messages.instance.translate("CUB3-3802")),
    LEFT_EYE_BROWS(Messages.instance.translate("CUB3-3803")),
    LEFT_EYE_BROWS_POS(Messages.instance.translate("CUB3-3804")),
    LEFT_EYE_BROWS_ROT(Messages.instance.translate("CUB3-3805")),
    RIGHT_EYE(Messages.instance.translate("CUB3-3806")),
    RIGHT_EYE_BALL(Messages.instance.translate("CUB3-3807")),
    LEFT_EYE(Messages.instance.translate("CUB3-3808")),
    LEFT_EYE_BALL(Messages.instance.translate("CUB3-3809")),
    /**
     * The one label passed as a literal to Messages.instance.identity rather than a message key;
     * BACKGROUND meshes map here.
     */
    NOTHING(Messages.instance.identity("無し(ROOT)"));

    /**
     * Empty, but gives DeformerTarget a Companion object that extensions can target.
     */
    companion object
}
