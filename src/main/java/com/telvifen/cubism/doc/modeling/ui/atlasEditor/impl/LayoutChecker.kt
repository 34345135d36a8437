/*
 * Selects layers in the atlas editor by three checks: pairwise overlap of image shapes, image
 * bounds reaching past the texture, and rotation or scale matched against dialog conditions. Every
 * check collects matching layers and hands them to one batch selection step that then refreshes
 * the editor panel. The rotation and scale checks turn a LayoutCheckSettings snapshot into a
 * predicate over layers. The modeless dialog reads that snapshot from its controls on apply. On
 * close it stores the snapshot here and clears the open dialog, so the next opening restores the
 * last values.
 */
package com.telvifen.cubism.doc.modeling.ui.atlasEditor.impl

import app.text.Messages
import com.telvifen.type.CAffine
import com.telvifen.type.CInsets
import com.telvifen.type.CSize
import com.telvifen.ui.border.CTitledBorder
import com.telvifen.ui.container.CHBox
import com.telvifen.ui.container.CSpacer
import com.telvifen.ui.container.CVBox
import com.telvifen.ui.container.layout.FillPolicy
import com.telvifen.ui.control.CButton
import com.telvifen.ui.control.CButtonGroup
import com.telvifen.ui.control.CCheckBox
import com.telvifen.ui.control.CComboBox
import com.telvifen.ui.control.CLabel
import com.telvifen.ui.control.CRadioButton
import com.telvifen.ui.control.CSlidableFloat
import com.telvifen.ui.window.BoundsKeyManager
import com.telvifen.ui.window.CDialog
import com.telvifen.ui.window.CFrame
import com.telvifen.ui.window.WindowModality
import com.telvifen.ui.window.WindowShowHelper
import com.telvifen.util.MathUtil
import com.telvifen.util.getOrAdd
import jp.telvifen.math.MathConst
import jp.lanlanex.design.layer.core.ClippingMaskPool
import jp.lanlanex.design.layer.core.ILayer
import jp.lanlanex.util.AffineUtil
import java.awt.event.ActionEvent
import java.awt.geom.Area
import java.awt.geom.Rectangle2D
import java.util.Locale
import kotlin.math.sqrt

/**
 * Holds at most one open dialog at a time, plus the settings saved from the last closed one; the
 * editor session is looked up again on each use.
 */
