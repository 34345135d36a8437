package com.telvifen.serialize

/**
 * The archiver stops at the marked class: fields declared in its superclasses are not written or
 * read. Used where the class writes everything it needs itself.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
@MustBeDocumented
annotation class SuppressSerializeSuperClass
