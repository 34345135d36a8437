/*
 * Holds the name, type and annotations of a property edited in the inspector. toString shows the
 * name and the type name.
 */
package com.telvifen.util.reflect

import java.lang.reflect.Type

/**
 * インスペクタで編集されるプロパティの情報 (名前・型・付いているアノテーション)。
 * 値が変わる前の Undo の準備などに渡される。
 */
class PropertyChangeInfo<T>(
    /** プロパティ名 */
    val name: String,
    /** 値の型 */
    val type: Type,
    /** プロパティに付いたアノテーション */
    val annotations: List<Annotation> = emptyList(),
) {
    val propertyName: String
        get() = name

    override fun toString(): String = "$name : ${type.typeName}"
}
