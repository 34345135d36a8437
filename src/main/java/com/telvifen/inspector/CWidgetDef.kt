package com.telvifen.inspector

import com.telvifen.serialize.DontObfuscate
import com.telvifen.ui.CWidget
import kotlin.reflect.KClass

/**
 * ウィジェットのプロパティを、ウィジェットを選ぶ UI で編集するための定義アノテーション
 */
@DontObfuscate
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FIELD, AnnotationTarget.PROPERTY, AnnotationTarget.PROPERTY_GETTER, AnnotationTarget.PROPERTY_SETTER)
annotation class CWidgetDef(
	/** タイトル */
	val name: String = "__NOT_INITIALIZED__",

	/** 説明文 */
	val description: String = "__NOT_INITIALIZED__",

	/** ラベルの配置位置 */
	val labelPlacement: LabelPlacement = LabelPlacement.AUTO,

	/** 編集フォームのラベルを表示しない。 */
	val hideLabel: Boolean = false,

	/** 読み取り専用かどうか。 */
	val `const`: Boolean = false,

	/** デバッグ時のみ表示するか。 */
	val debugOnly: Boolean = false,

	/** フォーム上に表示する場合の順序 */
	val order: Int = 10000,

	/** フォームアニメーション編集中は編集できないか。 */
	val formAnimationLock: Boolean = false,

	/** 付与できるプロパティの型（検証用） */
	val targetClassForValidate: KClass<CWidget> = CWidget::class
)
