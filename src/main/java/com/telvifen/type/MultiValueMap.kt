package com.telvifen.type

/**
 * 1つのキーに値のまとまり（リストなど）を持たせる HashMap。
 */
class MultiValueMap<K, V> : HashMap<K, V>()
