package com.telvifen.ui

/**
 * 任意のキーで値を持たせるためのオプション領域.
 *
 * Implementers store the values; the other accessors are built on [put], [getOrDefault] and
 * [getOrPut].
 */
interface IOption {
    fun put(key: Any, value: Any)

    fun getOrDefault(key: Any, default: Any?): Any?

    fun <T> getOrPut(key: Any, defaultValue: () -> T): T

    fun setOption(key: Any, value: Any) = put(key, value)

    fun getOption(key: Any, default: Any?): Any? = getOrDefault(key, default)

    fun <T> getOptionOrAdd(key: Any, defaultValue: () -> T): T = getOrPut(key, defaultValue)

    /**
     * Since put takes a non-null value, a null here means the key has no stored value.
     */
    fun lookup(key: Any): Any? = getOrDefault(key, null)
}
