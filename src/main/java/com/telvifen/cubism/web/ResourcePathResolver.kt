/*
 * Rewrites resource paths so their theme and language folders match the client: every /light/ or
 * /dark/ segment becomes the current theme, and every /ja/ segment becomes the current language
 * code. When cachedTheme or cachedLocale is non-null, it is used in place of the value read from
 * the look-and-feel or language setting.
 */
package com.telvifen.cubism.web

import com.telvifen.ui.FlatLaF.FlatLaFCommon
import com.telvifen.util.ResourceUtils

/**
 * クライアント側での設定に合わせてリソースへのパスを置き換えるクラス。
 */
internal object ResourcePathResolver {
        val themeName: String
            get() = cachedTheme ?: if (FlatLaFCommon.getColorTheme() == FlatLaFCommon.ColorThemeMode.LightMode) "light" else "dark"

        val languageCode: String
            get() = cachedLocale
                ?: ResourceUtils.getLanguage().toString().lowercase()

        /**
         * 設定に合わせてリソースのパスを置き換える
         */
        fun localizePath(path: String): String {
            val theme = themeName
            val language = languageCode
            return path
                .replace("/light/", "/$theme/")
                .replace("/dark/", "/$theme/")
                .replace("/ja/", "/$language/")
        }

        /**
         * 設定されている場合は、現在のテーマ／言語よりこちらの値が優先される。
         */
        var cachedTheme: String? = null
        var cachedLocale: String? = null
    }
