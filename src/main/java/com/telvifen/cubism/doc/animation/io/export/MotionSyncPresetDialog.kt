/*
 * Builds and runs a modal dialog for editing video export settings. showDialog puts the inner
 * panel into an OptionDialog and uses panel.validate as the dialog's validator. If the dialog is
 * approved, it copies the panel's inputs into a new VideoExportSettings through applyTo; it
 * returns null on cancel or on a parse failure. The input components live in the companion object,
 * so every dialog instance shares them and their selections carry over between openings.
 * defaultsApplied makes the first-time selections happen only once. The format radio buttons swap
 * the codec and matrix combo models and turn related controls on or off.
 */
package com.telvifen.cubism.doc.animation.io.export

import app.text.Messages
import strings.resolve
import com.telvifen.cubism.doc.animation.CAnimation
import com.telvifen.cubism.setting.LicenseManager
import com.telvifen.cubism.view.check.ModelFeatureDetector
import com.telvifen.cubism.view.check.ViewStateGate
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineState
import com.telvifen.ui.alignment.HorizontalAlignment
import com.telvifen.ui.control.CTextField
import com.telvifen.ui.control.value.spinner.IntSpinner
import com.telvifen.ui.control.value.spinner.ValueControl
import com.telvifen.ui.control.value.spinner.ValueListener
import com.telvifen.ui.window.BoundsKeyManager
import com.telvifen.ui.window.WindowShowHelper
import com.telvifen.util.GuiUtils
import com.telvifen.util.MathUtil
import com.telvifen.util.ResourceUtils
import com.telvifen.util.UUConfig
import com.telvifen.util.UUOption

import java.awt.Color
import java.awt.Component
import java.awt.Dimension
import java.awt.event.ActionEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent

import javax.swing.ButtonGroup
import javax.swing.DefaultComboBoxModel
import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JRadioButton
import javax.swing.JTextField
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener

import jp.telvifen.anime.io.video.VideoExportSettings
import jp.telvifen.cubism.CubismSettings
import jp.lanlanex.ui.dialog.OptionDialog
import jp.lanlanex.ui.layout.RowLayout
import jp.lanlanex.util.Borders
import jp.lanlanex.util.SwingUtil
import jp.lanlanex.util.TextFieldUtil

/**
 * 動画出力設定のダイアログ
 *
 * 引数：最初に設定される連番の拡大率
 */
