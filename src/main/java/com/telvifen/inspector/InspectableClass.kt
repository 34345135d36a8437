package com.telvifen.inspector

import com.telvifen.serialize.DontObfuscate

/**
 * インスペクタ（UUOption.showInspectableDialog など）で編集できるクラス
 */
@DontObfuscate
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class InspectableClass
