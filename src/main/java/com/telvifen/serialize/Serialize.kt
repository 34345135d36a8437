package com.telvifen.serialize

/**
 * Marks a property (or field) as archived. Fields of a [SerializableClass] are archived anyway;
 * the mark states it where the class also carries fields that are left out.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FIELD, AnnotationTarget.PROPERTY)
@MustBeDocumented
annotation class Serialize