class LayoutChecker(
    val editor: AtlasEditor
) {
    /**
     * Read from the editor on every access and may be null, so each selection method returns early
     * without doing anything when no session or atlas list exists.
     */
    private val editorModel: EditorSession?
        get() = editor.editorSession()

    /**
     * 配置ダイアログ
     */
    var settingsDialog: LayoutCheckDialog? = null

    /**
     * 前回開いた時の設定値を保存(開き直しした場合、設定値を復帰するため)
     */
    var settings: LayoutCheckSettings? = null

    /**
     * Display text comes from the translated message key, and the combo box shows it through
     * toString; the filter treats HIGHER and LOWER as inclusive bounds.
     */
    enum class ScaleCondition(
        private val text: String
    ) {
        HIGHER(Messages.instance.translate("CUB3-3413")),
        LOWER(Messages.instance.translate("CUB3-3414")),
        EQUAL(Messages.instance.translate("CUB3-3415")),
        NOT_EQUAL(Messages.instance.translate("CUB3-3416"));

        override fun toString() = text
    }

    enum class RotateCondition(
        private val text: String
    ) {
        EQUAL(Messages.instance.translate("CUB3-3415")),
        NOT_EQUAL(Messages.instance.translate("CUB3-3416"));

        override fun toString() = text
    }

    /**
     * レイヤー要素の設定値
     */
    data class LayoutCheckSettings(
        val checkRotate: Boolean = false,
        val rotateValue: Float = 0f,
        val rotateConditions: RotateCondition = RotateCondition.EQUAL,
        val checkScale: Boolean = false,
        val scaleCheckInRange: Boolean = false,
        val scaleConditions: ScaleCondition = ScaleCondition.LOWER,
        val scaleValueByConditions: Float = 100f,
        val scaleValue_RangeLeft: Float = 0f,
        val scaleValue_RangeRight: Float = 100f,
    )

    /**
     * 配置ダイアログを開く
     */
    fun showSettingsDialog() {
        /**
         * A second call while the dialog is open does nothing, so only one dialog instance exists
         * until its closing handler resets this field.
         */
        if (settingsDialog != null) {
            return
        }
        /**
         * Passes the settings saved at the last close, or null on first opening, in which case the
         * dialog falls back to default settings.
         */
        settingsDialog = LayoutCheckDialog(settings)
        WindowShowHelper.showAtBounds(
            settingsDialog!!.window,
            BoundsKeyManager.BoundsKey.TAE_LayerLayoutChecker
        )
    }

    /**
     * ダイアログ要素の設定値からレイヤーの回転/スケールをチェックする条件作成
     */
    fun createLayerFilter(settings: LayoutCheckSettings): (ILayer) -> Boolean {
        // Layers without a layerRef never match; otherwise a criterion whose check box is off
        // counts as matched, so the layer passes only if each enabled criterion holds.
        return filter@{ layer: ILayer ->
            val layerRef = layer.layerRef ?: return@filter false

            val trans = CAffine(layerRef.transformToParent)
            // The square root of the determinant gives the uniform scale factor: a 0.5 scale on
            // both axes has determinant 0.25, whose root is 0.5, later shown as 50.
            val deterValue = sqrt(trans.determinant)

            // 小数点第５位以下を表示しないよう丸めた値
            val deterValueRoundHalfUp = MathUtil.instance.roundHalfUpToDigits(deterValue.toFloat(), 4)

            // 回転値 [0...360]
            val angleValue = (AffineUtil.getRotation(trans) * MathConst.RAD_TO_DEG).toFloat()
            // Round-tripping through a one-decimal string lets exact float equality with the
            // dialog value work, e.g. 29.9999 becomes 30.0. The root locale keeps the decimal point
            // that toFloat reads, whatever the default locale.
            val angleValueFormat = String.format(Locale.ROOT, "%.1f", angleValue).toFloat()

            // 拡大値 [0...100]
            val scaleValue = (deterValueRoundHalfUp * 100).toFloat()
            // Same two-decimal rounding as the scale slider's digits, so 0.12345 scale becomes
            // 12.35 and can equal a typed 12.35, formatted in the root locale like the angle.
            val scaleValueFormat = String.format(Locale.ROOT, "%.2f", scaleValue).toFloat()

            var rotateMatching = true
            var scaleMatching = true

            // With EQUAL and rotateValue 90, a layer rotated 89.96 degrees formats to 90.0 and
            // matches, while 89.94 formats to 89.9 and does not.
            if (settings.checkRotate) {
                rotateMatching = when (settings.rotateConditions) {
                    RotateCondition.EQUAL -> {
                        settings.rotateValue == angleValueFormat
                    }
                    RotateCondition.NOT_EQUAL -> {
                        settings.rotateValue != angleValueFormat
                    }
                }
            }

            if (settings.checkScale) {
                scaleMatching = if (settings.scaleCheckInRange) {
                    // 範囲で指定されている場合
                    val left = settings.scaleValue_RangeLeft
                    val right = settings.scaleValue_RangeRight
                    // The range endpoints may be typed in either order; left 80 and right 20
                    // become 20..80, and the closed range includes both ends, so 20.00 and 80.00
                    // match.
                    val scaleRange = if (left < right) {
                        left..right
                    } else {
                        right..left
                    }
                    scaleRange.contains(scaleValueFormat)
                } else {
                    // 数値で指定されている場合
                    when (settings.scaleConditions) {
                        // With scaleValueByConditions 50, a layer at 50.00 passes HIGHER and also
                        // LOWER, because both comparisons include equality.
                        ScaleCondition.HIGHER -> {
                            scaleValueFormat >= settings.scaleValueByConditions
                        }

                        ScaleCondition.LOWER -> {
                            scaleValueFormat <= settings.scaleValueByConditions
                        }

                        ScaleCondition.EQUAL -> {
                            scaleValueFormat == settings.scaleValueByConditions
                        }

                        ScaleCondition.NOT_EQUAL -> {
                            scaleValueFormat != settings.scaleValueByConditions
                        }
                    }
                }
            }
            // Both results must hold; when both checks are off this is true for every layer with a
            // layerRef.
            rotateMatching && scaleMatching
        }
    }

    /**
     * ダイアログ要素の設定値からレイヤーの回転/スケールをチェックして、選択する
     */
    fun applySettings(settings: LayoutCheckSettings) {
        // Builds the predicate from a settings snapshot and selects every layer it accepts.
        selectLayersMatching(createLayerFilter(settings))
    }

    /**
     * 画像重複しているレイヤーを全て選択する
     */
    fun selectAllImages() {
        // Layers found to overlap are added to the current selection; with no overlaps, nothing is
        // added.
        val atlasList = editorModel?.atlasList ?: return
        val suspiciousLayers = findOverlappingLayers(
            ClippingMaskPool(atlasList.layers, true)
        )
        setSelectedLayers(suspiciousLayers)
    }

    /**
     * テクスチャ領域外にはみ出ている画像を全て選択する
     */
    fun selectOutOfBoundsLayers() {
        val atlasList = editorModel?.atlasList ?: return
        // The texture occupies (0,0) to (width,height); for a 1024×1024 atlas an image spanning x
        // 1000 to 1050 is not contained and gets selected.
        val atlas = atlasList.atlas ?: return
        val atlasBounds = Rectangle2D.Double()
        atlasBounds.setRect(0.0, 0.0, atlas.width.toDouble(), atlas.height.toDouble())
        selectLayersMatching {
            // 画像レイヤー以外は無視
            if (it !is TAE__EditLayer_ModelImage) return@selectLayersMatching false

            val bounds = computeImageArea(it).bounds2D
            // Images with no draw shapes give an empty area, whose empty bounds would otherwise be
            // judged as lying outside, so they are skipped.
            if (bounds.isEmpty) return@selectLayersMatching false
            return@selectLayersMatching !atlasBounds.contains(bounds)
        }
    }

    /**
     * 指定されたレイヤーを選択する
     */
    private fun selectLayersMatching(predicate: (ILayer) -> Boolean) {
        // Tests the predicate once for every layer yielded by the pool and passes the matches to
        // setSelectedLayers in iteration order.
        val atlasList = editorModel?.atlasList ?: return
        val matchedLayers = mutableListOf<ILayer>()
        val allLayers = ClippingMaskPool(atlasList.layers, true)
        for (layer in allLayers) {
            if (predicate(layer)) {
                matchedLayers += layer
            }
        }
        setSelectedLayers(matchedLayers)
    }

    /**
     * レイヤー選択を実行しリフレッシュする
     */
    private fun setSelectedLayers(layers: Iterable<ILayer>) {
        val layerList = editorModel?.atlasList ?: return
        // The additions are wrapped in one batch; this method only adds layers and removes none
        // from the selection itself.
        layerList.selection.beginBatch()
        for (layer in layers) {
            layerList.selection.addLayer(layer)
        }
        layerList.selection.endBatch(0)
        // Redraws the panel after the batch so the new selection becomes visible.
        editorModel?.panel?.refresh(false, false)
    }

    /**
     * 重複しているものがあるかレイヤーを全てチェックする
     */
    private fun findOverlappingLayers(layers: ClippingMaskPool): List<ILayer> {
        // Only image layers take part in the overlap test; other layer kinds are dropped before
        // any geometry is computed.
        val sourceImages = mutableListOf<TAE__EditLayer_ModelImage>()
        for (layer in layers) {
            if (layer !is TAE__EditLayer_ModelImage) continue

            sourceImages += layer
        }
        // 対象画像からレイアウトチェッカーのためのラッパーを作る
        val layoutCheckTargets = sourceImages.map { OverlapLayerWrapper(this, it) }

        // 属性的に重なる可能性がある画像を抽出する
        val suspiciousTargets = mutableListOf<OverlapLayerWrapper>()
        layoutCheckTargets.forEachPair { e1, e2 ->
            // 外接矩形が交差しない場合は重なることはあり得ない。(外接矩形で比較を行なうことで実際の重なり判定の回数を減らせる)
            if (!e1.bounds.intersects(e2.bounds)) return@forEachPair

            // 外接矩形が交差している画像データ同士で、実際に重複しているかを判定する
            // 重なった領域を保持しておくのに使う
            val intersection = Area(e1.area)

            // 重なった領域が１つでもあれば対象とみなす(積集合を求める)
            intersection.intersect(e2.area)
            // The test ran on a copy because Area.intersect changes its receiver, and e1.area is
            // reused for later pairs; when an image overlaps several others it is passed to
            // getOrAdd once for each of those pairs.
            if (!intersection.isEmpty) {
                suspiciousTargets.getOrAdd(e1)
                suspiciousTargets.getOrAdd(e2)
            }
        }

        // リストからTAE__EditLayer_ModelImageをMapして結果を返す
        return suspiciousTargets.map { it.image }
    }

    /**
     * Visits each unordered pair once: for three items it calls (0,1), (0,2), (1,2); lists of zero
     * or one item produce no calls.
     */
    private fun<T> List<T>.forEachPair(action: (T, T) -> Unit) {
        // インデックスでループすべてのペアをチェックする
        for (i in 0 until lastIndex) {
            for (l in (i + 1) until size) {
                action(this[i], this[l])
            }
        }
    }

    /**
     * Returns the union of all draw-data shapes, each mapped through the layer's transform to its
     * parent, so overlap and bounds checks compare shapes in one coordinate space.
     */
    private fun computeImageArea(image: TAE__EditLayer_ModelImage): Area {
        if (image.drawDataShapes.isEmpty()) {
            return Area()
        } else {
            return image.drawDataShapes
                .map {
                    val trans = image.layerRef.transformToParent
                    Area(trans?.createTransformedShape(it))
                }
                .reduce { acc, a ->
                    acc.add(a)
                    // The reduce grows the first element's Area in place with each later shape, so
                    // no extra Area is created for the union.
                    acc
                }
        }
    }

    /**
     * Caches the area and its bounding box for one image, so the pairwise loop can first compare
     * cheap rectangles and only then intersect areas.
     */
    private class OverlapLayerWrapper(layerChecker: LayoutChecker, val image: TAE__EditLayer_ModelImage) {
        val area = layerChecker.computeImageArea(image)
        val bounds = area.bounds2D
    }

    /**
     * レイアウト設定ダイアログ
     */
    inner class LayoutCheckDialog(
        initialSettings: LayoutCheckSettings?
    ) {
        /**
         * Assigned in init after the owner options window is fetched; the closing handler also
         * runs from there.
         */
        val window: CDialog

        /**
         * 重複しているレイヤーを選択するボタン
         */
        private val selectAllButton = CButton(Messages.instance.translate("CUBI-0712")) { selectAllImages() }

        /**
         * 領域外にはみ出ているレイヤーを選択するボタン
         */
        private val selectOutOfBoundsButton = CButton(Messages.instance.translate("CUBI-0712")) { selectOutOfBoundsLayers() }

        private val scaleCheckBox = CCheckBox()

        private val singleRadio = CRadioButton()

        private val rangeRadio = CRadioButton()

        /**
         * Groups the two radio buttons so that choosing a single value or a range is mutually
         * exclusive.
         */
        private val radioGroup = CButtonGroup(*arrayOf(singleRadio, rangeRadio))

        private val scaleConditionCombo = CComboBox(ScaleCondition.values().toList())

        /**
         * The empty change handler means editing the value has no immediate effect; values are
         * read only when the settings getter builds a snapshot.
         */
        private val scaleValueSlider = CSlidableFloat(0.0F, 0.0F, digits = 2).apply {
            isEditable = true
            onChanged = {}
        }

        private val rangeLeftSlider = CSlidableFloat(0.0F, 0.0F, digits = 2).apply {
            isEditable = true
            onChanged = {}
        }

        private val rangeRightSlider = CSlidableFloat(0.0F, 0.0F, digits = 2).apply {
            isEditable = true
            onChanged = {}
        }

        private val rotateCheckBox = CCheckBox()

        private val rotateConditionCombo = CComboBox(RotateCondition.values().toList())

        private val rotateValueSlider = CSlidableFloat(0.0F, 0.0F, 360.0F, digits = 1).apply {
            isEditable = true
            onChanged = {}
        }

        /**
         * Inside this inner class, settings is the dialog's own property, so apply uses the
         * current control values; with both check boxes off, pressing apply does nothing.
         */
        private val applyButton = CButton(Messages.instance.translate("CUBI-0712")) {
            if (rotateCheckBox.isSelected || scaleCheckBox.isSelected) {
                applySettings(settings)
            }
        }

        init {
            // These listeners follow clicks on the radio buttons and switch which scale controls
            // can be edited.
            singleRadio.jAbstractButton.addActionListener { onSingleRadioChanged(singleRadio, it) }
            rangeRadio.jAbstractButton.addActionListener { onRangeRadioChanged(rangeRadio, it) }

            val owner = editor.dialog().session().options()!!
            window = CDialog(owner, Messages.instance.translate("CUB3-3417"), WindowModality.MODELESS)
            window.setSize(400, 310)
            window.setMinSize(CSize(400, 310))
            window.setDefaultCloseOperation(CFrame.CloseOperation.DISPOSE_ON_CLOSE)
            // Saves the current values into the checker and clears the open-dialog field, which
            // lets showSettingsDialog build a fresh dialog restored to these values.
            window.setOnWindowClosing {
                // ダイアログを開きなおしする場合の設定値の復帰の為
                this@LayoutChecker.settings = this@LayoutCheckDialog.settings
                this@LayoutChecker.settingsDialog = null
            }

            val contentPanel = CVBox().apply {
                setMargin(CInsets(10, 10, 10, 10))
                setSpacing(10)
                +CHBox().apply {
                    setMargin(CInsets(0, 10, 0, 50))
                    +CLabel(Messages.instance.translate("CUB3-3418"))
                    // レイアウトを整えるためにHgrowを使う
                    +CSpacer().also { setHgrow(it, FillPolicy.ALWAYS) }
                    +selectAllButton
                }
                +CHBox().apply {
                    setMargin(CInsets(0, 10, 0, 50))
                    +CLabel(Messages.instance.translate("CUB3-3419"))
                    // レイアウトを整えるためにHgrowを使う
                    +CSpacer().also { setHgrow(it, FillPolicy.ALWAYS) }
                    +selectOutOfBoundsButton
                }
                +CVBox().apply {
                    setSpacing(10)
                    setPadding(CInsets(10, 10, 10, 10))
                    setBorder(
                        CTitledBorder(
                            Messages.instance.translate("CUB3-3420")
                        )
                    )
                    +CHBox().apply {
                        +rotateCheckBox

                        +CLabel(Messages.instance.translate("CUBI-1136") + " : ")
                        +rotateValueSlider

                        +CSpacer(20)
                        +rotateConditionCombo
                    }
                    +CHBox().apply {
                        +CVBox().apply {
                            +CHBox().apply {
                                +scaleCheckBox
                                +CLabel(Messages.instance.translate("COR3-0289") + " : ")
                            }
                            +CSpacer().also { setVgrow(it, FillPolicy.ALWAYS) }
                        }
                        +CVBox().apply {
                            setSpacing(10)
                            +CHBox().apply {
                                +singleRadio
                                +scaleValueSlider
                                +CLabel("%")

                                +CSpacer(20)
                                +scaleConditionCombo
                            }
                            +CHBox().apply {
                                +rangeRadio
                                +rangeLeftSlider
                                +CLabel("% ~ ")
                                +rangeRightSlider
                                +CLabel("%")
                            }
                        }
                    }
                    +CHBox().apply {
                        +applyButton
                        +CSpacer().also { setHgrow(it, FillPolicy.ALWAYS) }
                    }
                }
            }
            window.setContentPane(contentPanel)

            // Enterキーで適用ボタンにフォーカスを移す処理
            val applyActionListener = { _: ActionEvent -> applyButton.requestFocus() }
            // Pressing Enter in any numeric field moves focus to the apply button without
            // applying.
            scaleValueSlider.jSlidableFieldFloat.textField().addActionListener(applyActionListener)
            rangeLeftSlider.jSlidableFieldFloat.textField().addActionListener(applyActionListener)
            rangeRightSlider.jSlidableFieldFloat.textField().addActionListener(applyActionListener)
            rotateValueSlider.jSlidableFieldFloat.textField().addActionListener(applyActionListener)

            // Runs last so that every control exists before the setter writes to it; a null input
            // gives the data class defaults, such as LOWER at 100 for scale.
            apply { settings = initialSettings ?: LayoutCheckSettings() }

        }

        /**
         * In range mode both range fields are editable and the single value field and condition
         * combo are locked; in single mode the reverse holds.
         */
        fun setRangeEnabled(enabled: Boolean) {
            rangeLeftSlider.isEditable = enabled
            rangeRightSlider.isEditable = enabled
            scaleValueSlider.isEditable = !enabled
            scaleConditionCombo.isEnabled = !enabled
        }

        /**
         * 値の設定と取得のためのインターフェース
         */
        var settings: LayoutCheckSettings
            get() {
                // Each read builds a new snapshot from the controls, so later edits do not change
                // a snapshot already passed to the filter or saved on close.
                return LayoutCheckSettings(
                    checkRotate = rotateCheckBox.isSelected,
                    rotateValue = rotateValueSlider.getValue(),
                    rotateConditions = rotateConditionCombo.selectedItem!! as RotateCondition,
                    checkScale = scaleCheckBox.isSelected,
                    scaleCheckInRange = rangeRadio.isSelected,
                    scaleConditions = scaleConditionCombo.selectedItem!! as ScaleCondition,
                    scaleValueByConditions = scaleValueSlider.getValue(),
                    scaleValue_RangeLeft = rangeLeftSlider.getValue(),
                    scaleValue_RangeRight = rangeRightSlider.getValue()
                )
            }
            set(value) {
                rotateCheckBox.isSelected = value.checkRotate
                // Stored values are clamped to the slider ranges: a saved rotation of 400 shows as
                // 360 and a scale of 150 as 100.
                rotateValueSlider.setValue(value.rotateValue.coerceIn(0f .. 360f))
                rotateConditionCombo.selectedItem = value.rotateConditions

                scaleCheckBox.isSelected = value.checkScale
                if (value.scaleCheckInRange) {
                    rangeRadio.isSelected = true
                } else {
                    singleRadio.isSelected = true
                }
                // Called directly because setting the selection in code does not go through the
                // click listeners that otherwise update the enabled state.
                setRangeEnabled(value.scaleCheckInRange)
                scaleConditionCombo.selectedItem = value.scaleConditions
                scaleValueSlider.setValue(value.scaleValueByConditions.coerceIn(0f, 100f))
                rangeLeftSlider.setValue(value.scaleValue_RangeLeft.coerceIn(0f, 100f))
                rangeRightSlider.setValue(value.scaleValue_RangeRight.coerceIn(0f, 100f))
            }

        /**
         * Selecting the single radio turns range editing off and unlocks the single value field
         * and condition combo.
         */
        private fun onSingleRadioChanged(button: CRadioButton, event: ActionEvent) {
            setRangeEnabled(!button.isSelected)
        }

        private fun onRangeRadioChanged(button: CRadioButton, event: ActionEvent) {
            setRangeEnabled(button.isSelected)
        }
    }
}
