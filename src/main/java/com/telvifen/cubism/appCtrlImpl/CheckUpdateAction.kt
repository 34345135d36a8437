/*
 * Checks for updates against a server and acts on the reply. It builds a parameter map from
 * license detail, app name, version, uuid and language, and encodes it into a request string that
 * becomes both the URL suffix and the preference key for the reply. A fresh reply is cached under
 * that key; when fetching yields nothing, the cached reply for the same key is used instead. The
 * reply is parsed into key/value pairs that set the download URL and the notice, may open
 * UpdateNoticeDialog, and may end the process through its status value.
 */
package com.telvifen.cubism.appCtrlImpl

import app.text.Messages
import com.telvifen.cubism.ApplicationContext
import com.telvifen.cubism.CEAppCtrl
import com.telvifen.cubism.setting.LicenseManager
import com.telvifen.cubism.util.InhouseLicense
import com.telvifen.util.DebugUtil
import com.telvifen.util.ResourceUrls
import com.telvifen.util.ResourceUtils
import com.telvifen.util.UUOption
import com.telvifen.util.UiThreads
import com.telvifen.util.log.AppLogger
import jp.lanlanex.util.ColorText
import jp.lanlanex.util.QueryParser
import jp.lanlanex.util.TimeLogger
import java.util.HashMap
import java.util.prefs.Preferences

