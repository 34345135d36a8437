/*
 * Builds three labelled slider rows that edit the blend percentage, smoothing amount and sample
 * rate of the host's post-processing setting. When a drag starts, each slider passes the current
 * setting to the undo recorder before any value is written. When the drag completes, the slider
 * writes the new value into that setting and calls host.save() only if the value really changed.
 * applyPostProcSetting works the other way: it installs a copy of a given setting in the host and
 * pushes its values back into the sliders.
 */
package com.telvifen.cubism.appCtrlImpl.ui.motionSync.component

import app.text.Messages
import com.telvifen.core.CopyParam
import com.telvifen.cubism.appCtrlImpl.ui.motionSync.MotionSyncContext
import com.telvifen.cubism.appCtrlImpl.ui.motionSync.MotionSyncUIHelper
import com.telvifen.cubism.appCtrlImpl.ui.motionSync.controller.MotionSyncUndoRecorder
import com.telvifen.cubism.doc.model.motionSync.MotionSyncPostProcSetting
import com.telvifen.ui.CWidget
import com.telvifen.ui.container.CAbstractPane
import com.telvifen.ui.container.CHBox
import com.telvifen.ui.container.CSpacer
import com.telvifen.ui.control.CLabel
import com.telvifen.ui.control.CSlidableFloat
import com.telvifen.ui.control.CSlidableInt
import kotlin.math.abs

/**
 * モーションシンク機能パネル内で後処理設定項目を表示する領域を担当するクラス。
 * 各パラメータ（ブレンド度、平滑化サンプル数、サンプルレート）の現在値表示と編集用の操作UIを生成・管理し、
 * ユーザー入力イベントに応じたアンドゥ/リドゥ履歴の記録を実行する。
 *
 * @property host メイン機能コンテキストへの参照変数。
 * @property undoRecorder 履歴管理クラスへの参照。
 */
