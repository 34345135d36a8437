/*
 * Builds and shows a modal dialog for choosing the scene a scene track refers to, whether it uses
 * the work area and whether time remap applies. Defaults come from updateTrack when editing an
 * existing track, otherwise from AppSetting.SceneTrackSetting. On confirm, the callback rejects a
 * choice that would reference scenes recursively, builds a SceneTrackInfo and, for new tracks
 * only, stores the choices as the next defaults. showSettingDialog returns that info, or null when
 * nothing was confirmed.
 */
package com.telvifen.cubism.doc.animation.ui.sceneTrack

import com.telvifen.cubism.doc.animation.ui.dialog.SceneTrackDialog
import app.text.Messages
import com.telvifen.cubism.doc.animation.CSceneSource
import com.telvifen.cubism.doc.animation.movie.track.CMvTrack_Scene_Source
import com.telvifen.cubism.setting.AppSetting
import com.telvifen.ui.container.CHBox
import com.telvifen.ui.container.CSpacer
import com.telvifen.ui.container.CVBox
import com.telvifen.ui.container.layout.FillPolicy
import com.telvifen.ui.control.CButtonGroup
import com.telvifen.ui.control.CCheckBox
import com.telvifen.ui.control.CComboBox
import com.telvifen.ui.control.CLabel
import com.telvifen.ui.control.CRadioButton
import com.telvifen.ui.window.BoundsKeyManager
import com.telvifen.ui.window.OkCancelDialog
import com.telvifen.ui.window.WindowShowHelper
import com.telvifen.util.GuiUtils
import com.telvifen.util.UUOption
import java.awt.Component
import javax.swing.BorderFactory

/**
 * Holds the parent scene, the selectable scenes and the optional track being edited; workAreaRadio
 * and timeRemapCheck are fields because the confirm callback reads them after layout.
 */
