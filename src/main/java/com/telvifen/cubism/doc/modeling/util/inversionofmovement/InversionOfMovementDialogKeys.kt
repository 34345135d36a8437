/*
 * Holds the option key strings for the inversion-of-movement dialog settings: horizontal and
 * vertical flags, the reference axis (canvas center, guide or rotation deformer), a guide index
 * and a deformer GUID.
 */
package com.telvifen.cubism.doc.modeling.util.inversionofmovement

import com.telvifen.ui.window.ModalDialog

/**
 * Adds no members of its own beyond the companion keys.
 */
class InversionOfMovementDialogKeys : ModalDialog() {
    /**
     * Each key is a fixed string in the companion, so callers can read or write the options
     * without creating a dialog instance.
     */
    companion object
    {
        // Optionのキー

        // 水平反転
        val horizontalKey = "InversionOfMovementDialog_isHorizontal"

        // 垂直反転
        val verticalKey = "InversionOfMovementDialog_isVertical"

        // 基準軸 キャンバス中心
        val radioUseModelCenterKey = "InversionOfMovementDialog_isRadioUseModelCenter"

        // 基準軸 ガイド
        val radioUseGuideKey = "InversionOfMovementDialog_isRadioUseGuide"

        // 基準軸 ガイドIndex
        val guideNoKey = "InversionOfMovementDialog_guideNo"

        // 基準軸 回転デフォーマ
        val radioUseRotationDeformerKey = "InversionOfMovementDialog_isRadioUseRotationDeformer"

        // 基準軸 設定された回転デフォーマのGUID
        val useDeformerGuidKey = "InversionOfMovementDialog_useDeformerGuid_STRING"
    }
}