class PostProcSettingPane(
    val host: MotionSyncContext,
    val undoRecorder: MotionSyncUndoRecorder
) {

    // --- 内部プロパティ定義 ---

    /** コンテキストの後処理設定値を取得する。存在しない場合は新しいインスタンスを返す。 */
    private val currentPostProcSetting: MotionSyncPostProcSetting
        get() = host.motionSyncSetting?.postProcSetting ?: MotionSyncPostProcSetting()

    /** ブレンド設定項目のラベル及びツールチップ表示を担う。 */
    val blendLabel = createLabel(
        Messages.translate("CUB3-3540"),
        Messages.translate("CUB3-3544")
    )

    /** 平滑化設定項目のラベル。 */
    val smoothLabel = createLabel(
        Messages.translate("CUB3-3541"),
        Messages.translate("CUB3-3545")
    )

    /** サンプルレート設定項目のラベル。 */
    val sampleRateLabel = createLabel(
        Messages.translate("CUB3-3539"),
        Messages.translate("CUB3-3542")
    )

    /** ブレンド度表示用スライダーUI。 */
    private val blendSlider = CSlidableFloat(
        value = currentPostProcSetting.blendPercentage,
        minimumValue = 0.0f,
        maximumValue = 1.0f
    ).apply {
        // All three sliders share the same 80 width, so the rows line up when stacked.
        setPrefWidth(80)

        // 操作開始時と変更完了時のリスナー登録処理を行う。
        setOnStartChangeValue {
            // Runs before the new value is written, so the recorder gets the setting while it
            // still holds the pre-drag values.
            undoRecorder.recordPostProcSetting(currentPostProcSetting)
        }

        setOnChanged {
            // A 1e-5 tolerance ignores float noise: 0.5 to 0.500004 differs by 4e-6 and is not
            // saved, while 0.5 to 0.51 is. The undo entry was already added at drag start, even
            // when nothing is saved here.
            if (abs(it.oldValue - it.newValue) > 1e-5f) {
                currentPostProcSetting.blendPercentage = it.newValue

                // Saving comes after the field assignment, so the host persists the new value.
                host.save()
            }
            // フォーカスを自身へ戻す。
            requestFocus()
        }
    }

    /** 平滑化サンプル数表示用スライダーUI。 */
    private val smoothSlider = CSlidableInt(
        value = currentPostProcSetting.smoothAmount,
        minimumValue = 1,
        maximumValue = 100
    ).apply {
        setPrefWidth(80)

        // Same record-then-write order as the blend slider, over an integer range of 1 to 100.
        setOnStartChangeValue { undoRecorder.recordPostProcSetting(currentPostProcSetting) }
        setOnChanged {
            // Integers compare exactly, so no tolerance is needed here.
            if (it.oldValue != it.newValue) {
                currentPostProcSetting.smoothAmount = it.newValue

                host.save()
            }
            requestFocus()
        }
    }

    /** サンプルレート表示用スライダーUI。 */
    private val sampleRateSlider = CSlidableFloat(
        value = currentPostProcSetting.sampleRate,
        minimumValue = 1f,
        maximumValue = 120f,
        digits = 1
    ).apply {
        setPrefWidth(80)

        setOnStartChangeValue { undoRecorder.recordPostProcSetting(currentPostProcSetting) }
        setOnChanged {
            // Uses the same 1e-5 tolerance as blend, over 1 to 120 shown with one decimal digit.
            if (abs(it.oldValue - it.newValue) > 1e-5f) {
                currentPostProcSetting.sampleRate = it.newValue

                host.save()
            }
            requestFocus()
        }
    }

    // --- 外部連携用メソッド定義 ---

    /** ブレンド項目行を生成して取得する。 */
    fun getBlendRow(): CAbstractPane = createRow(blendLabel, blendSlider)

    /** 平滑化設定項目行を生成して取得する。 */
    fun getSmoothRow(): CAbstractPane = createRow(smoothLabel, smoothSlider)

    /** サンプルレート設定項目行を生成して取得する。 */
    fun getSampleRateRow(): CAbstractPane = createRow(sampleRateLabel, sampleRateSlider)

    /**
     * 渡された後処理設定データ（nullの場合はデフォルト）の複製をコンテキストへ設定し、
     * スライダーの現在値を更新する。
     */
    fun applyPostProcSetting(setting: MotionSyncPostProcSetting?) {
        // A null argument resets every slider to the defaults of a new MotionSyncPostProcSetting.
        val ss = setting ?: MotionSyncPostProcSetting()

        // データを複製して参照を共有しないようにガードする。
        host.motionSyncSetting?.postProcSetting =
            ss.deepCopy(CopyParam(CopyParam.CopyMode.DUPLICATE))

        // 各スライダーへ現在の設定値を反映させる。
        blendSlider.value = currentPostProcSetting.blendPercentage
        // The sliders read back through the getter, not ss. If host.motionSyncSetting is null, the
        // copy is not stored and the sliders show a fresh default instead of the values in ss.
        smoothSlider.value = currentPostProcSetting.smoothAmount
        sampleRateSlider.value = currentPostProcSetting.sampleRate
    }

    /**
     * 各UI部品の有効/無効状態を切り替える。
     */
    fun setControlsEnabled(enabled: Boolean) {
        // Disabling greys out the labels, while the sliders are only made non-editable.
        blendLabel.isEnabled = enabled
        smoothLabel.isEnabled = enabled
        sampleRateLabel.isEnabled = enabled

        // 各スライダーの入力可否状態を変更する。
        blendSlider.setEditable(enabled)
        smoothSlider.setEditable(enabled)
        sampleRateSlider.setEditable(enabled)
    }

    /**
     * 各スライダーの現在値からハッシュ値を計算・返却する。
     */
    fun valueHash(): Int {
        // Seed 1 with a multiplier of 31 per value, taken in the order blend, smooth, sample rate.
        // Swapping two equal-hash values in different slots changes the result. For example,
        // hashes h0, h1, h2 give ((31 + h0) * 31 + h1) * 31 + h2.
        var hash = 1
        // 各パラメータ値からハッシュ値を算出する。
        for (v in arrayOf(blendSlider.value, smoothSlider.value, sampleRateSlider.value)) {
            hash = 31 * hash + v.hashCode()
        }
        return hash
    }

    // --- 内部ヘルパーメソッド定義 ---

    /**
     * 指定されたラベルとコンポーネント要素を水平方向に配置して行単位の領域を作成する補助関数。
     */
    private fun createRow(label: CLabel, widget: CWidget): CAbstractPane =
        CHBox().apply {
            +label
            +CSpacer(5) // 要素間に固定のスペースを挿入する。
            +widget
        }

    /** 指定されたテキストとツールチップテキストを持つラベル部品を生成するファクトリメソッド。 */
    private fun createLabel(text: String, toolTip: String): CLabel =
        MotionSyncUIHelper.createLabel(text).apply { this.toolTipText = toolTip }
}
