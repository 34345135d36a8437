package com.telvifen.serialize

/**
 * Marks a property (or field) that the archiver leaves out.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FIELD, AnnotationTarget.PROPERTY)
@MustBeDocumented
annotation class DontSerialize
