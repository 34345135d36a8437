/*
 * Builds the online manual's address, choosing its language from the default locale.
 */
package com.telvifen.cubism.help.links

import java.util.Locale

/**
 * オンラインマニュアルの URL
 */
object ManualLinks {
    private const val MANUAL_BASE = "https://manual.example/editor/top/"

    /** 現在の言語 (日本語か、それ以外は英語) のマニュアルのトップ */
    fun manualUrl(): String {
        // Every non-Japanese locale, German for example, gets "en".
        val locale = if (Locale.getDefault().language == Locale.JAPANESE.language) "ja" else "en"
        return "$MANUAL_BASE?locale=$locale"
    }
}
