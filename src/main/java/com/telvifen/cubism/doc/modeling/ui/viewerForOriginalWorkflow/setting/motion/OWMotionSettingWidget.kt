/*
 * Edits the settings of one motion of the owner: its sound file path and fade-in and fade-out
 * seconds. It can also play the motion and open a curve preview window. The entry is fetched from
 * the owner on every access, so the widget always works on the owner's current entry. update
 * copies the settings into the fields. apply reads the fields back and, only when something
 * differs, stores them, marks the motion project dirty and refreshes the UI model.
 */
package com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.setting.motion

import app.text.Messages
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.ModelPreviewer
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.ViewerConstants
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.data.motionSync.MotionSyncApplier
import com.telvifen.ui.container.CHBox
import com.telvifen.ui.container.CSimplePane
import com.telvifen.ui.container.CVBox
import com.telvifen.ui.container.layout.FillPolicy
import com.telvifen.ui.control.CButton
import com.telvifen.ui.control.CCheckBox
import com.telvifen.ui.control.CComboBox
import com.telvifen.ui.control.CLabel
import com.telvifen.ui.control.CTextField
import com.telvifen.ui.event.filedrop.FileDropAdapter

/**
 * モーション1つの設定: 音声ファイル、フェードイン・アウト (秒)。再生と、カーブの表示。
 */
class OWMotionSettingWidget(private val owner: OWSetting_forMotion) : CSimplePane() {
    /**
     * A getter rather than a stored value, so it follows whatever entry the owner holds.
     */
    private val entry get() = owner.motionEntry

    private val fileLabel = CLabel()

    /** 音声ファイル (model3.json からの相対パス)。ファイルを落としても入る */
    val soundFileTextField = CTextField()

    private val fadeInTextField = CTextField()

    private val fadeOutTextField = CTextField()

    /**
     * Frame-rate choices for the preview; the first is selected at init.
     */
    private val fpsComboBox = CComboBox(ViewerConstants.frameRates)

    private val drawCurveCheckBox = CCheckBox(Messages.translate("CUBI-0795"))

    init {
        // Dropped files are handed to the sound-file setter together with this widget.
        soundFileTextField.dropTargetListener = FileDropAdapter { files -> OWMotionSoundFileSetter(files, this)() }
        // The sound field applies on every text change, while the fade fields apply only on their
        // action event.
        soundFileTextField.setOnTextChanged { apply() }
        fadeInTextField.setOnAction { apply() }
        fadeOutTextField.setOnAction { apply() }
        fpsComboBox.setSelectedIndex(0)

        val playButton = CButton(Messages.translate("CUBI-1666")).apply {
            addOnAction {
                val uiModel = owner.uiModel
                MotionSyncApplier.applyMotion(uiModel, entry, uiModel.baseDirectory(), true)
            }
        }
        val curveButton = CButton(Messages.translate("CUBI-0795")).apply {
            addOnAction {
                // Without model data there is nothing to preview.
                val model = owner.uiModel.modelData ?: return@addOnAction
                // Falls back to the first frame rate when nothing is selected.
                val options = AnimationOptions(fpsComboBox.getSelectedItem() ?: ViewerConstants.frameRates[0], drawCurveCheckBox.isSelected())
                ModelPreviewer(model).showPreviewWindow(options, entry.absoluteFile)
            }
        }

        center = CVBox().apply {
            setMarginInt(10)
            +fileLabel
            +row("Sound", soundFileTextField)
            +row("FadeIn", fadeInTextField)
            +row("FadeOut", fadeOutTextField)
            +CHBox().apply {
                +playButton
                +curveButton
                +fpsComboBox
                +drawCurveCheckBox
            }
        }
    }

    private fun row(label: String, field: CTextField) = CHBox().apply {
        +CLabel(label).apply { setPrefWidth(80) }
        // The field fills the row's remaining width beside the 80 px label.
        setHgrow(field, FillPolicy.ALWAYS)
        +field
    }

    fun getOwner(): OWSetting_forMotion = owner

    /** モーションの今の設定を表示する */
    fun update() {
        fileLabel.setText(entry.file.path)
        // A null fade is shown as an empty field.
        fadeInTextField.setText(entry.settings.fadeIn?.toString() ?: "")
        fadeOutTextField.setText(entry.settings.fadeOut?.toString() ?: "")
        soundFileTextField.setText(entry.settings.sound ?: "")
    }

    /** 入力をモーションの設定に入れる。空・数でないフェードは指定なし */
    private fun apply() {
        val settings = entry.settings
        // A blank path is stored as null, so an empty field and a missing sound are the same.
        val sound = soundFileTextField.getText().ifBlank { null }
        val fadeIn = fadeInTextField.getText().toFloatOrNull()
        val fadeOut = fadeOutTextField.getText().toFloatOrNull()
        // When nothing changed, the project is not marked dirty and the UI model is not refreshed.
        if (settings.sound == sound && settings.fadeIn == fadeIn && settings.fadeOut == fadeOut) return
        settings.sound = sound
        settings.fadeIn = fadeIn
        settings.fadeOut = fadeOut
        // Nothing is marked when there is no current project or motion project.
        owner.uiModel.currentProject()?.owProject?.motionProject?.markDirty()
        owner.uiModel.refresh()
    }
}