class SceneTrackSettingDialog (
    _sceneSource: CSceneSource,
    _targetScenes: List<CSceneSource>,
    _updateTrack: CMvTrack_Scene_Source? = null
) {
    /** 追加されるシーントラックを格納する親シーン */
    val sceneSource: CSceneSource = _sceneSource
    /** 選択可能な他のシーン */
    val targetScenes: List<CSceneSource> = _targetScenes
    /** 更新対象のシーントラック(非null値のときダイアログ表示時に選択状態の情報をここから出力する) */
    private val updateTrack: CMvTrack_Scene_Source? = _updateTrack

    /*コンポーネント*/
    /**  ワークエリア適用の有無を択一選択するためのラジオボタンを関連付けるグループ */
    private val buttonGroup = CButtonGroup()
    /** ワークエリアを適用する場合に選択 */
    private val workAreaRadio = CRadioButton(
        Messages.translate("CUB3-2839"))

    /** タイムリマップを適用するかどうか */
    private val timeRemapCheck = CCheckBox(
        Messages.translate("CUB3-2840")
    )

    /**
     * シーントラック追加時の設定ダイアログを表示する
     *
     *
     * @param parentComponent 呼び出し元のコンポーネント
     * @return OKボタンを選択した場合はSceneTrackInfo、キャンセルした場合はnull
     */
    fun showSettingDialog(
        parentComponent: Component
    ):SceneTrackInfo?{
        // Set only inside the confirm callback; it stays null on cancel, after a recursion
        // warning, or when no scene is selected.
        var sceneTrackInfo :SceneTrackInfo? = null // 戻り値

        /*コンポーネント*/
        // コンボボックス(単数選択)
        val record = targetScenes.map{it.sceneName}
        // 初期選択するインデックス
        val selectedIndex =
            if(updateTrack != null){
                // 更新時のデフォルト選択：現在の選択
                targetScenes.indexOfFirst{it.guid == updateTrack.resourceGuid}
            }else{
                // 新規追加時のデフォルト選択：先頭(0番目)
                0
            }

        val scenesChooser = CComboBox(record)

        // ダイアログ本体
        val titleText = String.format(
            Messages.translate("CUB3-2841"),
            if(updateTrack == null){
                // The title format takes one argument, chosen by whether a track is being added or
                // updated.
                Messages.translate("CUBI-0353")
            }else{
                Messages.translate("CUBI-0598")
            })

        val okCancelDialog = OkCancelDialog(titleText)
        val dialog = okCancelDialog.dialog
        // Modal so that the return at the end comes after the user closes the dialog; the result
        // depends on the confirm callback having run by then.
        dialog.isModal = true

        // 内部のコンテンツ
        val content = CVBox()

        /* Box 1 (シーントラック参照先シーンの一覧表示)*/

        run {
            val sceneLabel = CLabel(Messages.translate("CUB3-2842"))
            sceneLabel.setPrefWidth(170)
            sceneLabel.jLabel.border = BorderFactory.createEmptyBorder(10, 30, 10, 0)
            with(content) { +sceneLabel }

            val box = CHBox()
            val box_dmy = CSpacer()
            box.setHgrow(box_dmy, FillPolicy.ALWAYS)
            with(box) { +box_dmy }

            scenesChooser.setPrefWidth(200)
            // An empty list selects -1; an edited track whose resourceGuid matches no target also
            // yields -1 from indexOfFirst. For targets [A, B] with resourceGuid equal to B's guid,
            // index 1 is selected.
            scenesChooser.selectedIndex = if(record.isNotEmpty()){ selectedIndex } else { -1 }
            with(box) { +scenesChooser }

            box.jComponent.border = BorderFactory.createEmptyBorder(0, 0, 10, 10)

            with(content) { +box }
        }

        /* Box 2 (ワークエリア適用の有無) */

        run {
            // ワークエリア設定
            val workAreaLabel = CLabel(Messages.translate("CUB3-2843"))
            workAreaLabel.jLabel.border = BorderFactory.createEmptyBorder(10, 30, 10, 0)
            with(content) { +workAreaLabel }

            // ラジオボタン
            val box = CHBox()
            val box_dmy = CSpacer()
            box.setHgrow(box_dmy, FillPolicy.ALWAYS)
            with(box) { +box_dmy }

            val wholeLabel = CRadioButton(Messages.translate("CUB3-2844"))
            // Both radios share buttonGroup and get complementary defaults, so exactly one starts
            // selected; wholeLabel's state is never read afterwards, and workAreaRadio.isSelected
            // alone carries the answer.
            wholeLabel.buttonGroup = buttonGroup
            // デフォルト設定の選択
            wholeLabel.isSelected =
                if(updateTrack != null){
                    ! updateTrack.isWorkAreaReferenced
                }else{
                    ! AppSetting.SceneTrackSetting.workAreaApplied
                }
            wholeLabel.jRadioButton.border = BorderFactory.createEmptyBorder(0, 50, 10, 0)

            with(box) { +wholeLabel }

            workAreaRadio.buttonGroup = buttonGroup
            workAreaRadio.isSelected =
                if(updateTrack != null){
                    updateTrack.isWorkAreaReferenced
                }else{
                    // 以前の設定をデフォルトに
                    AppSetting.SceneTrackSetting.workAreaApplied
                }
            workAreaRadio.jRadioButton.border = BorderFactory.createEmptyBorder(0, 30, 10, 0)
            with(box) { +workAreaRadio }

            box.jComponent.border = BorderFactory.createEmptyBorder(0, 0, 10, 10)

            with(content) { +box }
        }

        /* Box 3 (タイムリマップ適用の有無) */
        run {
            val box = CHBox()
            timeRemapCheck.isSelected =
                if(updateTrack != null){
                    // すでに登録されたトラックの時はその登録内容をデフォルト選択にする
                    updateTrack.isTimeRemapped
                }else{
                    // 新規登録の時は以前の設定をデフォルト選択にする
                    AppSetting.SceneTrackSetting.timeRemapApplied
                }
            timeRemapCheck.jCheckBox.border = BorderFactory.createEmptyBorder(0, 30, 10, 0)

            with(box) { +timeRemapCheck }
            with(content) { +box }
        }


        okCancelDialog.setContent(content)
        // Runs when OK is pressed and reads the controls as they are at that moment, not their
        // initial values.
        okCancelDialog.setOnConfirm {
            // 選択されたシーンを取得
            val resourceScene = targetScenes.getOrNull(scenesChooser.selectedIndex)

            // 再帰参照のチェック
            val chkResult =
                CMvTrack_Scene_Source.findRecursiveReferences(sceneSource.guid,
                    resourceScene?.allTracks )
            // A non-empty result lists the recursive references, which are shown in the warning
            // text; returning here leaves sceneTrackInfo null and skips saving the defaults.
            if (chkResult.isNotEmpty()) {
                // 再帰参照は不可
                UUOption.showWarningOnFrame(
                    String.format(
                        Messages.translate("CUB3-2845"),
                        chkResult.toString()))
                return@setOnConfirm
            }

            // 処理結果の確定

            if(resourceScene != null){
                // The time-remap hint is keyed by the given string and is reached only when a
                // scene is chosen with time remap on.
                if (timeRemapCheck.isSelected) {
                    UUOption.showHintOnce(
                        Messages.translate("CUB3-2846"),
                        Messages.translate("CUB3-2847"),
                        "show_scene_track_time_remap_hint_dialog",
                        false)
                }

                // 結果を戻り値に設定する
                sceneTrackInfo = SceneTrackInfo(
                    sceneSource = sceneSource,
                    resourceScene = resourceScene, // コンボボックスの結果から
                    workAreaRefer = workAreaRadio.isSelected,
                    useTimeRemap = timeRemapCheck.isSelected
                )
            }

            // Defaults are saved even when no scene was selected, but never when editing, so
            // editing a track does not change what new tracks start with.
            if(updateTrack == null){
                // 新規登録時のみ今回の設定を次回のデフォルトとして保存する
                AppSetting.SceneTrackSetting.workAreaApplied = workAreaRadio.isSelected
                AppSetting.SceneTrackSetting.timeRemapApplied = timeRemapCheck.isSelected
            }
        }

        // Sizing happens after all content is added, and the window is brought forward before it
        // is shown at the bounds stored under SceneTrackSettingUI.
        okCancelDialog.pack()
        GuiUtils.bringWindowsToFront(okCancelDialog)
        WindowShowHelper.showAtBounds(okCancelDialog, BoundsKeyManager.BoundsKey.SceneTrackSettingUI)

        return sceneTrackInfo
    }

    /**
     * [SceneTrackSettingDialog.showSettingDialog]で出力されるシーントラックに対し、必要となる追加情報
     * @param sceneSource シーントラックを追加する親シーン
     * @param resourceScene シーントラックが参照するシーン
     * @param workAreaRefer シーントラックがワークエリアを参照するかどうか
     * @param useTimeRemap シーントラックに対してタイムリマップを適用するかどうか
     */
    data class SceneTrackInfo(
        val sceneSource: CSceneSource,
        override val resourceScene: CSceneSource,
        val workAreaRefer: Boolean,
        val useTimeRemap: Boolean,
    ) : SceneTrackDialog.SceneTrackInfo {
        /**
         * The interface properties are backed by the constructor values, so the dialog's result
         * can be used through SceneTrackDialog.SceneTrackInfo.
         */
        override val isWorkAreaRefer: Boolean
            get() = workAreaRefer

        override val isUseTimeRemap: Boolean
            get() = useTimeRemap
    }
}
