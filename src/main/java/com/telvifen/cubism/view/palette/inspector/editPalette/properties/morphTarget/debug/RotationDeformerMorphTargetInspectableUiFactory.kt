/*
 * Builds the three debug sections for a rotation deformer and narrows each form getter to
 * CRotationDeformerForm. Each section holds a lambda that calls its getter, so the form is read
 * whenever the section asks for it, not at construction.
 */
package com.telvifen.cubism.view.palette.inspector.editPalette.properties.morphTarget.debug

import com.telvifen.cubism.doc.model.deformer.rotation.CRotationDeformer
import com.telvifen.cubism.doc.model.deformer.rotation.CRotationDeformerForm
import com.telvifen.inspector.InspectableClass

/**
 * [CRotationDeformer] のインスペクタブルUI。
 *
 */
@InspectableClass
class RotationDeformerMorphTargetInspectableUiFactory(
    override val obj: CRotationDeformer
) : ADeformerMorphTargetInspectableUiFactoty(obj) {

    private val baseKeyformInspectable = RotationDeformerDebugSection(KeyformType.BASE_KEYFORM) { getBaseKeyform() }

    private val diffFormInspectable = RotationDeformerDebugSection(KeyformType.DIFF_FORM) { getDiffForm() }

    private val calculatedFormInspectable = RotationDeformerDebugSection(KeyformType.CALCULATED_FORM) { getCalculatedForm() }

    /**
     * Must come after the three section properties above, because setupWidget reads them through
     * the section getters and earlier placement would find them still uninitialised.
     */
    init {
        setupWidget()
    }

    /**
     * A form of any other type yields null through the safe cast instead of throwing.
     */
    override fun getBaseKeyform(): CRotationDeformerForm? = super.getBaseKeyform() as? CRotationDeformerForm

    override fun getDiffForm(): CRotationDeformerForm? = super.getDiffForm() as? CRotationDeformerForm

    override fun getCalculatedForm(): CRotationDeformerForm? = super.getCalculatedForm() as? CRotationDeformerForm

    // セクションを取得する
    // 基準キーフォーム
    override fun getBaseKeyformInspectable(): RotationDeformerDebugSection = baseKeyformInspectable

    // 差分キーフォーム
    override fun getDiffFormInspectable(): RotationDeformerDebugSection = diffFormInspectable

    // 現在の形状
    override fun getCalculatedFormInspectable(): RotationDeformerDebugSection = calculatedFormInspectable
}
