package com.telvifen.cubism.doc.modeling.ui.template

import com.telvifen.cubism.doc.modeling.ui.template.pair.TemplatePairSet
import com.telvifen.cubism.doc.modeling.ui.template.settings.ClippingSettings
import com.telvifen.cubism.doc.modeling.ui.template.settings.TemplateSettings
import com.telvifen.type.CAffine
import com.telvifen.type.CDeformerGuid

/**
 * テンプレート適用の状態を持つもの: the template, the model it is applied to, where the template is
 * placed on that model, the pairs of art meshes, and the settings the application follows.
 */
interface TemplateHost {
    /** 適用処理中 */
    var isBusy: Boolean

    val settings: TemplateSettings

    /** Meshes generated for destination art meshes, kept across applications by source guid. */
    val meshCache: HashMap<String, Any>

    /** テンプレートの配置: maps template canvas coordinates onto the destination canvas. */
    val affine: CAffine

    /**
     * Function form of the affine property; it returns the same object.
     */
    fun affine(): CAffine = affine

    /** テンプレート (null until one is chosen) */
    fun template(): ModelTemplate?

    /** テンプレートを適用されるモデル */
    fun destination(): ModelTemplate?

    /** 現在のアートメッシュの組 */
    fun pairs(): TemplatePairSet

    /**
     * The clipping part of the settings the application follows.
     */
    fun clippingSettings(): ClippingSettings

    /** The template's top deformer, the one the placement is applied to. */
    fun topDeformerGuid(): CDeformerGuid
}
