package com.telvifen.inspector

import com.telvifen.serialize.DontObfuscate
import kotlin.reflect.KClass

/**
 * 浮動小数点数プロパティをインスペクタで編集するための定義アノテーション
 */
@DontObfuscate
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FIELD, AnnotationTarget.PROPERTY, AnnotationTarget.PROPERTY_GETTER, AnnotationTarget.PROPERTY_SETTER)
annotation class FloatDef(
	/** タイトル */
	val name: String = "__NOT_INITIALIZED__",

	/** 説明文 */
	val description: String = "__NOT_INITIALIZED__",

	/** 最小値 */
	val min: Float = -Float.MAX_VALUE,

	/** 最大値 */
	val max: Float = Float.MAX_VALUE,

	/** スライダーの刻み */
	val sliderStep: Float = 0.1f,

	/** 表示する小数点以下の桁数（-1 は自動） */
	val decimalPlace: Int = -1,

	/** 値の後ろに表示する単位 */
	val suffix: String = "",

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
	val targetClassForValidate: KClass<Float> = Float::class
)
