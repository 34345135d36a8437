@file:JvmName("StringEdits")

package com.telvifen.util

/*
 * 文字列編集のためのメソッド群
 */

/**
 * 指定した箇所に文字列を挿入します
 *
 * @param source 元となる文字列
 * @param index  挿入する位置
 * @param insert 挿入する文字列
 * @return 挿入結果
 */
fun insertAt(source: String, index: Int, insert: String): String {
    // index must be within 0..source.length, otherwise substring throws.
    val front = source.substring(0, index)
    val back = source.substring(index)
    return front + insert + back
}

/**
 * Only the exact empty string maps to null; whitespace is kept.
 */
fun emptyToNull(value: String): String? = if (value == "") null else value
