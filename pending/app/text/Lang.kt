package app.text

/**
 * メッセージキーを現在の言語の文字列に解決する (キーでない文字列はそのまま返す)
 */
fun lang(text: String): String = Messages[text]
