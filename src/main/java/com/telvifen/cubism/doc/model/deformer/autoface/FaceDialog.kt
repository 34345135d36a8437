/*
 * Builds the modeless slider window for the automatic face deformer, with one panel per partMap
 * entry in the map's iteration order. Each panel has a title and the primary and secondary sliders
 * owned by its FaceContext; the brow panel also has a checkbox tying its primary slider to the
 * eye. The window is built and laid out once, when the instance is created, and show only displays
 * it. Confirming or closing disposes the window and shows the parent again, while setVisible
 * closes it without reopening the parent.
 */
package com.telvifen.cubism.doc.model.deformer.autoface

import app.text.Messages
import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.ui.container.CHBox
import com.telvifen.ui.container.CSpacer
import com.telvifen.ui.container.CVBox
import com.telvifen.ui.control.CCheckBox
import com.telvifen.ui.control.CLabel
import com.telvifen.ui.window.AppDialog
import com.telvifen.ui.window.BoundsKeyManager
import com.telvifen.ui.window.WindowModality
import com.telvifen.util.GuiUtils

internal class FaceDialog(
    private val parentDialog: AppDialog?,
    val pack: CECompletePack,
    val modelSource: CModelSource,
    private val partMap: Map<FaceSliderPart, FaceContext>,
    private val alternateLabels: Boolean
) {

    companion object {
        /**
         * This text is translated once for all instances, since it lives in the companion object.
         */
        private val browLabel = Messages.instance.translate("CUB3-3579")

    }

    private val dialog: AppDialog = AppDialog.Builder(GuiUtils.getCFrame()).apply {
        setTitle(Messages.instance.translate("CUB3-3578"))
        okButton { true }
    }.build().also { dialog ->
            dialog.setMainWidget(buildContent())

            dialog.getDialog().apply {
                pack()
                // Because the window is modeless, other windows stay usable while the sliders are
                // on screen.
                getJDialog().modalityType = WindowModality.MODELESS.toAwtModality()
                GuiUtils.bringWindowsToFront(this)
            }

            // OK and close run the same steps: dispose this window, redisplay the parent under its
            // own bounds key, then return true.
            dialog.setOkCondition {
                dialog.getDialog().dispose()
                parentDialog?.show(BoundsKeyManager.BoundsKey.AutoMoveFaceDeformerDialog)
                true
            }

            dialog.setCloseCondition {
                dialog.getDialog().dispose()
                parentDialog?.show(BoundsKeyManager.BoundsKey.AutoMoveFaceDeformerDialog)
                true
            }
        }

    /** ダイアログを表示します。 */
    fun show() {
        dialog.show(BoundsKeyManager.BoundsKey.AutoFaceDeformerSliderDialog)
    }

    /**
     * 全てのダイアログを非表示にします。
     * @param includeParent 親ダイアログも非表示にする場合は true
     */
    fun setVisible(includeParent: Boolean) {
        dialog.close()
        if (includeParent) parentDialog?.close()
    }

    /** メインコンテンツを構築します。 */
    private fun buildContent(): CHBox {
        return CHBox().apply {
            + CSpacer(10)
            + CVBox().apply {
                + CSpacer(height = 10)
                partMap.values.forEach { part -> + buildPartPanel(part) }
                + CSpacer(height = 10)
            }
            + CSpacer(10)
        }
    }

    /** パーツパネルを構築します。 */
    private fun buildPartPanel(part: FaceContext): CVBox {
        return CVBox().apply {
            + CLabel(labelFor(part.partType)).apply { setFontSize(15) }

            if (part.partType == FaceSliderPart.BROW) {
                + CCheckBox(browLabel).apply {
                    // The box starts checked, but the primary slider's enabled state comes from
                    // the FaceContext; the checkbox changes it only when toggled.
                    setSelected(true)
                    addOnAction {
                        // Checking disables the brow primary slider and copies the eye primary
                        // value into it, for example eye at 12 gives brow 12. Unchecking enables
                        // the slider and keeps its value. With no EYE entry in partMap, the copy
                        // is skipped.
                        part.setPrimaryEnabled(!isSelected())
                        if (isSelected()) {
                            partMap[FaceSliderPart.EYE]?.let { eyePart ->
                                part.setPrimaryValue(eyePart.getPrimaryValue())
                            }
                        }
                    }
                }
            }

            + CSpacer(height = 5)
            + buildSliderRow(part)
            + CSpacer(height = 20)
        }
    }

    /** パーツの表示名を取得します。 */
    private fun labelFor(part: FaceSliderPart): String {
        // The when has no else branch, so it must name every FaceSliderPart to compile.
        return when (part) {
            FaceSliderPart.FACE -> Messages.instance.translate("CUBI-1280")
            FaceSliderPart.EYE -> Messages.instance.translate("CUBI-1281")
            FaceSliderPart.BROW -> Messages.instance.translate("CUBI-1297")
            FaceSliderPart.EAR -> Messages.instance.translate("CUBI-1284")
            FaceSliderPart.MOUTH -> Messages.instance.translate("CUBI-1282")
            // Both nose entries share one base text and differ only in the parenthesized suffix,
            // whose key also depends on alternateLabels.
            FaceSliderPart.NOSE_MINUS -> String.format(
                Messages.instance.translate("CUBI-1283") + " (%s)",
                Messages.instance.translate(if (alternateLabels) "CUBI-1117" else "CUBI-1118")
            )
            FaceSliderPart.NOSE_PLUS -> String.format(
                Messages.instance.translate("CUBI-1283") + " (%s)",
                Messages.instance.translate(if (alternateLabels) "CUBI-1116" else "CUBI-1120")
            )
        }
    }

    /** スライダー行を構築します。 */
    private fun buildSliderRow(part: FaceContext): CHBox {
        // The primary column is on the left and the secondary on the right, each with its value
        // label above its slider.
        return CHBox().apply {
            + CSpacer(10)
            + CVBox().apply {
                + part.getPrimarySlider().valueLabel
                + part.getPrimarySlider().slider
            }
            + CSpacer(20)
            + CVBox().apply {
                + part.getSecondarySlider().valueLabel
                + part.getSecondarySlider().slider
            }
        }
    }
}
