/*
 * Builds the settings panel for one expression: a top box for the expression's name and its
 * optional fade-in and fade-out times, and a scrollable list with one row per model parameter
 * holding a checkbox, a slider and a text field. Every control handler writes its change straight
 * into the expression entry, and the slider and text field of a row keep each other in step. The
 * checkbox map is built first and is shared by the parameter rows and by the blend-type popup
 * handling, which relabels and recolours the checkbox after a change.
 */
package com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.setting.expr

import app.text.Messages
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.UiModel
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.application.expression.OWExpressionMotionEditableEntry
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.application.expression.ExpressionNaming
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.blend.PopupMode
import com.telvifen.type.CColor
import com.telvifen.ui.AbstractSwingWidget
import com.telvifen.ui.CWidget
import com.telvifen.ui.FlatLaF.FlatLaFCommon
import com.telvifen.ui.border.CLineBorder
import com.telvifen.ui.container.CBorderPane
import com.telvifen.ui.container.CHBox
import com.telvifen.ui.container.CScrollPane
import com.telvifen.ui.container.CSimplePane
import com.telvifen.ui.container.CVBox
import com.telvifen.ui.container.layout.FillPolicy
import com.telvifen.ui.control.CCheckBox
import com.telvifen.ui.control.CLabel
import com.telvifen.ui.control.CSlidableInt
import com.telvifen.ui.control.CSlider
import com.telvifen.ui.control.CTextField
import com.telvifen.ui.event.AdjustableValue
import com.telvifen.ui.event.DefaultedValue
import com.telvifen.ui.menu.CCheckMenuItem
import com.telvifen.ui.menu.ContextMenu
import com.telvifen.util.UUOption

import java.awt.KeyboardFocusManager

/**
 * 表情設定を構成する UI を管理する View
 *
 * @property expression 表示する表情
 * @property uiModel [UiModel]
 */
