package com.telvifen.serialize

/**
 * Keeps the names of the marked class and its members when the build is obfuscated: the class is
 * looked up by name (reflection, archives, resources).
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
@MustBeDocumented
annotation class DontObfuscate
