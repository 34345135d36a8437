/*
 * Resolves message keys to localized text. On its first call, translate builds one table by
 * merging two bundle resources for the current default language. It looks keys up in that table
 * first, then in a resolver chosen by the key's first four characters. The table is built only
 * once, so a later locale change leaves its text unchanged. get and its alias methods translate
 * only strings that fully match the key pattern and return all other strings as they are.
 */
package app.text

import com.telvifen.util.DebugUtil
import com.telvifen.util.log.AppLogger
import jp.lanlanex.util.UtURL
import i18n.ColorMeshDrawerKey
import i18n.DrawerKey
import i18n.ImageTranslator
import i18n.MeshDrawer
import i18n.MovieTranslator
import res.Core_Res
import java.io.IOException
import java.util.Locale

/**
 * 国際化メッセージの読み込みと解決を行う
 */
object Messages {
    val instance get() = this
    private var table: HashMap<String, String>? = null

    /**
     * Each bundle line is split at its first '=': the key is before it and the value after it, so
     * a value may contain more '='.
     */
    private const val separator = '='

    /**
     * 文字列をそのまま返す
     * @param msg
     * @return
     */
    fun identity(msg: String): String {
        return msg
    }

    fun literal(msg: String): String = msg

    fun raw(msg: String): String = msg

    fun id(msg: String): String = msg

    fun getIdentity(msg: String): String = msg

    /** "CUB3-0123" の形のメッセージキー */
    private val messageKey = Regex("[A-Z][A-Z0-9]{3}-[0-9]{4}")

    /**
     * メッセージキーなら [translate] し、それ以外の文字列はそのまま返す
     * @param text メッセージキーまたは文字列
     * @param args 書式引数 (キーの場合のみ)
     */
    operator fun get(text: String, vararg args: String?): String {
        // The whole string must match. "CUB3-0123" is translated, while "x CUB3-0123" and
        // "cub3-0123" are returned unchanged.
        return if (messageKey.matches(text)) translate(text, *args) else text
    }

    fun getText(text: String): String = get(text)

    fun getString(text: String): String = get(text)

    fun getMessage(text: String): String = get(text)

    fun message(text: String): String = get(text)

    fun translateText(text: String): String = get(text)

    fun localize(text: String): String = get(text)

    fun tr(text: String): String = get(text)

    fun lookup(text: String): String = get(text)

    fun t(text: String): String = get(text)

    fun T(text: String): String = get(text)

    fun label(text: String): String = get(text)

    fun text(text: String): String = get(text)

    fun resolveKey(text: String): String {
        // "#-#abc" returns "abc" untranslated. "##COR3-0001" returns translate("COR3-0001"). Other
        // text is returned unchanged.
        if (text.startsWith(LocaleConstants.dashPrefix)) {
            return text.substring(LocaleConstants.dashPrefix.length)
        }

        if (text.startsWith(LocaleConstants.hashPrefix)) {
            return translate(text.substring(LocaleConstants.hashPrefix.length))
        }

        return text
    }

    /**
     * 言語情報を取得
     * @param text メッセージキー
     * @param args 書式引数
     * @return
     */
    fun translate(text: String, vararg args: String?): String {
        // On a duplicate key, the second table's entry replaces the first's.
        if (table == null) {
            // 翻訳テーブルの初期化
            table = loadTable(Core_Res::class.java, "i18n/I18N_core3")
            table!!.putAll(loadTable(Core_Res::class.java, "i18n/I18N_cubism3"))
        }

        // 参照先のテーブルから言語を取得する
        val base = table!!.get(text) ?: resolveByCode(text)
        // Formatting happens only when args are given, so a message containing '%' is returned raw
        // when there are no args. Example: "%s saved" with "A" gives "A saved".
        val message = if ((base != null && args.isNotEmpty())) {
            args.let { String.format(base, *(args as Array<out Any?>)) }
        } else {
            base
        }

        if (message != null) {
            return message
        }

        if (DebugUtil.developerMode) {
            // キーが見つからないことを記録する
            AppLogger.error("i18n error : $text is missing")
        }

        // A missing key gives the key itself in developer mode and an empty string otherwise.
        return if (DebugUtil.developerMode) {
            text
        } else {
            ""
        }
    }