internal class CheckUpdateAction(
        val ctrl: CEAppCtrl
) : Function0<Unit> {

        override operator fun invoke() {
                // This outer try catches every throwable, so a failed check never reaches the
                // caller.
                try {
                        //  ユーザーデータのルートノード
                        val userPref: Preferences? =
                                Preferences.userRoot().node(
                                        ApplicationContext.factory.preferencesNodePath()
                                )

                        // server_data stays null unless the fetch succeeds, which is what triggers
                        // the cache fallback further down.
                        var server_data: String? = null
                        var cv_arg: String = ""
                        var data_updateParams: Map<String, String>? = null

                        // Timing started here is closed in the finally block, so it also ends on
                        // the early return for a missing server file.
                        TimeLogger.start(
                                "check update @AppCtrl_System"
                        )

                        try {
                                // Request parameters are t, app, ver, uuid and lang; in-house
                                // builds send the in-house version string instead of the release
                                // one.
                                var cmd = HashMap<String, String>()
                                cmd.put(
                                        "t",
                                        LicenseManager.instance.licenseDetail
                                )
                                cmd.put(
                                        "app",
                                        ApplicationContext.factory.appName()
                                )
                                var ver =
                                        if (InhouseLicense.isInhouse()) {
                                                ApplicationContext.factory.inhouseVersion()
                                        } else {
                                                ApplicationContext.factory.releaseVersion()
                                        }
                                cmd.put("ver", ver)
                                cmd.put("uuid", AnimationController.getUuid(AnimationController.instance))
                                cmd.put("lang", ResourceUtils.getLanguage().name)
                                data_updateParams = cmd

                                // The request string is prefix, underscore, variant, then the
                                // encoded map; for example prefix "p" and variant "v" give "p_v"
                                // followed by the encoding. Identical parameters on a later run
                                // produce the same key, so the cached reply can be found again.
                                cv_arg =
                                        ApplicationContext.factory.updateCheckPrefix() + "_" + ApplicationContext.factory.updateCheckVariant() + ColorText.encode(
                                                data_updateParams as Map<Any, Any>?
                                        )
                                val url_text =
                                        ApplicationContext.factory.updateCheckBaseUrl() +
                                                cv_arg

                                // The URL is read as UTF-8 text. If this throws, one of the
                                // catches below runs and server_data stays null. On success, the
                                // text is stored under cv_arg and replaces any earlier reply.
                                server_data = ResourceUrls.resolveUrl(
                                        java.net.URL(url_text), "UTF-8"
                                )
                                if (DebugUtil.isDeveloperMode()) {
                                        AppLogger.debug(
                                                "checkUpdate() : " + server_data
                                        )
                                }

                                //  データ保存
                                userPref?.put(cv_arg, server_data)
                        } catch (ex: java.io.FileNotFoundException) {
                                // A missing server file ends the whole check here and skips the
                                // cached-reply fallback.
                                if (DebugUtil.isDeveloperMode()) {
                                        AppLogger.debug(
                                                "File not found on server. (Within expiration date)"
                                        )
                                }
                                return
                        } catch (ex: java.net.ConnectException) {
                                // Connection errors, unknown hosts and any other failure are only
                                // logged, then fall through to the cached reply.
                                AppLogger.warn(
                                        "Connection failed. (Could not check file)"
                                )
                        } catch (ex: java.net.UnknownHostException) {
                                AppLogger.warn(
                                        "Unable to resolve host."
                                )
                        } catch (ex: Throwable) {
                                AppLogger.warn(
                                        "Check error occurred. (Could not check file)"
                                )
                        } finally {
                                TimeLogger.end("check update @AppCtrl_System")
                        }

                        // With no fresh reply, the last reply stored for this exact request string
                        // is used; if there is none either, the check stops.
                        if (server_data == null && userPref != null) {
                                server_data = userPref.get(
                                        cv_arg,
                                        null
                                )
                        }
                        if (server_data == null) {
                                return
                        }

                        // The reply text becomes a key-to-value map, and every step below reads
                        // from it.
                        val serverData_updateParams =
                                QueryParser.parse(
                                        server_data,
                                        true
                                )

                        if (DebugUtil.isDeveloperMode()) {
                                QueryParser.print(
                                        serverData_updateParams
                                )
                        }

                        //  ダウンロードＵＲＬ
                        val key_downloadUrl = ApplicationContext.factory.downloadUrlKey()
                        // The download URL is looked up through AnimationController and passed on
                        // even if the lookup yields null.
                        val value_downloadUrl =
                                AnimationController.lookupValue(
                                        AnimationController.instance,
                                        serverData_updateParams,
                                        key_downloadUrl
                                )

                        AnimationController.applyDownloadUrl(value_downloadUrl)

                        //  メッセージ通知
                        val key_message = ApplicationContext.factory.messageKey()
                        var value_message =
                                AnimationController.lookupValue(
                                        AnimationController.instance,
                                        serverData_updateParams,
                                        key_message
                                )
                        //  未取得の場合、デフォルトメッセージを取得
                        if (value_message == null) {
                                // A missing message key falls back to the translated default text
                                // before it is passed to showNotice.
                                value_message = Messages.instance.translate(
                                        "CUBI-0003"
                                )
                        }

                        AnimationController.showNotice(
                                value_message
                        )

                        run {
                                val key_limit = ApplicationContext.factory.limitKey()
                                val value_limit =
                                                        serverData_updateParams[key_limit]
                                if (value_limit != null) {
                                        try {
                                                Integer.parseInt(value_limit)
                                        } catch (e: Throwable) {
                                                e.printStackTrace()
                                        }
                                }
                        }

                        // The dialog opens only when a notice message is set and this hint is not
                        // marked as skipped. UpdateNoticeDialog sets that mark when its checkbox
                        // is ticked, so one tick suppresses later runs.
                        val isHintHidden =
                                UUOption.HintSkipStore.instance.isHintSkipped(
                                        AnimationController.instance.hintKey(),
                                        AnimationController.instance.hintFlag()
                                )
                        if (AnimationController.instance.noticeMessage() != null &&
                                !isHintHidden
                        ) {
                                // Only the escaped pair of backslash-n sequences is turned into
                                // one real newline. For example, the raw text Update\n\nNow
                                // becomes two lines, while a lone escaped \n stays as typed.
                                val message_string = AnimationController.instance.noticeMessage()!!
                                //  エスケープされた改行を実際の改行に置き換える
                                val message = message_string.replace("\\n\\n", "\n")
                                // The dialog is handed to UiThreads because it builds Swing
                                // components.
                                UiThreads.instance.invokeAndReturn(
                                        UpdateNoticeDialog(
                                                message,
                                                ctrl
                                        )
                                )
                        }

                        // The status value picks the outcome. The expired value ends the process,
                        // the alive value only logs in developer mode, and any other value,
                        // including a missing key, also only logs.
                        val key_newCubismVersion = ApplicationContext.factory.statusKey()
                        val value_newCubismVersion =
                                serverData_updateParams.get(key_newCubismVersion)

                        if (value_newCubismVersion == ApplicationContext.factory.expiredStatus()) {
                                if (DebugUtil.isDeveloperMode()) {
                                        AppLogger.warn(
                                                "Application has expired."
                                        )
                                }
                                // System.exit ends the whole JVM with code 0, so the outer catch
                                // and anything after this check never run.
                                System.exit(0)
                        } else if (value_newCubismVersion == ApplicationContext.factory.aliveStatus()) {
                                if (DebugUtil.isDeveloperMode()) {
                                        AppLogger.warn(
                                                "Application is still alive."
                                        )
                                }
                        } else {
                                if (DebugUtil.isDeveloperMode()) {
                                        AppLogger.warn(
                                                "Server file is unknown status."
                                        )
                                }
                        }
                } catch (e: Throwable) {
                }
        }
}
