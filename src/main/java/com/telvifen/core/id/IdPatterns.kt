package com.telvifen.core.id

import java.util.regex.Pattern

/**
 * IDのバリデーションに使用する正規表現パターンと制約を管理
 */
object IdPatterns {
    /** IDの文字数の上限（この値以上の長さは不可） */
    val maxIdLength: Int = 64

    /** 数字で始まるかのパターン */
    val digitStartPattern: Pattern = Pattern.compile("^[0-9]")

    /** 有効なIDのパターン（英数字、アンダースコア、アットマーク） */
    val validIdPattern: Pattern = Pattern.compile("^[0-9a-zA-Z_@]+$")

    /**
     * 無効な文字のパターン
     * - ASCIIコードの0x20-0x2F（空白・記号）
     * - ASCIIコードの0x3A-0x3F（コロン・セミコロン等）
     * - ASCIIコードの0x5B-0x5E（角括弧・円記号等）
     * - ASCIIコードの0x60（バッククォート）
     * - ASCIIコードの0x7B-0x7E（波括弧等）
     */
    val invalidCharPattern: Pattern = Pattern.compile(
        "[\\x20-\\x2F" +
        "\\x3A-\\x3F" +
        "\\x5B-\\x5E" +
        "\\x60" +
        "\\x7B-\\x7E]")
}
