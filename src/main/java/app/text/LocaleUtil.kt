/*
 * Stores a language code per editing target in UUConfig and applies it to the JVM default locale.
 * loadSavedLocale reads the stored code, or ignores it when ResourceUtils.isFeatureEnabled is
 * true. It maps the code through Language.fromCode and sets the default Locale, keeping the
 * country of defaultLocale. defaultLocale is captured once, when the object is first initialized,
 * so later calls to Locale.setDefault do not move it.
 */
package app.text

import com.telvifen.util.ResourceUtils
import com.telvifen.util.UUConfig
import java.util.Locale

/**
 * ロケールに関するユーティリティ
 */
object LocaleUtil {
    /** デフォルトロケール */
    val defaultLocale: Locale = currentLocale()

    /**
     * ロケールを読み込む
     * @param target 編集対象
     */
    fun loadSavedLocale(target: LocaleUtil.Target2) {
        // Example: with the flag off, a stored "ko" gives KO. With nothing stored, the language of
        // defaultLocale is used.
        val language = if (ResourceUtils.isFeatureEnabled)
            // デフォルトロケールの言語を使う
            defaultLocale.language
        else
        // 保存されたロケール文字列をローケルに変換する
            (UUConfig.get(target.settingKey) as String?) ?: defaultLocale.getLanguage()

        // ローケル文字列に応じたローケルを作成する
        val locale1 = Language.fromCode(language).code
        // Example: with a default of ja_JP and a stored "fr", the result is Locale("en", "JP"),
        // because fromCode maps unknown codes to EN.
        Locale.setDefault(Locale(locale1, defaultLocale.country))
    }

    /**
     * ロケールを取得する
     * @return ロケール
     */
    fun currentLocale(): Locale {
        return Locale.getDefault()
    }

    /**
     * ロケールを保存する
     * @param target 編集対象
     * @param language 言語
     */
    fun saveLocale(target: LocaleUtil.Target2, language: LocaleUtil.Language) {
        UUConfig.set(target.settingKey, language.code)
    }

    /**
     * ロケール設定をクリアする
     * @param target 編集対象
     */
    fun clearSavedLocale(target: LocaleUtil.Target2) {
        UUConfig.set(target.settingKey, null)
    }

    /**
     * 編集対象
     */
    enum class Target2(val settingKey: String, val displayName: String) {
        /** エディタ */
        EDITOR("Locale.Editor", "Cubism Editor"),

        /** ビューア */
        VIEWER("Locale.Viewer", "Cubism Viewer");
    }

    /** [Target2] の別名 */
    object Target {
        /**
         * Exposes only VIEWER.
         */
        val VIEWER = Target2.VIEWER
    }

    /**
     * 言語
     */
    enum class Language(val code: String) {
        /** 英語 */
        EN("en"),

        /** 日本語 */
        JA("ja"),

        /** 韓国語 */
        KO("ko"),

        /** 中国語 */
        ZH("zh");

        companion object {
            /**
             * 言語文字列から言語 (EN, JA, KO, ZH) を取得する。
             */
            fun fromCode(code: String): Language {
                // 一致する言語がなければ英語にする
                if (!ResourceUtils.isFeatureEnabled) {
                    // A code that matches no entry, including an empty one, gives EN.
                    return entries.firstOrNull { it.code == code } ?: EN
                }

                // When the flag is set, KO is never returned: "ko" maps to EN, as does every code
                // other than "ja" and "zh".
                return if (code == "ja") {
                    Language.JA
                } else if (code == "zh") {
                    Language.ZH
                } else {
                    Language.EN
                }
            }
        }
    }
}
