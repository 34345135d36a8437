/*
 * Shows a dialog where the user picks one destination animation, chooses which scenes of a loaded
 * animation to import (checked ones or all of them) and types tag text. The result comes back as a
 * SceneImportResult. The inner panel's init fills both combo boxes and adds listeners that write
 * to the outer fields selectedAnimation, selectedScenes and importAllScenes. The OK callback in
 * showImportDialog reads those fields. When a list has only one entry, that entry is pre-selected
 * and its controls are disabled.
 */
package com.telvifen.cubism.doc.animation.ui.inportScene

import app.text.Messages
import com.telvifen.cubism.doc.animation.CAnimation
import com.telvifen.cubism.doc.animation.CAnimationFileContent
import com.telvifen.cubism.doc.animation.CSceneSource
import com.telvifen.type.CSize
import com.telvifen.ui.container.CBorderPane
import com.telvifen.ui.control.CheckComboBox
import com.telvifen.ui.swingImpl.PrefSizeTextArea
import com.telvifen.ui.window.AppDialog
import com.telvifen.ui.window.BoundsKeyManager
import com.telvifen.ui.window.CWindow
import com.telvifen.util.GuiUtils
import jp.lanlanex.ui.layout.ColumnLayout
import javax.swing.ButtonGroup
import javax.swing.DefaultComboBoxModel
import javax.swing.JComboBox
import javax.swing.JLabel
import javax.swing.JRadioButton

