/*
 * Shows a modal dialog where the user picks the target version of an animation from four icon
 * buttons: Unity SDK, SDK, movie and AE plugin. `show` builds a `DialogContent` and then opens its
 * `ModalDialog` on the UI thread. Inside `DialogContent`, the mutable `targetVersion` field is
 * shared state: button handlers write it, `updateLabels` reads it to set the title and description
 * texts, and the Next callback passes it to `applyTargetVersion`. That step saves the choice to
 * the config, sets it on the animation and, when the checkbox is on, on every scene, then reloads
 * each scene's resources.
 */
package com.telvifen.cubism.appCtrlImpl.ui.dialog

import app.text.Messages
import com.telvifen.cubism.CETargetVersion
import com.telvifen.cubism.doc.animation.CAnimation
import com.telvifen.cubism.doc.animation.ResourceActions
import com.telvifen.graphics.HiDPIUtils
import com.telvifen.graphics.ResolutionImageSet
import com.telvifen.type.CInsets
import com.telvifen.type.CSize
import com.telvifen.ui.border.CTitledBorder
import com.telvifen.ui.container.CHBox
import com.telvifen.ui.container.CSpacer
import com.telvifen.ui.container.CVBox
import com.telvifen.ui.container.layout.FillPolicy
import com.telvifen.ui.control.CCheckBox
import com.telvifen.ui.control.CIconButton
import com.telvifen.ui.control.CLabel
import com.telvifen.ui.window.BoundsKeyManager
import com.telvifen.ui.window.ModalDialog
import com.telvifen.util.UUConfig
import com.telvifen.util.UiThreads

/**
 * 変換後形式選択ダイアログ
 */
object TargetVersionSelectDialog {
    /**
     * Returns the object itself, so callers can reach the singleton through an `instance`
     * property.
     */
    val instance get() = this
    /** プロジェクト共通設定ファイルに保存する際に使用するプレフィックス  */
    private val configPrefix = "TargetVersionSelectDialog_ForAnimator."

    /**
     * 設定ファイルのプレフィック名を返す
     */
    fun getConfigPrefix(): String = configPrefix

    /**
     * モーダルダイアログで表示する。
     * 作成するアニメーションのターゲットバージョンを
     * ダイアログで選択できる。
     *
     * @param animation [CAnimation] オブジェクト
     * @param isNewAnimation 新規作成アニメーションの場合に真。
     * それ以外は偽
     */
    fun show(animation: CAnimation, isNewAnimation: Boolean) {
        // The content and all its widgets are built on the calling thread, before the UI-thread
        // block; only `getDialog` and `showModal` run inside that block.
        val content = DialogContent(animation, isNewAnimation)
        UiThreads.invokeAndReturn {
            val dialog = content.getDialog()
            val size = CSize(485, 590)
            dialog.showModal(null, size, BoundsKeyManager.BoundsKey.TargetVersionSelectDialog_Animation)
        }
    }

