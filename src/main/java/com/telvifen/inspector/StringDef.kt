package com.telvifen.inspector

import com.telvifen.inspector.simpleInspectors.CInspector_String
import com.telvifen.serialize.DontObfuscate
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget
import kotlin.annotation.Retention
import kotlin.annotation.Target
import kotlin.reflect.KClass

/**
 * 文字列プロパティをインスペクタで編集するための定義アノテーション
 */
@DontObfuscate
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FIELD, AnnotationTarget.PROPERTY, AnnotationTarget.PROPERTY_GETTER, AnnotationTarget.PROPERTY_SETTER)
annotation class StringDef(
	/**
	 * 編集行数
	 */
	val lineCount: Int = 1,

	/**
	 * フォールダブルにするか。
	 */
	val foldable: Boolean = false,

	/**
	 * 初期状態で展開するか。
	 */
	val isExpand: Boolean = true,

	/**
	 * 一意な値とするかどうか。
	 */
	val unique: Boolean = false,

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

	val inspector: KClass<*> = CInspector_String::class,

	val targetClassForValidate: KClass<String> = String::class,

	val formAnimationLock: Boolean = false,

	val isId: Boolean = false
)