class SceneImportSettingUI(
    val targetAnimation: List<CAnimationFileContent>,
    loadedAnimation: CAnimation,
    private val loadedAnimationName: String
) {
    /**
     * The order matches the scene combo items, so a combo index is also an index into this list
     * and a key of selectedScenes.
     */
    val scenes: List<CSceneSource> = CAnimationFileContent.createSceneSources(loadedAnimation.scenes)
    var selectedAnimation: CAnimationFileContent? = null
    /**
     * Keys are scene combo indices. mutableMapOf keeps insertion order, so checking index 2 and
     * then index 0 yields values [scenes[2], scenes[0]], not scene order.
     */
    val selectedScenes = mutableMapOf<Int, CSceneSource>()

    // タグ入力用フィールド
    val tagInput = PrefSizeTextArea()

    /**
     * Only the radio and scene-combo listeners change this. While it is true, OK returns every
     * scene and ignores selectedScenes.
     */
    private var importAllScenes = false

    private var panel = MyPanel()

    inner class MyPanel : CBorderPane() {
        // 選択されたコピー先のアニメーション
        private var targetComboBox = JComboBox<String>()
        // コピー元のシーン
        private var sceneComboBox: CheckComboBox<CheckComboBox.CheckItem>
        var radioAll = JRadioButton(Messages.translate("CUB3-2835"))
        // Per-scene mode is the default. This button has no label text.
        var radioEach = JRadioButton().apply { isSelected = true }

        private val groupImport = ButtonGroup()

        init {
            // コピー先のアニメーションの一覧を初期化
            var items = ArrayList<String>(targetAnimation.size)
            for (animation in targetAnimation) {
                // Falls back to the animation's own name when the entry has no file.
                val name = animation.file?.nameWithoutExtension ?: animation.animation.name
                items.add(name)
            }
            targetComboBox.model = DefaultComboBoxModel<String>(items.toTypedArray<String>())

            // コピー先のアニメーションが1つの場合は自動選択と入力制限
            if (items.size == 1) {
                targetComboBox.selectedIndex = 0
                targetComboBox.isEnabled = false
                selectedAnimation = targetAnimation[0]
            } else {
                // With no selection, selectedAnimation stays null until the user picks, and the
                // result's exportTo is then null.
                targetComboBox.selectedIndex = -1   // 選択項目なしの状態
            }

            // シーンの一覧を取得
            val sceneItems = ArrayList<CheckComboBox.CheckItem>(scenes.size)
            for (source in scenes) {
                // The item starts checked only when exactly one scene was loaded.
                sceneItems.add(CheckComboBox.CheckItem(source.sceneName, (scenes.size == 1)))
            }
            sceneComboBox = CheckComboBox(DefaultComboBoxModel(sceneItems.toTypedArray()))

            // 読み込まれたシーンが1つの場合は自動選択と入力制限
            if (sceneItems.size == 1) {
                sceneItems[0].setChecked(true)
                sceneComboBox.isEnabled = false
                radioAll.isSelected = true
                radioAll.isEnabled = false
                radioEach.isEnabled = false
                // importAllScenes stays false here, because setting isSelected in code fires no
                // action event. This entry makes the per-scene result still contain the single
                // scene.
                selectedScenes.put(0, scenes[0])
            }

            // イベント登録
            targetComboBox.addActionListener {
                val index = targetComboBox.selectedIndex
                // Items were added in targetAnimation order, so the combo index maps straight to
                // the same list position.
                selectedAnimation = targetAnimation[index]
            }
            sceneComboBox.addActionListener {
                // Touching the scene list always switches back to per-scene mode, so
                // importAllScenes becomes false.
                radioEach.isSelected = true
                importAllScenes = !radioEach.isSelected
                val index = sceneComboBox.getSelectedIndex()
                // Toggles the entry. The first selection of an index adds it and a second
                // selection removes it.
                if (selectedScenes.get(index) == null) {
                    selectedScenes.put(index, scenes[index])
                } else {
                    selectedScenes.remove(index)
                }
            }
            radioAll.addActionListener {
                importAllScenes = radioAll.isSelected
            }
            radioEach.addActionListener {
                importAllScenes = !radioEach.isSelected
            }

            // The group makes the two radio buttons mutually exclusive.
            groupImport.add(radioAll)
            groupImport.add(radioEach)

            val panelLayout = ColumnLayout(300, 0)
            jPanel.layout = panelLayout
            panelLayout.apply {
                val height1 = "40,[100%],20"        // ラベル用のレイアウト指定
                val height2 = "100,[100%],20"       // コピー先選択用のレイアウト指定
                val height3 = "70,[100%],20"        // タグ入力用のレイアウト指定
                val height4 = "70,[pref],10,[100%],20"        // シーン選択用のレイアウト指定

                setFormat(height1)
                jPanel.add(javax.swing.JLabel(Messages.translate("CUB3-2836"), JLabel.LEFT))
                setFormat(height2)
                addGap(4)
                jPanel.add(targetComboBox)
                addGap(2)

                setFormat(height1)
                jPanel.add(JLabel(Messages.translate("CUB3-2837"), JLabel.LEFT))
                setFormat(height4)
                addGap(4)
                jPanel.add(radioEach)
                jPanel.add(sceneComboBox)
                addGap(2)
                jPanel.add(radioAll)
                addGap(2)

                setFormat(height1)
                jPanel.add(JLabel(Messages.translate("CUB3-2838"), JLabel.LEFT))
                setFormat(height3)
                addGap(4)
                jPanel.add(tagInput)
            }
        }
    }


    /**
     * シーンのコピーを行うダイアログを表示する
     */
    fun showImportDialog(window: CWindow?): SceneImportResult? {
        var result: SceneImportResult? = null

        // The loaded animation's name fills the translated title pattern.
        val title = String.format(Messages.translate("CUB3-2834"), loadedAnimationName)
        val dialog = AppDialog.Builder(window).apply{
            setTitle(title)
            setOkFocusable(true)
            setMargin(14)
            setOkButton { true }
            setCancelButton { true }

            setOkEnabledCondition { true }
        }.build()
        // The size is applied to the built dialog before it is shown.
        dialog.dialog.setSize(CSize(400, 300))
        GuiUtils.bringWindowsToFront(dialog.dialog)
        // Copies the panel state into result when OK is accepted. Returning true accepts it.
        dialog.setOkCondition {
            result = if (importAllScenes) {
                SceneImportResult(
                    selectedAnimation,
                    scenes,
                    tagInput.getText()
                )
            } else {
                // Scenes come in the order they were checked. If none are checked, the list is
                // empty.
                SceneImportResult(
                    selectedAnimation,
                    selectedScenes.values.toList(),
                    tagInput.text
                )
            }
            true
        }
        // Resets result to null when the close callback runs.
        dialog.setCloseCondition {
            result = null
            true
        }
        dialog.setMainWidget(panel)
        dialog.show2(
            BoundsKeyManager.BoundsKey.SceneImportSettingUI
        )
        // Returns whatever the OK and close callbacks last stored in result.
        return result
    }

    // データ格納用クラス
    data class SceneImportResult(
        val exportTo: CAnimationFileContent?,  // 取り込み先のアニメーション (未選択時は null)
        val importScenes: List<CSceneSource>,        // 取り込むシーン
        val additionalTag: String?  // 追加タグ
    )
}