    /**
     * Owns the widgets and the selected version for one display of the dialog; `show` creates a
     * new instance on every call, so no selection state is kept between displays in memory.
     */
    private class DialogContent(
        private val animation: CAnimation,
        private val isNewAnimation: Boolean
    ) {
        // Unity SDK のアニメーションを作りたい場合に選択するボタン
        private val unitySdkButton = CIconButton(unityIcon)

        // SDK アニメーションを作りたい場合に選択するボタン
        private val sdkButton = CIconButton(sdkIcon)

        // 動画のアニメーションを作りたい場合に選択するボタン
        private val movieButton = CIconButton(movieIcon)

        // AE プラグインのアニメーションを作りたい場合に選択するボタン
        private val aePluginButton = CIconButton(aePluginIcon)

        // 既存シーンをすべて変換
        private val convertScenesCheckBox: CCheckBox =
            CCheckBox(Messages.translate("CUB3-2442"))

        // ダイアログ表示中に選択されたターゲットバージョン
        private var targetVersion: CETargetVersion.Animation

        // タイトルラベル
        private val titleLabel: CLabel

        // 説明ラベル
        private val descriptionLabel: CLabel

        // モーダルダイアログ
        private val dialog: ModalDialog

        /**
         * The checkbox starts checked and is unchecked only when the scene-conversion box is added
         * below. So for a new animation, or when some scene is still UNSELECTED, the box is hidden
         * and the checkbox stays checked, which makes `applyTargetVersion` convert every scene.
         */
        init {
            convertScenesCheckBox.setSelected(true)

            // Must be set before the buttons are built, since each reads it for its initial
            // selection. An animation that already has a version keeps it. Otherwise FOR_SDK is
            // chosen only if every scene is FOR_SDK: scenes [FOR_SDK, FOR_MOVIE] give
            // FOR_UNITY_SDK, and an empty scene list gives FOR_SDK because `all` is true on no
            // elements.
            targetVersion =
                if (animation.getTargetVersion() != CETargetVersion.Animation.UNSELECTED) {
                    animation.getTargetVersion()
                } else {

                    // シーンがすべて SDK 用の場合は
                    // SDK が選択されるようにする
                    if (animation.getScenes()
                            .all { it.targetVersion == CETargetVersion.Animation.FOR_SDK }
                    ) {
                        CETargetVersion.Animation.FOR_SDK
                    } else {
                        CETargetVersion.Animation.FOR_UNITY_SDK
                    }
                }

            // Both labels start empty; their text is filled in by `updateLabels` at the end of
            // `init` and after each button press.
            titleLabel = CLabel().apply {
                this.setFontSize(16)
                this.setMargin(CInsets(25, 5, 5, 0))
            }

            descriptionLabel = CLabel().apply {
                this.setMargin(CInsets(5, 5, 10, 0))
            }

            dialog = ModalDialog(Messages.translate("CUB3-2443"))
            dialog.setResizable(false)

            dialog.setContent(
                CVBox().apply {
                    this.setMarginInt(10)
                    // A non-new animation gets 60 more pixels of height, the room used by the
                    // scene-conversion box that only non-new animations can show.
                    this.setPrefHeight(if (isNewAnimation) 270 else 330)
                    this.setPrefWidth(465)

                    +CLabel(Messages.translate("CUB3-2444")).apply {
                        this.setMargin(CInsets(10, 5, 10, 0))
                    }

                    +CHBox().apply {
                        // 左スペーサー
                        CSpacer().let { spacer ->
                            this.setHgrow(spacer, FillPolicy.ALWAYS)
                            // The outer spacers grow with FillPolicy.ALWAYS on both sides, which
                            // keeps the four buttons centred. The inner spacers between buttons
                            // have no grow policy and act as fixed gaps.
                            spacer.setOpaque(false)
                            +spacer
                        }

                        // UnitySDK モーション選択ボタン
                        unitySdkButton
                            .apply {
                                // Only the button whose version equals `targetVersion` starts
                                // selected; if `targetVersion` matches none of the four, no button
                                // is lit.
                                this.setSelected(targetVersion == CETargetVersion.Animation.FOR_UNITY_SDK)
                                // Every button handler follows the same order: clear all four
                                // buttons, select this one, store its version, refresh the labels.
                                // Clearing must come first, or it would undo the selection just
                                // made.
                                this.addOnAction {

                                    // すべて選択解除
                                    deselectAllButtons(this@DialogContent)
                                    this.setSelected(true)

                                    // 選択中アップデートタイプを UNITY_SDK にする
                                    setTargetVersion(CETargetVersion.Animation.FOR_UNITY_SDK)

                                    updateLabels()
                                }
                            }
                            .let { +it }

                        // セパレータ
                        CSpacer().let {
                            it.setOpaque(false)
                            +it
                        }

                        // SDK モーション選択ボタン
                        sdkButton
                            .apply {
                                this.setSelected(targetVersion == CETargetVersion.Animation.FOR_SDK)
                                this.addOnAction {

                                    // すべて選択解除
                                    deselectAllButtons(this@DialogContent)
                                    this.setSelected(true)

                                    // 選択中アップデートタイプを SDK にする
                                    setTargetVersion(CETargetVersion.Animation.FOR_SDK)

                                    updateLabels()
                                }
                            }
                            .let { +it }

                        // セパレータ
                        CSpacer().let {
                            it.setOpaque(false)
                            +it
                        }

                        // 動画モーション選択ボタン
                        movieButton
                            .apply {
                                this.setSelected(targetVersion == CETargetVersion.Animation.FOR_MOVIE)
                                this.addOnAction {

                                    // すべて選択解除
                                    deselectAllButtons(this@DialogContent)
                                    this.setSelected(true)

                                    // 選択中アップデートタイプを MOVIE にする
                                    setTargetVersion(CETargetVersion.Animation.FOR_MOVIE)

                                    updateLabels()
                                }
                            }
                            .let { +it }

                        // セパレータ
                        CSpacer().let {
                            it.setOpaque(false)
                            +it
                        }

                        // AE プラグイン用モーション選択ボタン
                        aePluginButton
                            .apply {
                                setSelected(targetVersion == CETargetVersion.Animation.FOR_AE_PLUGIN)
                                addOnAction {

                                    // すべて選択解除
                                    deselectAllButtons(this@DialogContent)
                                    setSelected(true)

                                    // 選択中アップデートタイプを AE_PLUGIN にする
                                    setTargetVersion(CETargetVersion.Animation.FOR_AE_PLUGIN)

                                    updateLabels()
                                }
                            }
                            .let { +it }

                        // 右スペーサー
                        CSpacer().let { spacer ->
                            this.setHgrow(spacer, FillPolicy.ALWAYS)
                            spacer.setOpaque(false)
                            +spacer
                        }
                    }

                    +titleLabel
                    +descriptionLabel

                    // 新規作成でなく、すべてのシーンのターゲットバージョンが選択済みの場合に
                    // 既存シーン変換の設定を表示する
                    if (!isNewAnimation &&
                        animation.getScenes().all {
                            // The conversion box appears only for an existing animation whose
                            // scenes all have a chosen version; an empty scene list also passes
                            // this check.
                            it.targetVersion != CETargetVersion.Animation.UNSELECTED
                        }
                    ) {
                        +CVBox().apply {
                            this.setBorder(CTitledBorder(Messages.translate("CUBI-0839")))
                            this.setPadding(CInsets(10))
                            this.setPrefWidth(465)
                            this.setMaxWidth(465)

                            // Unchecking here makes conversion of existing scenes opt-in when the
                            // box is visible, overriding the default set at the start of `init`.
                            this@DialogContent.convertScenesCheckBox.setSelected(false)
                            +this@DialogContent.convertScenesCheckBox

                            +CLabel().apply {
                                this.setMargin(CInsets(20, 5, 15, 0))
                            }
                        }
                    }
                }
            )

            // 次へ
            dialog.setOnNext(
                {

                    // アップデートタイプを設定する
                    applyTargetVersion()
                }
            )

            // 中止
            dialog.setOnCancel(
                {
                    // 処理なし
                }
            )

            // Runs last so the labels exist and show the initial version. A `targetVersion`
            // outside the four handled values throws here, while the dialog is still being built.
            // Next runs `applyTargetVersion`; Cancel does nothing, so the animation is left
            // unchanged.
            updateLabels()
        }

        /**
         * モーダルダイアログを取得する。
         *
         * @return モーダルダイアログ
         */
        fun getDialog(): ModalDialog = dialog

        /**
         * ターゲットバージョンを設定する。
         *
         * @param version ターゲットバージョン
         */
        fun setTargetVersion(version: CETargetVersion.Animation) {
            // Only stores the value; it neither changes button selection nor refreshes the labels,
            // so the button handlers call `updateLabels` themselves.
            targetVersion = version
        }

        /**
         * 指定されたターゲットバージョンをアニメーションに適用する。
         */
        private fun applyTargetVersion() {
            // The assert is evaluated only when JVM assertions are enabled. Settings are saved
            // before the animation is modified. Then the loop writes the version to a scene only
            // when the checkbox is selected, but reloads resources for every scene. A scene's
            // version is written before its resources load, so the load sees the new value.
            assert(targetVersion != CETargetVersion.Animation.UNSELECTED)

            // 設定を保存する(保存するだけで反映はされない）
            saveSettings()

            // アニメーションに対して設定値を保存する
            animation.setTargetVersion(targetVersion)

            for (source in animation.getScenes()) {
                // シーンに対して設定値を保存する
                if (convertScenesCheckBox.isSelected()) {
                    source.targetVersion = targetVersion
                }

                // targetVersionに合わせたリソースを読み込む
                ResourceActions.loadResources(source)
            }
        }

        /**
         * 選択されたターゲットバージョンに応じたラベルに変更する
         */
        private fun updateLabels() {
            // Maps each of the four versions to its title message. Any other value, UNSELECTED
            // included, throws a plain `Throwable`.
            titleLabel.setText(
                when (targetVersion) {
                    CETargetVersion.Animation.FOR_MOVIE ->
                        Messages.translate("CUB3-2445")

                    CETargetVersion.Animation.FOR_UNITY_SDK ->
                        Messages.translate("CUB3-2446")

                    CETargetVersion.Animation.FOR_SDK ->
                        Messages.translate("CUB3-2447")

                    CETargetVersion.Animation.FOR_AE_PLUGIN ->
                        Messages.translate("CUB3-2448")

                    else -> throw Throwable("Unexpected target version")
                }
            )

            // Each description is a concatenation of message pieces. "CUB3-2455" closes the Unity
            // SDK, SDK and AE plugin texts, while the movie text is built without it.
            descriptionLabel.setText(
                when (targetVersion) {
                    CETargetVersion.Animation.FOR_MOVIE ->
                        (Messages.translate("CUB3-2449")
                                + Messages.translate("CUB3-2450")
                                + Messages.translate("CUB3-2451"))

                    CETargetVersion.Animation.FOR_UNITY_SDK ->
                        (Messages.translate("CUB3-2452")
                                + Messages.translate("CUB3-2453")
                                + Messages.translate("CUB3-2454")
                                + Messages.translate("CUB3-2455"))

                    CETargetVersion.Animation.FOR_SDK ->
                        (Messages.translate("CUB3-2456")
                                + Messages.translate("CUB3-2455"))

                    CETargetVersion.Animation.FOR_AE_PLUGIN ->
                        (Messages.translate("CUB3-2457")
                                + Messages.translate("CUB3-2455"))

                    else -> throw Throwable("Unexpected target version")
                }
            )
        }

        /**
         * 設定値をプロジェクト共通設定ファイルに保存する。
         */
        private fun saveSettings() {
            // Both keys share the prefix, for example
            // "TargetVersionSelectDialog_ForAnimator.lastSelectedTargetVersion". Any failure is
            // printed and swallowed, so `applyTargetVersion` still goes on to set the versions
            // even when saving fails.
            try {
                UUConfig[getConfigPrefix() + "lastSelectedTargetVersion"] = targetVersion

                UUConfig[getConfigPrefix() + "convertCurrentScenes"] =
                    convertScenesCheckBox.isSelected()
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }

        /**
         * The icons live in the companion object, so they are created once when the class is first
         * used and are then shared by every dialog instance.
         */
        companion object {
            /*
             * アイコン
             */
            // Unity アイコン
            private val unityIcon = HiDPIUtils.createIcon(
                ResolutionImageSet("image/icons/TargetSDK-Unity_96x128_Default.png")
            )

            // SDK アイコン
            private val sdkIcon =
                HiDPIUtils.createIcon(
                    ResolutionImageSet("image/icons/TargetSDK_96x128_Default.png")
                )

            // 動画アイコン
            private val movieIcon =
                HiDPIUtils.createIcon(
                    ResolutionImageSet("image/icons/TargetVideo_96x128_Default.png")
                )

            // AE アイコン
            private val aePluginIcon =
                HiDPIUtils.createIcon(
                    ResolutionImageSet("image/icons/TargetAE_96x128_Default.png")
                )

            /**
             * すべての選択ボタンの選択を解除する。
             */
            private fun deselectAllButtons(content: DialogContent) = with(content) {
                // Called through `with(content)` to reach the instance's private buttons. It
                // clears all four so that the calling handler can then select exactly one.
                unitySdkButton.setSelected(false)
                sdkButton.setSelected(false)
                movieButton.setSelected(false)
                aePluginButton.setSelected(false)
            }
        }
    }
}
