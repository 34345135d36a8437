/*
 * Runs a caller-supplied save function in a loop until it succeeds or the user declines to retry.
 * Each dialog object is handed to UiThreads.invokeAndReturn, and those objects read the translated
 * texts held here. showFilePath separately shows the save-failure text with the environment's file
 * path as a link.
 */
package com.telvifen.cubism.doc.files

import com.telvifen.cubism.AppContext
import com.telvifen.util.UUOption
import com.telvifen.util.UiThreads
import app.text.Messages
import java.io.File

/**
 * 保存リトライ処理のUI処理の部分を分離
 */
object SaveRetryHelper {
    /**
     * Six translated pieces joined into one string; only showFilePath reads it.
     */
    private val saveErrorTitle =
        Messages.translate("CUB3-3309") +
                Messages.translate("CUB3-3310") +
                Messages.translate("CUB3-3311") +
                Messages.translate("CUB3-3312") +
                Messages.translate("CUB3-3313") +
                Messages.translate("CUB3-3679")
    val retryTitle = Messages.translate("CUB3-3315")
    val errorTitle = Messages.translate("CUB3-3316")
    val directoryTitle = Messages.translate("CUB3-3317")
    val helpTitle = Messages.translate("CUB3-3318")

    /**
     * 保存に失敗した場合、リトライするかどうかを確認し、
     * 成功するかリトライを断られるまで保存を繰り返す。
     */
    fun saveWithRetry(file: File, copy: Boolean = false, save: (File, Boolean) -> Boolean): Boolean {
        var isSaved = false
        // Stays true only during the first attempt, so the saved notice appears only when a retry
        // succeeds.
        var firstSuccess = true
        do {
            // とりあえず保存
            val saveSuccess = save(file, copy)

            // 保存時に成功した
            if (saveSuccess) {
                // リトライで保存できた場合はメッセージを表示する
                if (!firstSuccess)
                    UiThreads.invokeAndReturn(ShowSavedAction)

                isSaved = true
            }

            // 1回目の処理はここで終了
            firstSuccess = false

            // 保存に失敗した場合
            if (!saveSuccess) {
                // リトライするかどうかを確認
                val isRetry = UiThreads.invokeAndReturn(SaveBlockedCheck) as Boolean

                // Trace: the first save fails, the user confirms, and the second save succeeds, so
                // the saved notice is shown and true is returned. If the user declines instead,
                // the warning is shown and false is returned.
                if (!isRetry) {
                    UiThreads.invokeAndReturn(ShowSaveErrorAction)

                    // すでにエラーのダイアログ表示をしているため、リトライのループを抜ける
                    break
                }
            }
        } while (!isSaved)

        return isSaved
    }

    /**
     *  保存に失敗した時のメッセージをパス付きで表示する
     */
    fun showFilePath() {
        val title = saveErrorTitle

        val comment = Messages.translate("CUBI-0567")

        val qualifiedName = AppContext.instance.environment.paths.filePath()

        // パスをリンク付きで表示
        UUOption.showMessageWithLink(title, comment, qualifiedName, iconType = 2)
    }
}