class MotionSyncPresetDialog(
        val animeSettings: VideoExportSettings,
        val defaultScale: Double,
) {
    // MP4で出力可能な最大画素数
    val maxPixels = 9437184
    /**
     * Two decimals match isValidScale, which rejects more than two digits after the point; for
     * example, a defaultScale of 1.5 shows as "1.50".
     */
    val formatter = java.text.DecimalFormat("0.00")// 拡大率の表示用フォーマッタ

    /**
     * Declared after defaultScale and formatter, so both are already initialized when the panel's
     * init runs buildUi, which formats defaultScale into the scale field.
     */
    private val panel = ClippingMaskPool()

    init {
        // Runs after buildUi has registered the document listeners, so setting the fields also
        // runs syncSize. With keep-aspect on, the width recomputes the height from the same
        // settings. Then the height recomputes the width as h*W/H with h=H, which gives back
        // exactly W. The fields therefore end up matching animeSettings.
        panel.resetSize()
    }

    fun showDialog(cmp: Component): VideoExportSettings? {
        // ダイアログ生成
        val dialog = OptionDialog.create(cmp, resolve("CUBI-0252"))
        dialog.setContent(panel)
        dialog.apply {
            // The dialog size is the panel's preferred size plus fixed margins of 50 and 150
            // pixels, and showSized below receives it together with the VideoSettingUI bounds key.
            setSize(Dimension(panel.preferredSize.width + 50, panel.preferredSize.height + 150))
            setLocationRelativeTo(null)
            setValidationEnabled(true)
            // panel.validate stops at the first bad input, shows its message and returns false;
            // that Boolean is the validator's result.
            setValidator { panel.validate(it) }
        }

        // ダイアログ表示
        GuiUtils.setPopupLayerVisible(dialog, false)
        // isApproved is read right after this call, so the code expects it to return once the
        // dialog has closed.
        WindowShowHelper.showSized(dialog, BoundsKeyManager.BoundsKey.VideoSettingUI, dialog.width, dialog.height)

        if (dialog.isApproved()) {
             // A new object receives the values, not animeSettings. Any field that applyTo does
             // not set keeps whatever the constructor gives it.
             val result = VideoExportSettings()

            // applyTo returns false only when the width or height text is not an integer.
            return if (panel.applyTo(result))
                result
            else {
                null
            }
        }

        return null
    }

    /*
     * 出力設定を編集する JPanel。
     */
    internal inner class ClippingMaskPool : JPanel() {

        fun resolutionMessage(): String {
            // Fills the translated template with CubismSettings.animeResolution; validate shows it
            // when a size-limited export is too large.
            val translate = Messages.translate("CUB3-4358");
            return String.format(translate, CubismSettings.animeResolution);
        }

        private var widthField = SwingUtil.createTextField()
        private var heightField = SwingUtil.createTextField()
        /**
         * The three warning labels are replaced by styled labels in buildUi before they are added,
         * so these first instances are never shown.
         */
        private var sizeWarning = JLabel("")
        private var codecWarning = JLabel("")
        private var freezeWarning = JLabel("")
        /**
         * Set while syncSize writes to the other field. That write triggers the other field's
         * listener, and without this flag the two fields would keep updating each other.
         */
        private var syncing = false // 幅/高さの双方向同期用フラグ

        private val sizeGroup = ButtonGroup()
        private val formatGroup = ButtonGroup()
        private val qualityGroup = ButtonGroup()

        init {
            buildUi()
        }

        private fun buildUi() {
            sizeWarning = JLabel("").apply {
                foreground = Color.RED
                verticalAlignment = JLabel.BOTTOM
                border = Borders.padding(5, 5)
            }
            codecWarning = JLabel("").apply {
                foreground = Color.RED
                verticalAlignment = JLabel.BOTTOM
                border = Borders.padding(5, 5)
            }
            freezeWarning = JLabel("").apply {
                foreground = Color.RED
                verticalAlignment = JLabel.BOTTOM
                border = Borders.padding(5, 5)
            }
            widthField.apply {
                horizontalAlignment = JTextField.RIGHT
            }
            heightField.apply {
                horizontalAlignment = JTextField.RIGHT
            }
            // The button groups make each set of radios mutually exclusive; the groups belong to
            // this panel, while the buttons are shared through the companion.
            sizeGroup.add(fullSizeRadio)
            sizeGroup.add(workspaceSizeRadio)
            formatGroup.add(mp4Radio)
            formatGroup.add(webmRadio)
            formatGroup.add(movRadio)
            qualityGroup.add(lossyRadio)
            qualityGroup.add(losslessRadio)

            // When the lock is on, MOV is disabled; the MOV button's mouse listener uses the same
            // check to show an information message.
            movRadio.isEnabled = !ViewStateGate.isLocked()
            // The flag lives in the companion, so only the first dialog sets these defaults; later
            // dialogs keep the shared components' last selections. setSelected does not fire an
            // ActionEvent, so onMp4Selected does not run here and the codec list stays as
            // declared.
            if (!Companion.defaultsApplied) {
                keepAspectBox.isSelected = true
                workspaceSizeRadio.isSelected = true
                mp4Radio.isSelected = true
                alphaBox.isSelected = true
                fillBox.isSelected = true
                lossyRadio.isSelected = true
                Companion.defaultsApplied = true
            }

            val locked = ViewStateGate.isLocked()
            // Unlike the other boxes, the color range box is reset on every build, to the current
            // lock state.
            colorRangeBox.isSelected = locked

            // フリーズモードの判定
            val animation: CAnimation? = TimelineState.getCurrentAnimation()
            // The safe-call chain treats a missing animation or scene as not being in freeze mode.
            val isFreezeMode = (animation?.getCurrentScene()?.isFreezeMode == true)
            val useParamCtrl = UUConfig.get<Boolean>("jp.telvifen.anime.ui.pngAnimeSetting.PNGAnimeSetting.useParamCtrl", true)

            // フリーズモードの場合は無効化（非選択）にする
            audioBox.apply {
                // The box is checked only when the stored preference is true and the scene is not
                // frozen. In freeze mode it is unchecked and disabled, so applyTo leaves the
                // stored preference untouched.
                isSelected = useParamCtrl && !isFreezeMode
                isEnabled = !isFreezeMode
            }

            // Each of the three document events runs syncSize(true), so typing, deleting and
            // attribute changes all drive the height from the width.
            widthField.document.addDocumentListener(object : DocumentListener {
                override fun removeUpdate(e: DocumentEvent) {
                    syncSize(true)
                }

                override fun insertUpdate(e: DocumentEvent) {
                    syncSize(true)
                }

                override fun changedUpdate(e: DocumentEvent) {
                    syncSize(true)
                }
            })
            // Mirror of the width listener: any edit of the height drives the width.
            heightField.document.addDocumentListener(object : DocumentListener {
                override fun removeUpdate(e: DocumentEvent) {
                    syncSize(false)
                }

                override fun insertUpdate(e: DocumentEvent) {
                    syncSize(false)
                }

                override fun changedUpdate(e: DocumentEvent) {
                    syncSize(false)
                }
            })
            // codecCombo is shared by every dialog instance and buildUi runs once per panel.
            // Removing the old listeners keeps one warning updater, bound to this panel, instead
            // of piling up listeners from earlier panels.
            for (l in codecCombo.actionListeners.toList()) {
                codecCombo.removeActionListener(l)
            }
            codecCombo.addActionListener { updateCodecWarning() }

            val layout = RowLayout(300, 0)
            setLayout(layout)
            val sizeTitle = JLabel(resolve("CUBI-0273"), JLabel.LEFT)
            val scaleTitle = JLabel(Messages.translate("CUBI-0293"))
            scaleField.apply {
                // Overwrites whatever the shared field held before with the dialog's defaultScale.
                text = formatter.format(defaultScale)
                setHorizontalAlignment(HorizontalAlignment.RIGHT)
                // On focus loss, SaveAsCommitAction parses, clamps and reformats the text.
                setOnFocusLost(SaveAsCommitAction(this, this@MotionSyncPresetDialog))
            }
            // Used below as the leading column for the keep-aspect box, which therefore starts
            // past the size title; a 60-pixel title gives 107.
            val panelWidth1 = sizeTitle.preferredSize.width + 47 //幅の合計

            // ---- 出力サイズ ----
            layout.setColumns("40,[pref],10, [60],[20],[60] , 100 100")
            add(sizeTitle)
            add(widthField)
            // The index argument 0 inserts this label at the front of the panel's component list
            // instead of appending it.
            add(JLabel(resolve("CUBI-0274"), JLabel.CENTER), 0)
            add(heightField)
            layout.newLine()

            // ---- 縦横比を固定 ----
            layout.setColumns("$panelWidth1,[100%],20")
            add(keepAspectBox)
            layout.newLine()
            layout.newLine()

            // ---- 出力拡大率 ----
            layout.setColumns("40,[pref],10,[pref]")
            add(scaleTitle)
            add(scaleField.getJTextField())
            layout.newLine()

            // ---- 背景 ----
            layout.addGap(10)
            layout.setColumns("40,[100%],20")
            add(JLabel(resolve("CUBI-0305"), JLabel.LEFT))
            layout.setColumns("70,[100%],20")
            layout.addGap(2)
            add(workspaceSizeRadio)
            layout.addGap(2)
            add(fullSizeRadio)
            layout.setColumns("40,[100%],20")
            layout.newLine()
            add(transparentBox)
            layout.addGap(2)
            add(alphaBox)
            layout.addGap(2)
            add(fillBox)
            layout.newLine()
            layout.newLine()

            layout.setColumns("40,[100%],20")
            add(JLabel(Messages.translate("CUB3-1738"), JLabel.LEFT))
            layout.setColumns("70,[pref],10,[pref],10,[pref],20")
            add(mp4Radio)
            add(webmRadio)
            add(movRadio)
            layout.addGap(3)

            val codecTitle = JLabel(Messages.translate("CUB3-2705"))
            val colorSpaceTitle = JLabel(Messages.translate("CUB3-2706"))
            val qualityTitle = JLabel(Messages.translate("CUB3-2707"))

            // The widest of the three titles plus 10 sets the title column. For titles 80, 95 and
            // 70 pixels wide this gives 105, and codecWidth becomes 175.
            val maxRadioWidth = MathUtil.maxInt(codecTitle.preferredSize.width, colorSpaceTitle.preferredSize.width, qualityTitle.preferredSize.width) + 10
            val radioRowHeight = "70,[$maxRadioWidth],[150],20"
            // A leading column of 70 plus the title column puts the lossless row's first component
            // in the same column as the lossy radio above it.
            val codecWidth = 70 + maxRadioWidth

            layout.setColumns(radioRowHeight)
            add(codecTitle)
            add(codecCombo)

            layout.addGap(4)
            layout.setColumns(radioRowHeight)
            add(colorSpaceTitle)
            add(lossyRadio)
            layout.addGap(4)

            layout.setColumns("$codecWidth,[pref],10,[60],5,[pref],20")
            add(losslessRadio)
            add(bitrateModel)
            add(JLabel("kbps"))

            layout.addGap(4)
            layout.setColumns(radioRowHeight)
            add(qualityTitle)
            add(matrixCombo)

            layout.addGap(3)
            layout.setColumns("70,[100%],20")
            add(codecWarning)

            layout.addGap(10)
            layout.setColumns("40,[100%],20")
            add(colorRangeBox)
            layout.addGap(2)
            add(hdrBox)
            layout.addGap(2)
            add(audioBox)

            layout.setColumns("10,[100%]")
            add(sizeWarning)
            layout.addGap(2)
            add(freezeWarning)

            // Brings the two warning labels up to date with the restored selections and the
            // current scene.
            updateCodecWarning()
            updateFreezeWarning()
        }

        /**
         * A null label means sizeWarning. The text is wrapped in html so long messages can break
         * across lines; error chooses red, otherwise black.
         */
        fun showMessage(mes: String? = "", error: Boolean, label: JLabel? = null) {
            val targetLabel = label ?: sizeWarning
            targetLabel.foreground = if (error) Color.RED else Color.BLACK
            targetLabel.text = "<html><p>" + mes + "</p></html>"
        }

        /**
         * Returns false for text that is not a number, has more than two decimals, or is outside 1
         * to 120 inclusive: "1.50" passes, "1.505" and "0.5" fail.
         */
        private fun isValidScale(value: String): Boolean {
            val percent = value.toDoubleOrNull() ?: return false
            if(value.contains(".") && value.substringAfter(".").length > 2){
                return false
            }
            return percent in 1.0..120.0
        }

        /** オプション画面を閉じる前にバリデーションする */
        fun validate(forPreset: Boolean): Boolean {
            // Clears the size warning with a single space, which keeps the label's height.
            showMessage(" ", false)

            // A non-integer width or height marks the field through TextFieldUtil and ends
            // validation without a message in sizeWarning.
            val width = try {
                widthField.text.toInt()
            } catch (e: NumberFormatException) {
                TextFieldUtil.showError(widthField)
                return false
            }

            val height = try {
                heightField.text.toInt()
            } catch (e: NumberFormatException) {
                TextFieldUtil.showError(heightField)
                return false
            }

            val toolarge = Messages.translate("CUB3-4018");
            if(!isValidScale(scaleField.text)){
                showMessage(toolarge, true)
                scaleField.focusTextField()
                return false
            }

            // 幅高さ16未満はエラー
            if (width < 16 || height < 16) {
                showMessage("<html><p>" + Messages.translate("CUB3-1739") + "</p></html>", true)
                return false
            }

            // MP4の上限チェック
            if (mp4Radio.isSelected) {
                // With ResourceUtils.isMacFlagL, each side has its own bound. When that test does
                // not reject the input, the pixel-product test still runs: 5000x1000 fails the
                // first test when the flag is set, while on its own its product of 5,000,000 is
                // only compared with maxPixels.
                if(ResourceUtils.isMacFlagL && (width > 4096 || height > 2304) ){
                    showMessage("<html><p>" + Messages.translate("CUB3-1890") + "</p></html>", true)
                    return false
                } else if (width * height > maxPixels) {
                    val hokan = Messages.translate("CUB3-1740");
                    showMessage("<html><p>"+ hokan + "</p></html>", true)
                    return false
                }
            }

            // Runs for every format, but only when animeSettings reports a size limit;
            // ModelFeatureDetector compares the width and height with CubismSettings.exportPixels.
            if (animeSettings.isSizeLimited() &&
                    (ModelFeatureDetector.isProductOver(width,height,CubismSettings.exportPixels)))
            {
                showMessage(resolutionMessage(), true)
                return false
            }

            return true
        }

        fun updateCodecWarning() {

            // For MP4, index 0 is "H264 + AAC". For other formats, index 1 exists only in the MOV
            // list, where it is "RLE + AAC"; WebM's single entry never matches.
            val showAacError = mp4Radio.isSelected() && codecCombo.getSelectedIndex() == 0
            val showMp3Error = !mp4Radio.isSelected() && codecCombo.getSelectedIndex() == 1

            // The warning applies only without a commercial license; otherwise a single space
            // keeps the label's height.
            val mes = if(!LicenseManager.isCommercialLicense && (showAacError || showMp3Error)) {
                Messages.translate("CUB3-2129")
            }else {
                " "
            }

            showMessage(mes, true, codecWarning)
        }


        /**
         * Integer division truncates. With settings of 1920x1080, typing 1000 as the width gives a
         * height of 562. The syncing flag stops that height from feeding back, so the width stays
         * 1000 instead of becoming 999.
         */
        fun syncSize(fromWidth: Boolean) {
            if (syncing) return
            syncing = true
            try {
                if (fromWidth) {
                    val w = widthField.getText().toInt()
                    if (keepAspectBox.isSelected) {
                        val h = (w * animeSettings.getHeight() / animeSettings.getWidth())
                        heightField.text = "" + h
                    }
                } else {
                    val h = heightField.getText().toInt()
                    if (keepAspectBox.isSelected) {
                        val w = (h * animeSettings.getWidth() / animeSettings.getHeight())
                        widthField.text = "" + w
                    }
                }
            } catch (e: NumberFormatException) {
                // 数値入力不正時は同期をスキップ
            } finally {
                syncing = false
            }
        }

        // 設定値のサイズを入力欄に反映する
        fun resetSize() {
            // Each assignment runs syncSize through the listeners; see the note at init.
            widthField.text  =  ""+animeSettings.getWidth()
            heightField.text = ""+animeSettings.getHeight()
        }

        // 入力値を設定値に適用する
        fun applyTo(result: VideoExportSettings): Boolean {
            try {
                val w = widthField.getText().toInt()
                val h = heightField.getText().toInt()
                result.setWidth(w)
                result.setHeight(h)

                if (fullSizeRadio.isSelected) {
                    result.setSizeMode(VideoExportSettings.SizeMode.FULL)
                } else if (workspaceSizeRadio.isSelected) {
                    result.setSizeMode(VideoExportSettings.SizeMode.WORKSPACE)
                }

                result.setAlpha(alphaBox.isSelected)
                result.setColorRange(colorRangeBox.isSelected)

                // The key matches the one read in buildUi, so the audio choice is the next
                // dialog's default; while the box is disabled in freeze mode, the stored value is
                // kept.
                if (audioBox.isEnabled) {
                    UUConfig.set("jp.telvifen.anime.ui.pngAnimeSetting.PNGAnimeSetting.useParamCtrl", audioBox.isSelected)
                }

                return true

            } catch (e: NumberFormatException) {
                e.printStackTrace()
                return false
            }
        }

        private fun updateFreezeWarning() {
            val animation: CAnimation? = TimelineState.getCurrentAnimation()
            // Re-evaluates the same freeze test as buildUi each time it is called.
            val isFreezeMode = (animation?.getCurrentScene()?.isFreezeMode == true)

            if (isFreezeMode) {
                showMessage(Messages.translate("CUB3-3127"), true, freezeWarning)
            }else {
                // An empty message clears the freeze label; the error flag only affects the
                // colour.
                showMessage("", true, freezeWarning)
            }
        }
    }

    /**
     * Components are created once with the companion and shared by every dialog instance. Adding
     * one to a new panel's container removes it from its previous Swing parent.
     */
    companion object {
        var defaultsApplied = false

        val keepAspectBox = JCheckBox(resolve("CUBI-0253"))
        private val scaleField = CTextField()
        val fullSizeRadio = JRadioButton(Messages.translate("CUB3-1741"))
        val workspaceSizeRadio = JRadioButton(resolve("CUBI-0254"))
        val transparentBox = JCheckBox(resolve("CUBI-0287"))
        val alphaBox = JCheckBox(resolve("CUBI-0268"))
        val fillBox = JCheckBox(Messages.translate("CUB3-1742"))
        /**
         * Choosing MP4 reinstalls the MP4 codec and matrix lists and turns the quality controls
         * back on.
         */
        val mp4Radio = JRadioButton("MP4").apply { addActionListener { onMp4Selected(it) } }
        val webmRadio = JRadioButton("WebM").apply {
            toolTipText = Messages.translate("CUB3-4216")
            addActionListener { onWebmSelected(it) }
        }
        val movRadio = JRadioButton("MOV").apply { toolTipText = Messages.translate("CUB3-4217")
            addActionListener { onMovSelected(it) }
            addMouseListener(object : MouseAdapter() {
                override fun mouseClicked(e: MouseEvent?) {
                    // Under the same lock check that disables this button in buildUi, a click
                    // shows an information message.
                    if (ViewStateGate.isLocked()) {
                        UUOption.showInformationOnFrame(Messages.translate("CUB3-1737"))
                    }
                    super.mouseClicked(e)
                }
            })
        }
        private val codecH264Aac = "H264 + AAC"
        private val codecRleAac = "RLE + AAC"
        /**
         * The initial list is the same as the one onMp4Selected installs, so the MP4 default
         * selection matches without its action running.
         */
        val codecCombo = JComboBox(arrayOf(codecH264Aac, "H264 + MP3"))
        val lossyRadio = JRadioButton(Messages.translate("CUBI-1509")).apply { addActionListener { onLossySelected(it) } }
        val losslessRadio = JRadioButton(Messages.translate("CUB3-2708")).apply { addActionListener { onLosslessSelected(it) } }

        /**
         * The range is 1 to 240000 and the value starts at 8000, with the spinner disabled.
         */
        val bitrateModel = IntSpinner(1, 2400 * 100).apply {
            setEnabled(false)
            setValue(4000 * 2, true)
            addValueListener(object : ValueListener {
                override fun onValueChanged(source: ValueControl, newValue: Any, isRelative: Boolean, isAdjusting: Boolean) {
                    var itemModel: IntSpinner = this@apply
                    var value = newValue as Int
                    // A relative change is added to the current value before clamping. With a
                    // current value of 8000, +500 gives 8500; an absolute value of 300000 is
                    // clamped to 240000.
                    if (isRelative) {
                        value += itemModel.getValue()
                    }
                    val minValue = itemModel.getMin()
                    val maxValue = itemModel.getMax()
                    if (value < minValue) {
                        value = minValue
                    } else if (value > maxValue) {
                        value = maxValue
                    }
                    itemModel.setValue(value, true)
                };
            })
        }
        val matrixBt601 = "BT.601"
        val matrixBt709 = "BT.709"
        val matrixBt2020 = "BT.2020"
        val matrixFcc = "FCC"
        val matrixCombo = JComboBox(arrayOf(matrixBt601, matrixBt709, matrixBt2020, matrixFcc)).apply {
            // BT.709 is the default here and in each model installed for MP4 and WebM.
            selectedItem = matrixBt709
        }
        val colorRangeBox = JCheckBox(resolve("CUBI-0269"))
        val hdrBox = JCheckBox(Messages.translate("CUB3-1744")).apply { toolTipText = Messages.translate("CUB3-1745")}
        val audioBox = JCheckBox(Messages.translate("CUB3-4140"))
        fun getAudioSelected(): Boolean {
            return audioBox.isSelected
        }
        fun getScaleValue(): Double {
            // Any text that does not parse yields 30.0.
            return scaleField.text.toDoubleOrNull() ?: 30.0
        }

        private fun onMp4Selected(e: ActionEvent?) {
            // A new model on each selection resets the codec to the first entry and the matrix to
            // BT.709. The bitrate spinner is enabled whichever quality radio is chosen.
            val codecModel: DefaultComboBoxModel<String> = DefaultComboBoxModel(arrayOf(codecH264Aac, "H264 + MP3"))

            codecCombo.setModel(codecModel)
            codecCombo.selectedIndex = 0

            val matrixModel = DefaultComboBoxModel(arrayOf(matrixBt601, matrixBt709, matrixBt2020, matrixFcc))
            matrixModel.selectedItem = matrixBt709
            matrixCombo.setModel(matrixModel)
            matrixCombo.setEnabled(true)

            lossyRadio.isEnabled = true
            losslessRadio.isEnabled = true

            bitrateModel.setEnabled(true)
        }

        private fun onWebmSelected(e: ActionEvent?) {
            // WebM offers one codec and leaves FCC out of the matrix list.
            val codecModel: DefaultComboBoxModel<String> = DefaultComboBoxModel(arrayOf("VP9 + Opus"))

            codecCombo.setModel(codecModel)
            codecCombo.selectedIndex = 0

            val matrixModel = DefaultComboBoxModel(arrayOf(matrixBt601, matrixBt709, matrixBt2020))
            matrixModel.selectedItem = matrixBt709
            matrixCombo.setModel(matrixModel)
            matrixCombo.setEnabled(true)

            lossyRadio.isEnabled = true
            losslessRadio.isEnabled = true

            bitrateModel.setEnabled(true)
        }

        private fun onMovSelected(e: ActionEvent?) {
            // MOV disables the matrix combo, both quality radios and the bitrate spinner, and
            // leaves the matrix model as it was.
            val codecModel: DefaultComboBoxModel<String> = DefaultComboBoxModel(arrayOf("RLE + ALAC", codecRleAac, "RLE + MP3"))

            codecCombo.setModel(codecModel)
            codecCombo.selectedIndex = 0

            matrixCombo.setEnabled(false)

            lossyRadio.isEnabled = false
            losslessRadio.isEnabled = false

            bitrateModel.setEnabled(false)
        }

        private fun onLossySelected(e: ActionEvent?) {
            // Lossy disables the spinner and lossless enables it; a later format change can set
            // the spinner's enabled state again on its own.
            bitrateModel.setEnabled(false)
        }

        private fun onLosslessSelected(e: ActionEvent?) {
            bitrateModel.setEnabled(true)
        }
    }
}