    private fun resolveByCode(text: String): String? {
        // キーの先頭4文字から参照先のメッセージを選ぶ
        val message = when (text.substring(0, 4)) {
            "CUBI" -> ColorMeshDrawerKey.resolve(text)
            "CORE" -> i18n.Messages.resolve(text)
            "DESI" -> MeshDrawer.resolve(text)
            "IMAG" -> ImageTranslator.resolve(text)
            "MOVI" -> MovieTranslator.resolve(text)
            // COR3 と CUB3 はテーブルからのみ取得する
            "COR3", "CUB3" -> null
            "FLAS" -> DrawerKey.resolve(text)
            else -> throw UnsupportedOperationException("not implemented : " + text.substring(0, 4))
        }
        return message
    }

    /**
     * メッセージテーブルを読み込む
     * @param res
     * @param basename
     * @return
     */
    fun loadTable(res: Class<*>, basename: String): HashMap<String, String> {
        val table = HashMap<String, String>()
        try {
            // バンドルファイルを読み込む
            val text =
                readBundle(res, basename, Locale.getDefault().language)

            // バンドルファイルを解析する
            val lines: Array<String> = text.split("\n".toRegex()).dropLastWhile { it.isEmpty() }
                .toTypedArray()
            for (line in lines) {
                // 名前と値を抽出する
                val i = line.indexOf(separator)
                // i > 0 skips lines without '=' and lines whose key would be empty.
                // Language-specific lines come after the default file's lines, so their duplicate
                // keys overwrite the defaults.
                if (i > 0) {
                    val key = line.substring(0, i)
                    val `val` = line.substring(i + 1)
                    table.put(key, unescapeNewlines(`val`))
                }
            }
        } catch (e: Exception) {
            // Any exception is printed, and the table parsed so far is returned, so callers never
            // see the failure.
            e.printStackTrace()
        }
        return table
    }

    /**
     * メッセージファイル（言語情報を含む）を読み込む。
     * @param c 読み込み元
     * @param name メッセージファイル名(拡張子なし)
     * @param lang 言語コード(null可)
     * @return
     */
    fun readBundle(c: Class<*>, name: String, lang: String?): String {
        var text = ""

        // デフォルトの言語ファイルを加える
        try {
            val basename = String.format("%s.txt", name)
            val url = UtURL.getResource(c, basename)
            if (url != null) {
                text += UtURL.readText(url, "UTF-8")
            }
        } catch (e: IOException) {
            System.out.printf("failed to open default lang @@I18N\n")
        }

        // 言語別の言語ファイルを加える
        try {
            // English reads only the default file. Example: lang "ja" with name "i18n/I18N_core3"
            // also appends "i18n/I18N_core3_ja.txt".
            if (lang != null && "en" != lang) {
                val basename1 = String.format("%s_%s.txt", name, lang)
                val url1 = UtURL.getResource(c, basename1)
                if (url1 != null) {
                    text += UtURL.readText(url1, "UTF-8")
                }
            }
        } catch (e: IOException) {
            System.out.printf("failed to open lang(%s) @@I18N\n", lang)
            e.printStackTrace()
        }
        return text
    }

    /**
     * 改行文字コード(\\n)を、改行コード(\n)に置き換える
     * @param line
     * @return
     */
    private fun unescapeNewlines(line: String): String {
        // The regex matches a backslash followed by n, so that two-character sequence in a value
        // becomes a real newline.
        return line.replace("\\\\n".toRegex(), "\n")
    }
}

/** The text of the message [key] ([Messages.translate]). */
fun msg(key: String, vararg args: String?): String = Messages.translate(key, *args)
