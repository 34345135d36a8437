/*
 * Lays out three debug sections for a parameter-controllable object in a vertical box: the
 * difference form, the base keyform and the calculated form. Subclasses supply the three sections
 * and must call setupWidget once those sections exist. The form getters here supply each section
 * with its data. updateWidget only asks each section to refresh and leaves the built layout as it
 * is.
 */
package com.telvifen.cubism.view.palette.inspector.editPalette.properties.morphTarget.debug

import com.telvifen.cubism.doc.model.ACForm
import com.telvifen.cubism.doc.model.ACParameterControllable
import com.telvifen.cubism.doc.model.morphTarget.KeyFormMorphTarget
import com.telvifen.cubism.doc.model.morphTarget.MorphTargetApplier
import com.telvifen.inspector.AInspectableUiFactory
import com.telvifen.inspector.InspectableClass
import com.telvifen.ui.container.CVBox

/**
 * ParameterControl を継承するクラスのベースクラス。
 * MorphTargetInspector毎に異なるUIをレイアウトする。
 *
 */
@InspectableClass
abstract class AParameterControllableMorphTargetInspectableUiFactory(
    open val obj: ACParameterControllable
) : AInspectableUiFactory<AParameterControllableMorphTargetInspectable>() {

    /**
     * UIを表すウィジェット。
     */
    override val widget: CVBox = CVBox()

    /**
     * 基準キーフォームのインスペクタブルを返す。
     */
    internal abstract fun getBaseKeyformInspectable(): DebugSectionBase

    /**
     * 差分キーフォームのインスペクタブルを返す。
     */
    internal abstract fun getDiffFormInspectable(): DebugSectionBase

    /**
     * 現在の形状のインスペクタブルを返す。
     */
    internal abstract fun getCalculatedFormInspectable(): DebugSectionBase

    // 各フォーム情報を取得する
    protected open fun getBaseKeyform(): ACForm? = KeyFormMorphTarget.baseKeyformOf(obj.source)

    /**
     * Returns null unless a base keyform and a current keyform both exist and the current keyform
     * is a morph target; only then is the difference computed from the two.
     */
    protected open fun getDiffForm(): ACForm? {
        val baseKeyform = getBaseKeyform() ?: return null
        val currentKeyform = obj.currentKeyform ?: return null
        if (!currentKeyform.isMorphTarget()) {
            return null
        }
        return MorphTargetApplier.diff(baseKeyform, currentKeyform)
    }

    protected open fun getCalculatedForm(): ACForm? = obj.calculatedForm

    // UI構築
    protected open fun setupWidget() {
        // Sections are added in the order difference, base, calculated, which sets the on-screen
        // order, while updateWidget refreshes them in a different order (base first).
        widget.apply {
            +getDiffFormInspectable().container
            +getBaseKeyformInspectable().container
            +getCalculatedFormInspectable().container
        }
    }

    override fun updateWidget() {
        // 内容の更新のみ。UI構築はしない
        getBaseKeyformInspectable().refreshForm()
        getDiffFormInspectable().refreshForm()
        getCalculatedFormInspectable().refreshForm()
    }
}
