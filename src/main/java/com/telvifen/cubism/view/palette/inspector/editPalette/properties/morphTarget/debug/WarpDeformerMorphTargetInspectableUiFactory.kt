/*
 * Builds the three debug sections for a warp deformer and narrows each form getter to
 * CWarpDeformerForm. Each section's lambda calls its getter on demand, so the data shown is
 * whatever the deformer holds when the section reads it.
 */
package com.telvifen.cubism.view.palette.inspector.editPalette.properties.morphTarget.debug

import com.telvifen.cubism.doc.model.deformer.warp.CWarpDeformer
import com.telvifen.cubism.doc.model.deformer.warp.CWarpDeformerForm
import com.telvifen.inspector.InspectableClass

/**
 * [CWarpDeformer] のインスペクタブルUI。
 *
 */
@InspectableClass
class WarpDeformerMorphTargetInspectableUiFactory(
    override val obj: CWarpDeformer
) : ADeformerMorphTargetInspectableUiFactoty(obj) {


    private val baseKeyformInspectable = WarpDeformerDebugSection(KeyformType.BASE_KEYFORM) { getBaseKeyform() }

    private val diffFormInspectable = WarpDeformerDebugSection(KeyformType.DIFF_FORM) { getDiffForm() }

    private val calculatedFormInspectable = WarpDeformerDebugSection(KeyformType.CALCULATED_FORM) { getCalculatedForm() }

    /**
     * Must follow the three section properties, since setupWidget reads them through the section
     * getters.
     */
    init {
        setupWidget()
    }

    // 基準キーフォーム
    override fun getBaseKeyform(): CWarpDeformerForm? = super.getBaseKeyform() as? CWarpDeformerForm

    // 差分キーフォーム
    override fun getDiffForm(): CWarpDeformerForm? = super.getDiffForm() as? CWarpDeformerForm

    // 現在の形状
    override fun getCalculatedForm(): CWarpDeformerForm? = super.getCalculatedForm() as? CWarpDeformerForm

    // UI構築
    override fun setupWidget() {
        // Adds nothing to the base layout; a form of another type from any getter above yields
        // null rather than a cast exception.
        super.setupWidget()
    }

    override fun getBaseKeyformInspectable(): WarpDeformerDebugSection = baseKeyformInspectable

    override fun getDiffFormInspectable(): WarpDeformerDebugSection = diffFormInspectable

    override fun getCalculatedFormInspectable(): WarpDeformerDebugSection = calculatedFormInspectable
}
