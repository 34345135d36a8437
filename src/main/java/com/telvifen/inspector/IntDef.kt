package com.telvifen.inspector

import com.telvifen.inspector.simpleInspectors.CInspector_Int
import com.telvifen.serialize.DontObfuscate
import kotlin.reflect.KClass

/**
 * 整数プロパティをインスペクタで編集するための定義アノテーション
 */
@DontObfuscate
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FIELD, AnnotationTarget.PROPERTY, AnnotationTarget.PROPERTY_GETTER, AnnotationTarget.PROPERTY_SETTER)
annotation class IntDef(
	/** タイトル */
	val name: String = "__NOT_INITIALIZED__",

	/** 説明文 */
	val description: String = "__NOT_INITIALIZED__",

	/** 最小値 */
	val min: Int = Int.MIN_VALUE,

	/** 最大値 */
	val max: Int = Int.MAX_VALUE,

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

	/** 編集に使うインスペクタ（IntDef ひとつを受け取るコンストラクタを持つこと） */
	val inspector: KClass<*> = CInspector_Int::class,

	/** 付与できるプロパティの型（検証用） */
	val targetClassForValidate: KClass<Int> = Int::class
)
