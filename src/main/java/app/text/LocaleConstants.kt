/*
 * Holds the prefixes and regex patterns for message keys, which are four uppercase letters (the
 * last may also be 3), a dash and four digits. Messages.resolveKey uses the public prefixes: text
 * after "#-#" is kept as written, and text after "##" is translated as a key.
 */
package app.text

/**
 * ロケールとメッセージキーで使う文字列・パターン定数。
 */
object LocaleConstants {
    /** この接頭辞に続く文字列をメッセージキーとして翻訳する */
    val hashPrefix: String = "##"

    /** この接頭辞に続く文字列を翻訳せずそのまま使う */
    val dashPrefix: String = "#-#"

    private val hashSuffix: String = "##"

    private val dashSuffix: String = "#-#"

    /** キーの接頭辞 */
    val trPrefix: String = "tr_"

    /** 汎用区切り文字 */
    private val separator: String = "-"

    /** 矢印トークン */
    private val arrow: String = "==>"

    /** メッセージキー形式 CCCC-NNNN */
    private val codePattern: String = "[A-Z][A-Z][A-Z][A-Z3]-\\d\\d\\d\\d"
    /**
     * Each pattern is compiled once, when the object is first used.
     */
    private val codeRegex: Regex = Regex(codePattern)

    /** tr("CCCC-NNNN") 呼び出しにマッチするパターン */
    private val trCallPattern: String = "[^_]tr\\(\\\"([A-Z][A-Z][A-Z][A-Z3]-\\d\\d\\d\\d)\\\"\\)"
    private val trCallRegex: Regex = Regex(trCallPattern)

    /** 二重引用符で囲まれた "##CCCC-NNNN" 参照にマッチするパターン */
    private val quotedCodePattern: String = "\\\"[#][#]([A-Z][A-Z][A-Z][A-Z3]-\\d\\d\\d\\d)\\\""
    private val quotedCodeRegex: Regex = Regex(quotedCodePattern)
}
