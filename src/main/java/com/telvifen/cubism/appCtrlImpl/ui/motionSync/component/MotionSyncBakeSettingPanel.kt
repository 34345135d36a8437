/*
 * Builds the bake-setting controls (audio-level slider, curve/linear radio pair, adjust-tracks
 * check box) and binds them to the model's current bake setting. Each user edit first hands the
 * setting to the undo recorder and only then writes the new value, so the recorded state is the
 * one before the change. applySetting goes the other way and copies a setting's values into the
 * widgets, with no recording and no write to the model.
 */
package com.telvifen.cubism.appCtrlImpl.ui.motionSync.component

import app.text.Messages
import com.telvifen.cubism.appCtrlImpl.ui.motionSync.MotionSyncContext
import com.telvifen.cubism.appCtrlImpl.ui.motionSync.data.MotionSyncBakeSetting
import com.telvifen.cubism.appCtrlImpl.ui.motionSync.controller.MotionSyncUndoRecorder
import com.telvifen.ui.control.CButtonGroup
import com.telvifen.ui.CWidget
import com.telvifen.ui.control.CCheckBox
import com.telvifen.ui.control.CRadioButton
import com.telvifen.ui.control.CSlidableFloat

class MotionSyncBakeSettingPanel(
    private val model: MotionSyncContext,
    val context: MotionSyncUndoRecorder
) {
    val makeCurveButton: CRadioButton
    val linearButton: CRadioButton


    private val buttonGroup: CButtonGroup


    val adjustTracksCheckBox: CCheckBox


    private val audioLevelSlider: CSlidableFloat

    /**
     * Read through the model on every access, so handlers always edit the setting the model holds
     * now, not one captured when the panel was built.
     */
    private val setting: MotionSyncBakeSetting
        get() = model.bakeSetting

    init {
        audioLevelSlider = CSlidableFloat(setting.audioLevelEffectRatio, 0F, 1F)
        audioLevelSlider.setPrefWidth(80)
        // Recording happens once when a drag starts, so a whole drag becomes one undo step even
        // though the change handler may fire many times.
        audioLevelSlider.setOnStartChangeValue {
            context.recordBakeSetting(setting)
        }
        audioLevelSlider.setOnChanged { range ->
            // Store the new ratio only when it really differs from the previous one
            if (Math.abs(range.oldValue - range.newValue) > 0.00001f) {
                setting.audioLevelEffectRatio = range.newValue
            }
            audioLevelSlider.requestFocus()
        }


        makeCurveButton = CRadioButton(Messages.get("CUB3-1562"))
        makeCurveButton.setSelected(setting.isMakingCurve)
        makeCurveButton.addOnAction {
            // Records and writes only when the stored flag differs from the button's state, so
            // clicking an already selected button adds no undo entry.
            if(setting.isMakingCurve != makeCurveButton.isSelected){
                context.recordBakeSetting(setting)
                setting.isMakingCurve = makeCurveButton.isSelected
            }
        }

        linearButton = CRadioButton(Messages.get("CUB3-1563"))
        linearButton.setSelected(setting.isMakingCurve.not())

        linearButton.addOnAction {
            // Linear maps to isMakingCurve being false: with isMakingCurve true and linear
            // selected, true != false, so it records and stores false.
            if(setting.isMakingCurve != linearButton.isSelected.not()){
                context.recordBakeSetting(setting)
                setting.isMakingCurve = linearButton.isSelected.not()
            }
        }

        buttonGroup = CButtonGroup()
        buttonGroup.add(makeCurveButton)
        buttonGroup.add(linearButton)



        adjustTracksCheckBox = CCheckBox(Messages.get("CUB3-3490"))
        adjustTracksCheckBox.setSelected(setting.isAdjustTracksLen)
        adjustTracksCheckBox.setToolTipText(Messages.get("CUB3-3491"))
        // Unlike the radio buttons, this records on every action without comparing against the
        // stored flag.
        adjustTracksCheckBox.addOnAction {
            context.recordBakeSetting(setting)
            setting.isAdjustTracksLen = adjustTracksCheckBox.isSelected
        }
    }

    /**
     * The parameter shadows the setting property, so the widgets show whatever instance is passed
     * in, which need not be model.bakeSetting.
     */
    fun applySetting(setting: MotionSyncBakeSetting){
        audioLevelSlider.value = setting.audioLevelEffectRatio
        makeCurveButton.setSelected(setting.isMakingCurve)
        linearButton.setSelected(setting.isMakingCurve.not())
        adjustTracksCheckBox.setSelected(setting.isAdjustTracksLen)
    }

    /** The slider of the audio level effect ratio. */
    val audioLevelControl: CWidget
        get() = audioLevelSlider
}
