/*
 * Checks model sources for motion sync settings that need correction and tells the user.
 * warnIfCorrectionNeeded runs correctSetting on one source right away and shows an information
 * message only when the result is non-empty and the panel is not suppressed.
 * applyMotionSyncCorrections gathers the model tracks that need correction and lists their names
 * in an HTML yes/no dialog. It then either opens each model's file or corrects only the open-jaw
 * threshold in place.
 */
package com.telvifen.cubism.appCtrlImpl.ui.motionSync

import com.telvifen.cubism.CEAppCtrl
import com.telvifen.cubism.appCtrlImpl.AppCtrlActions
import com.telvifen.cubism.doc.animation.movie.track.CMvTrack_Live2DModel_Source
import com.telvifen.cubism.doc.animation.movie.track.ICMvTrack_Source
import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.util.SwingTaskRunner
import com.telvifen.util.UUOption
import com.telvifen.util.UiThreads
import com.telvifen.util.text.TextBuilder
import app.text.Messages

object MotionSyncCorrector {

    /**
     *  設定内容をチェックして不正な状態だった場合はメッセージを表示する
     */
    fun warnIfCorrectionNeeded(source: CModelSource) {
        // Only the emptiness of the returned value is used, and an empty result means no message
        // is shown.
        val correctedConfig = source.motionSyncSettingSourceSet.correctSetting(
            shouldCorrectSyncParameters = true,
            shouldCorrectOpenJawThreshold = true)
        if (!correctedConfig.isEmpty() && !MotionSyncPanel.isSuppressed()) {
            UUOption.showInformationOnFrame(
                Messages.translate("CUB3-3659") + "\n\n" +
                        Messages.translate("CUB3-3660"),
                Messages.translate("CUBI-0003"))
        }
    }

    /**
     * 修正が必要なモーションシンク設定を含むモデルトラックがあれば確認ダイアログを表示する。
     * はいならモデルのファイルを開き、いいえなら設定を補正する
     */
    fun applyMotionSyncCorrections(tracks: List<ICMvTrack_Source>, appCtrl: CEAppCtrl) {
        // Tracks that are not Live2D model tracks, or that have no model source, are dropped by
        // the safe cast combined with the == true test.
        val invalidModelTracks = tracks
                .filter { (it as? CMvTrack_Live2DModel_Source)?.modelSource?.containMotionSyncSettingNeedCorrection() == true }
        if (invalidModelTracks.isEmpty()) return

        val textOfModelNames = TextBuilder()
        textOfModelNames.addItem(Messages.translate("CUB3-3659"))
        textOfModelNames.addItem("\n")
        textOfModelNames.addItem(Messages.translate("CUB3-3661"))
        textOfModelNames.addItem("\n")
        textOfModelNames.increaseLevel()
        invalidModelTracks.forEach { textOfModelNames.addItem(it.name) }
        textOfModelNames.closeAll()
        textOfModelNames.addItem(Messages.translate("CUB3-3662"))
        textOfModelNames.addItem("\n\n")
        textOfModelNames.addItem(Messages.translate("CUB3-3663"))

        val yesSelected = UUOption.confirmYesNoOnFrame(textOfModelNames.toHtml())
        if (yesSelected) {
            // Files are opened one at a time inside runSynchronously, each open call being handed
            // to UiThreads.invokeAndReturn. A track without srcFile is skipped through
            // return@forEach.
            SwingTaskRunner.runSynchronously { _ -> invalidModelTracks
                    .forEach {
                        val filePath = (it as? CMvTrack_Live2DModel_Source)?.resourceRef?.srcFile ?: return@forEach
                        UiThreads.invokeAndReturn { AppCtrlActions.openFile(appCtrl, filePath, null, false) }
                    }
            }
        } else {
            // The cast cannot fail here because the filter kept only Live2D model tracks. Sync
            // parameters are passed false, and only the open-jaw threshold flag is set.
            invalidModelTracks.forEach {
                (it as CMvTrack_Live2DModel_Source).modelSource.motionSyncSettingSourceSet.correctSetting(
                    shouldCorrectSyncParameters = false,
                    shouldCorrectOpenJawThreshold = true)
            }
        }
    }
}
