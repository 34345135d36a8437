/*
 * Changes or resets the saved language for an editing target. Each step asks the user to confirm a
 * restart, then runs the registered onChange callback. Both entry points return at once when
 * ResourceUtils.isFeatureEnabled is true. Settings are read and written through LocaleUtil.
 * settingFile must be assigned before any confirmation is shown.
 */
package app.text

import com.telvifen.util.ResourceUtils
import com.telvifen.util.UUConfig
import com.telvifen.util.UUOption
import java.util.Locale

/**
 * リソースロケールを切り替えるための関数を提供する。
 */
object LocaleSwitcher {
    /**
     * Before confirmRestart runs, this must be non-null and contain a '.', because the prompt
     * shows the part before the last '.'.
     */
    var settingFile: String? = null
    /** ロケール変更時に呼ばれるコールバック */
    var onChange: (() -> Unit)? = null
    /**
     * Chosen once by platform, when the object is initialized, and never recomputed after a locale
     * change.
     */
    val notice: String =
        if (ResourceUtils.isWindows) {
            Messages.translate("COR3-0381")
        } else {
            Messages.translate("COR3-0382")
        }

    /**
     * ロケールを変更する
     * @param target 編集対象
     * @param language 変更後の言語
     * @param confirm 再起動確認と変更の通知を行うか
     */
    fun changeLocale(target: LocaleUtil.Target2, language: LocaleUtil.Language, confirm: Boolean = true) {
        if (ResourceUtils.isFeatureEnabled) {
            return
        }

        val locale = LocaleUtil.currentLocale()
        // Nothing is saved when the requested language equals the current default language, or
        // when the user cancels the prompt. With confirm false the prompt is skipped. Example:
        // current "ja" and a request for EN with confirm true saves "en" only if the user answers
        // yes.
        if (language.code != locale.language && (if (confirm) confirmRestart(target) else true)) {
            // ロケール設定を保存する
            LocaleUtil.saveLocale(target, language)
            if (confirm) {
                UUOption.showInformation(
                    java.lang.String.format(Messages.translate("COR3-0379"), target.displayName)
                )
            }
            // Keeps the current country and swaps only the language, so this process uses the new
            // language without a restart.
            Locale.setDefault(Locale(language.code, locale.country))
        }

        // 変更通知
        val r = onChange
        if (r != null) {
            r()
        }
    }

    /**
     * ロケールをリセットする
     * @param target 編集対象
     */
    fun resetLocale(target: LocaleUtil.Target2) {
        if (ResourceUtils.isFeatureEnabled) {
            return
        }

        if (!confirmRestart(target)) {
            return
        }

        // 設定からロケール情報をクリアしてデフォルトロケールを取得する
        val fullSettingName = UUConfig.get(target.settingKey) as String?
        if (fullSettingName != null) {
            // Only an existing value is cleared. loadSavedLocale then falls back to the language
            // of LocaleUtil.defaultLocale.
            LocaleUtil.clearSavedLocale(target)
        }
        LocaleUtil.loadSavedLocale(target)

        // 変更通知
        val r = onChange
        if (r != null) {
            r()
        }

        // リセット済み
        UUOption.showInformation(
            java.lang.String.format(Messages.translate("COR3-0379"), target.displayName)
        )
    }

    /**
     * 再起動の確認を行う
     * @return 確認された場合 true
     */
    private fun confirmRestart(target: LocaleUtil.Target2): Boolean {
        // 設定ファイル名から拡張子を除いた名前を取得する
        // 再起動確認
        return UUOption.confirmYesCancel(
            java.lang.String.format(
                Messages.translate("COR3-0380"),
                settingFile!!.substring(0, settingFile!!.lastIndexOf('.')),
                target.displayName
            )
        )
    }
}
