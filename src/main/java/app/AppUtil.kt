package app

import app.text.LocaleUtil
import java.util.Locale

/**
 * アプリ全体の設定の参照
 */
object AppUtil {
    /** 現在のロケール */
    fun getLocale(): Locale = LocaleUtil.currentLocale()
}
