package com.telvifen.serialize

/**
 * Like [DontObfuscate], for classes whose names are kept only so that logs and stack traces stay
 * readable.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
@MustBeDocumented
annotation class DontObfuscateForDebug