class OWWidgetExpression(
	private val expression: OWExpressionMotionEditableEntry,
	private val uiModel: UiModel
) : CSimplePane() {
	/** モデルの全てのパラーメータIDとチェックボックス */
	private val parameterCheckBoxMap: Map<String, CCheckBox>

	/** フェードインのミリ秒数設定UI */
	private val fadeInMSecSlidableInt: CSlidableInt

	/** フェードアウトのミリ秒数設定UI */
	private val fadeOutMSecSlidableInt: CSlidableInt

	/** 表情の基本設定（名前・フェードインミリ秒数・フェードアウトミリ秒数）を配置するためのボックス */
	private val basicSettingsBox: CVBox

	/** パラメータの設定UIを配置するためのボックス */
	private val parametersBox: CVBox

	/**
	 * Order matters here: the checkbox map must exist before the parameter rows are built, because
	 * each row looks up its checkbox by parameter ID.
	 */
	init {
		// Model data must already be loaded; a null value throws here and the panel is never
		// built.
		val modelData = uiModel.modelData!!

		// Each checkbox uses the parameter ID as its tooltip and starts checked if the expression
		// already includes that parameter; its label and colour come from the current blend type.
		parameterCheckBoxMap = modelData.params.associate { parameterData ->
			val checkBox = CCheckBox()
			checkBox.setToolTipText(parameterData.id)
			checkBox.setSelected(expression.isIncludedParameter(parameterData.id))
			updateParameterCheckBoxText(checkBox, parameterData.name, expression.getBlendType(parameterData.id))

			parameterData.id to checkBox
		}

		// Both fade controls accept 0 to 10000 milliseconds.
		val maxFadeMSec = 10000
		fadeInMSecSlidableInt = run {
			// A missing fade time means fading is off, but the control still shows 1000 so there
			// is a starting value if the user turns fading on.
			val value = expression.fadeInMSec ?: 1_000
			val slidableValue = CSlidableInt(value, 0, maxFadeMSec, 100f)
			slidableValue.getJSlidableFieldInt().a(100, 0)
			slidableValue.getJSlidableFieldInt().b(100, 0)
			// Each change to the control is written straight to the expression as the new fade-in
			// time.
			slidableValue.setOnChanged { fadeInSlidableIntAction(it) }
			slidableValue
		}

		fadeOutMSecSlidableInt = run {
			val value = expression.fadeOutMSec ?: 1_000
			val slidableValue = CSlidableInt(value, 0, maxFadeMSec, 100f)
			slidableValue.getJSlidableFieldInt().a(100, 0)
			slidableValue.getJSlidableFieldInt().b(100, 0)
			slidableValue.setOnChanged { fadeOutSlidableIntAction(it) }
			slidableValue
		}

		basicSettingsBox = CVBox().apply {
			+CHBox().apply {
				val label = CLabel(Messages.translate("CUB3-1771"))
				label.setPrefWidth(80)
				+label

				val textField = CTextField(expression.name)
				setHgrow(textField, FillPolicy.ALWAYS)
				// The name is checked only when the field fires its action. A rejected name is put
				// back to the expression's current name.
				textField.setOnAction { expressionNameAction(textField) }
				+textField

				setMarginInt(5)
			}
			+CHBox().apply {
				val fadeInCheckBox = CCheckBox(Messages.translate("CUBI-1549") + "(ms)")
				fadeInCheckBox.addOnAction { fadeInCheckBoxAction(fadeInCheckBox.isSelected()) }
				// The checkbox starts checked only when the expression has a fade-in time, and the
				// time control can be edited only in that case.
				val isEnableFadeIn = expression.fadeInMSec != null
				fadeInCheckBox.setSelected(isEnableFadeIn)
				fadeInMSecSlidableInt.setEditable(isEnableFadeIn)

				+fadeInCheckBox
				+fadeInMSecSlidableInt

				setMarginInt(5)
			}
			+CHBox().apply {
				val fadeOutCheckBox = CCheckBox(Messages.translate("CUBI-1551") + "(ms)")
				fadeOutCheckBox.addOnAction { fadeOutCheckBoxAction(fadeOutCheckBox.isSelected()) }
				val isEnableFadeOut = expression.fadeOutMSec != null
				fadeOutCheckBox.setSelected(isEnableFadeOut)
				fadeOutMSecSlidableInt.setEditable(isEnableFadeOut)

				+fadeOutCheckBox
				+fadeOutMSecSlidableInt

				setMarginInt(5)
			}
		}

		parametersBox = CVBox().apply {
			uiModel.modelData!!.params.forEach { parameterData ->
				val row = CHBox()
				row.setPrefHeight(PARAMETER_ROW_HEIGHT)
				val id = parameterData.id
				// This cannot fail in normal use, because the map was built from the same
				// parameter list.
				val checkBox = parameterCheckBoxMap[id] ?: error("parameterCheckBoxMap must cover all parameters.")
				row.setHgrow(checkBox, FillPolicy.ALWAYS)

				val targetValue = expression.getTargetValue(id)
				// Only the slider uses the clamped value: a target of 1.5 on a parameter ranging
				// from -1 to 1 sets the slider to 1000, while the text field below still shows
				// "1.5".
				val value = targetValue.coerceIn(parameterData.min..parameterData.max)
				// Parameter values are floats, so they are scaled by 1000 to fit the integer
				// slider. A range of -1..1 becomes -1000..1000.
				val slider = CSlider(
					(parameterData.min * SLIDER_VALUE_SCALE).toInt(),
					(parameterData.max * SLIDER_VALUE_SCALE).toInt(),
					(value * SLIDER_VALUE_SCALE).toInt()
				)
				row.setHgrow(slider, FillPolicy.ALWAYS)
				slider.setPrefWidth(PARAMETER_SLIDER_WIDTH)
				slider.setWideHandle(true)
				// The slider and text field are shown only while the parameter is included.
				slider.setVisible(checkBox.isSelected())

				val field = CTextField(targetValue.toString())
				field.setPrefWidth(PARAMETER_TEXT_FIELD_WIDTH)
				field.setVisible(checkBox.isSelected())

				// Each handler captures this row's own controls, so the rows never need to find
				// each other's widgets.
				checkBox.addOnAction { parameterCheckBoxAction(checkBox, id, slider, field) }
				slider.setOnChanged { event -> parameterSliderAction(event, id, field) }
				field.setOnAction { parameterTextFieldAction(field, id, slider) }

				row.add(checkBox)
				row.add(slider)
				row.add(field)

				val name = parameterData.name
				// The blend-type popup is attached to all three controls, so a right-click
				// anywhere on the row opens it.
				setupPopup(checkBox, id, name)
				setupPopup(slider, id, name)
				setupPopup(field, id, name)
				add(row)
			}
		}

		// The basic settings stay fixed at the top, and only the parameter list scrolls.
		setCenter(CVBox().apply contentBox@{
			+CSimplePane().apply {
				setBorder(CLineBorder())
				this@contentBox.setVgrow(this, FillPolicy.ALWAYS)
				setCenter(CSimplePane().apply {
					setCenter(CBorderPane().apply {
						setTop(basicSettingsBox)
						setCenter(CScrollPane(parametersBox))
					})
				})
			}
		})

		revalidate()
	}

	/**
	 * パラメーターチェックボックスのテキストと色を更新する
	 *
	 * 指定された BlendType に応じて、表示テキストとフォントカラーを決定し、チェックボックスに反映する。
	 *
	 * @param checkBox 更新対象の [CCheckBox] インスタンス
	 * @param parameterName パラメーター名
	 * @param blendType 現在の [PopupMode]
	 */
	private fun updateParameterCheckBoxText(checkBox: CCheckBox, parameterName: String, blendType: PopupMode) {
		// The match is exhaustive over PopupMode. Additive blending shows the plain name, and the
		// other two modes add a translated suffix.
		val (text, color) = when (blendType) {
			PopupMode.ADD -> parameterName to LABEL_COLOR_ADD
			PopupMode.MULTIPLY -> "$parameterName (${Messages.translate("CUB3-4346")})" to LABEL_COLOR_MULTIPLY
			PopupMode.OVERWRITE -> "$parameterName (${Messages.translate("CUBI-1336")})" to LABEL_COLOR_OVERWRITE
		}

		checkBox.setText(text)
		checkBox.setForgroundColor(color)
	}

	/**
	 * フェードイン時間の入力変更
	 *
	 * @param event [Int]の入力値
	 */
	internal fun fadeInSlidableIntAction(event: DefaultedValue<Int>) {
		expression.updateFadeInMSec(event.value)
	}

	/**
	 * フェードアウト時間の入力変更
	 *
	 * @param event [Int]の入力値
	 */
	internal fun fadeOutSlidableIntAction(event: DefaultedValue<Int>) {
		expression.updateFadeOutMSec(event.value)
	}

	/**
	 * 表情名の入力変更
	 *
	 * 空白と重複する名前を除外する
	 *
	 * @param textField [CTextField]
	 */
	internal fun expressionNameAction(textField: CTextField) {
		// On a valid name the UI model is refreshed and keyboard focus is cleared. A blank or
		// duplicate name shows a warning and puts the field's text back to the stored name.
		when (expression.fileInfo.validateName(textField.getText())) {
			ExpressionNaming.NameResult.ACCEPTABLE -> {
				uiModel.refresh()
				KeyboardFocusManager.getCurrentKeyboardFocusManager().clearFocusOwner()
			}
			ExpressionNaming.NameResult.REFUSED_BLANK -> {
				UUOption.showWarningOnFrame(
					Messages.translate("CUB3-2686"),
					Messages.translate("CUBI-0567")
				)
				textField.setText(expression.name)
			}
			ExpressionNaming.NameResult.REFUSED_DUPLICATED -> {
				UUOption.showWarningOnFrame(
					Messages.translate("CUB3-1769"),
					Messages.translate("CUBI-0567")
				)
				textField.setText(expression.name)
			}
		}
	}

	/**
	 * フェードイン秒数のチェックボックス
	 *
	 * UI を更新し、選択状態に応じてフェードイン秒数を保持または null に設定する
	 *
	 * @param isSelected フェードイン秒数を使用するか
	 */
	internal fun fadeInCheckBoxAction(isSelected: Boolean) {
		// The value is read from the control even when the box is being checked, so turning fading
		// back on restores the last value shown rather than a fixed default.
		val fadeInSec = fadeInMSecSlidableInt.getValue().toInt()
		expression.updateFadeInMSec(if (isSelected) fadeInSec else null)

		fadeInMSecSlidableInt.setEnabled(isSelected)
		fadeInMSecSlidableInt.setEditable(isSelected)
	}

	/**
	 * フェードアウト秒数のチェックボックス
	 *
	 * UI を更新し、選択状態に応じてフェードアウト秒数を保持または null に設定する
	 *
	 * @param isSelected フェードアウト秒数を使用するか
	 */
	internal fun fadeOutCheckBoxAction(isSelected: Boolean) {
		val fadeOutSec = fadeOutMSecSlidableInt.getValue().toInt()
		expression.updateFadeOutMSec(if (isSelected) fadeOutSec else null)

		fadeOutMSecSlidableInt.setEnabled(isSelected)
		fadeOutMSecSlidableInt.setEditable(isSelected)
	}

	/**
	 * パラメータのチェックボックス変更
	 *
	 * 選択時に現在の設定値を反映し、チェックが外されたときは表情から設定を削除する
	 *
	 * @param checkBox パラメータにひもづく[CCheckBox]
	 * @param id パラメータID
	 * @param slider [CSlider]
	 * @param textField [CTextField]
	 */
	internal fun parameterCheckBoxAction(checkBox: CCheckBox, id: String, slider: CSlider, textField: CTextField) {
		// Visibility is updated first, so unchecking hides the slider and field before the early
		// return.
		val isSelected = checkBox.isSelected()
		slider.setVisible(isSelected)
		textField.setVisible(isSelected)

		if (!isSelected) {
			expression.excludeParameter(id)
			return
		}

		// After the parameter is included, its target value is read back from the expression, and
		// both the slider and the field are set from that value.
		expression.includeParameter(id)
		val value = expression.getTargetValue(id)
		slider.setValue((value * SLIDER_VALUE_SCALE).toInt())
		textField.setText(value.toString())
	}

	/**
	 * パラメータ値のスライダー変更
	 *
	 * @param event [AdjustableValue]
	 * @param id パラメータID
	 * @param textField [CTextField]
	 */
	internal fun parameterSliderAction(event: AdjustableValue<Int>, id: String, textField: CTextField) {
		// The integer slider value is divided by the scale factor, so 250 becomes 0.25. That value
		// is written to the expression and shown in the text field.
		val sliderValue = event.value.toFloat() / SLIDER_VALUE_SCALE
		updateExpressionParameter(id, sliderValue)
		textField.setText(sliderValue.toString())
	}

	/**
	 * パラメータ値のテキストフィールド変更
	 *
	 * 入力値が数値であれば、表情に設定してスライダーを同期する
	 *
	 * @param textField [CTextField]
	 * @param id パラメータID
	 * @param slider [CSlider]
	 */
	internal fun parameterTextFieldAction(textField: CTextField, id: String, slider: CSlider) {
		// Text that does not parse as a float is ignored: nothing is written, and the field keeps
		// what the user typed.
		val parameterValue = textField.getText().toFloatOrNull() ?: return

		updateExpressionParameter(id, parameterValue)
		// The slider is synced with the scaled value: 0.25 becomes 250. The fractional part left
		// after scaling is dropped, so 0.0005 becomes 0.
		slider.setValue((parameterValue * SLIDER_VALUE_SCALE).toInt())
	}

	/**
	 * 新しい値をパラメータの設定値に反映する
	 *
	 * @param id パラメータID
	 * @param newValue 適用するパラメータ値
	 */
	private fun updateExpressionParameter(id: String, newValue: Float) {
		// Both the slider path and the text path send their writes to the expression through this
		// one method.
		expression.changeTargetValue(id, newValue)
	}

	/**
	 * ポップアップメニューのイベントをセットアップする
	 *
	 * [widget] に対してマウスボタンイベントを設定し、ポップアップトリガー（右クリックなど）が発生した際に
	 * [ContextMenu] を表示する
	 * ポップアップメニューには、加算合成と乗算合成のチェックボックスメニューを含む
	 *
	 * @param widget ポップアップメニューを表示するウィジェット
	 * @param id パラメータID
	 * @param name パラメータの名前（メニュー表示用）
	 */
	private fun setupPopup(widget: CWidget, id: String, name: String) {
		// A new menu is built on every popup trigger, so the checked item always matches the blend
		// type stored at that moment.
		widget.setOnMouseButtonEvent { event ->
			// ポップアップトリガーの場合にメニューを表示する条件
			if (!event.isPopupTrigger()) return@setOnMouseButtonEvent

			val popup = ContextMenu()

			val blendType = expression.getBlendType(id)
			// Only the checkbox can turn the items off, when its parameter is not included. The
			// slider and field are visible only while it is included, so they always enable the
			// items.
			val isEnable = (widget as? CCheckBox)?.isSelected() ?: true

			// 加算
			CCheckMenuItem(Messages.translate("CUB3-1786")).let { item ->
				item.setSelected(blendType == PopupMode.ADD)
				item.setEnabled(isEnable)
				// Each handler gets this panel, the parameter ID and its name. Only additive and
				// multiplicative items are offered, so the overwrite mode cannot be picked from
				// this menu.
				item.addOnAction(PopupAddHandler(this, id, name))
				popup.appendItem(item)
			}

			// 乗算
			CCheckMenuItem(Messages.translate("CUB3-1787")).let { item ->
				item.setSelected(blendType == PopupMode.MULTIPLY)
				item.setEnabled(isEnable)
				item.addOnAction(PopupMultiplyHandler(this, id, name))
				popup.appendItem(item)
			}

			// The widget is cast so it can serve as the popup's anchor. A widget that is not an
			// AbstractSwingWidget throws ClassCastException here.
			popup.show(widget as AbstractSwingWidget, event.localX, event.localY)
		}
	}

	/**
	 * ポップアップメニュー [setupPopup] で選択された BlendType に結びづく処理を実行する
	 *
	 * - BlendType を変更
	 * - テキストと色の表示を更新
	 * - UIモデルを更新
	 *
	 * @param id パラメータID
	 * @param name パラメータ名
	 * @param blendType 新しい [PopupMode]
	 */
	internal fun popupAction(id: String, name: String, blendType: PopupMode) {
		// The checkbox is taken from the shared map, so the method needs only the ID and does not
		// need the row's widgets.
		val checkBox = parameterCheckBoxMap[id] ?: error("parameterCheckBoxMap must cover all parameters.")

		expression.changeBlendType(id, blendType)
		updateParameterCheckBoxText(checkBox, name, blendType)
		// The UI model is refreshed after the blend type and the label have both been updated.
		uiModel.refresh()
	}

	companion object {
		/** スライダー値とパラメータ値の倍率 */
		private const val SLIDER_VALUE_SCALE = 1_000

		/** パラーメータ行の高さ */
		private const val PARAMETER_ROW_HEIGHT = 24

		/** パラメータの設定UIの Slider の幅 */
		private const val PARAMETER_SLIDER_WIDTH = 100

		/** パラメータの設定UIの TextField の幅 */
		private const val PARAMETER_TEXT_FIELD_WIDTH = 50

		/** ブレンドタイプごとのラベル色 */
		private val LABEL_COLOR_ADD = CColor(FlatLaFCommon.theme.addColor)
		/**
		 * These colours are read from the current theme once, when the companion object is
		 * initialised.
		 */
		private val LABEL_COLOR_MULTIPLY = CColor(FlatLaFCommon.theme.multiplyColor)
		private val LABEL_COLOR_OVERWRITE = CColor(FlatLaFCommon.theme.overwriteColor)
	}
}
