package com.telvifen.ui.cx

/**
 * CXレイアウトとの結び付け.
 *
 * On a field of a controller: the element of the layout with the same `cx:id` is put into it when
 * the layout is loaded. On a method: attributes of the layout may name it (`"#method"`) as an
 * event handler.
 */
@Target(AnnotationTarget.FIELD, AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
@MustBeDocumented
annotation class CX
