package com.telvifen.serialize

/**
 * Marks a property that the class writes and reads itself in
 * [IXmlSerializable.serialize] / [IXmlSerializable.deserialize]; the reflective pass skips it.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FIELD, AnnotationTarget.PROPERTY)
@MustBeDocumented
annotation class CustomSerialize
