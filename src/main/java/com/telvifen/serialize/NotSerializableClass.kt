package com.telvifen.serialize

/**
 * Marks a class whose instances are never archived: a field holding one is left out of the
 * output, even when a supertype is [SerializableClass].
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
@MustBeDocumented
annotation class NotSerializableClass
