package com.telvifen.inspector

import com.telvifen.serialize.DontObfuscate

/**
 * インスペクタに表示しないプロパティ（または関数）
 */
@DontObfuscate
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FIELD, AnnotationTarget.PROPERTY, AnnotationTarget.PROPERTY_GETTER, AnnotationTarget.PROPERTY_SETTER, AnnotationTarget.FUNCTION)
annotation class HideInInspector
