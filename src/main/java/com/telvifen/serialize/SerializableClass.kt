package com.telvifen.serialize

/**
 * Marks a class whose instances the XML archiver ([XmlWriter] / [XmlReader]) may write and read.
 *
 * Every instance field is written unless it is transient or marked [DontSerialize] or
 * [CustomSerialize]. The mark is looked up on the class, its superclasses and its interfaces.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
@MustBeDocumented
annotation class SerializableClass
