/*
 * Builds a side panel that groups art path tool buttons and inspector views around one shared
 * ArtPathLinePicker.SharedData. Each icon button forwards a fixed command string to
 * completePack.actionPerformed, so the panel never runs those commands itself. The region and line
 * inspectors show wrappers around sharedData.pickTarget, and the parameter inspector shows
 * sharedData.param in a popup. The preset combo box copies a preset into that same param object,
 * records the preset mode in sharedData.pickType, and then refreshes the parameter inspector.
 */
package com.telvifen.cubism.doc.modeling.ui.artPath

import app.text.Messages
import com.telvifen.cubism.doc.model.drawable.artMesh.imageUtil.LineInfoPickParam
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.cubism.view.palette.tool.toolMode.ToolIcons
import com.telvifen.inspector.HideInInspector
import com.telvifen.inspector.InspectorPanel
import com.telvifen.inspector.simpleInspectors.CInspector_Object
import com.telvifen.serialize.DontSerialize
import com.telvifen.type.CIcon
import com.telvifen.type.CInsets
import com.telvifen.ui.border.CTitledBorder
import com.telvifen.ui.container.CGridPane
import com.telvifen.ui.container.CHBox
import com.telvifen.ui.container.CSeparator
import com.telvifen.ui.container.CSimplePane
import com.telvifen.ui.container.CSpacer
import com.telvifen.ui.container.CVBox
import com.telvifen.ui.container.layout.Priority
import com.telvifen.ui.control.CButton
import com.telvifen.ui.control.CComboBox
import com.telvifen.ui.control.CIconButton
import com.telvifen.ui.control.CLabel
import com.telvifen.ui.menu.ContextMenu
import com.telvifen.util.ResourceUtils

import java.awt.GridBagConstraints
import java.awt.GridBagLayout

/**
 * completePack receives every button command, and sharedData is both read and written here: its
 * param is overwritten in place and its pickType is set by preset choices.
 */
class ArtPathLineInfoPickPanel(
	val completePack: CECompletePack,
	val sharedData: ArtPathLinePicker.SharedData
) : CSimplePane() {
	/**
	 * These two annotations apply only to inspectorPanel_param; the panels declared after it carry
	 * none.
	 */
	@HideInInspector
	@DontSerialize
	val inspectorPanel_param = InspectorPanel()
	val inspectorPanel_target = InspectorPanel()
	val inspectorPanel_line = InspectorPanel()
	val inspectorPanel_region = InspectorPanel()
	/**
	 * As above, the annotations cover only insp_param, not the target, line and region inspectors.
	 */
	@HideInInspector
	@DontSerialize
	val insp_param = CInspector_Object(LineInfoPickParam::class.java)
	val insp_target = CInspector_Object(PickTargetInfo::class.java)
	val insp_line = CInspector_Object(LineIdWrapper::class.java)
	val insp_region = CInspector_Object(RegionIdWrapper::class.java)

	init {
		insp_param.setOnUpdated { }
		insp_target.setOnUpdated { }

		val root = CVBox().apply {
			// Inside apply, this is the new box, so the box marks itself to grow vertically.
			this.setVgrow(this, Priority.ALWAYS)
			val boxForArtPathCreation = CHBox().apply {
				this.border = CTitledBorder(Messages.translate("CUB3-2299"))
				+createIconActionButton(
					ToolIcons.createArtPathIndividuallyIcon,
					Messages.translate("CUB3-2564"),
					"CMD_CREATE_ART_PATH_INDIVISUALLY"
				)
				+CSpacer(5)
				+createIconActionButton(
					ToolIcons.createArtPathCollectIcon,
					Messages.translate("CUB3-2565"),
					"CMD_CREATE_ART_PATH_COLLECT"
				)
			}

			val boxForRegionInfo = CVBox().apply {
				this.border = CTitledBorder(Messages.translate("CUB3-2302"))
				+inspectorPanel_region.widget.also { this.setVgrow(it, Priority.NEVER) }

				+CSpacer(0, 5)
				+CHBox().apply {
					+createIconActionButton(
						ToolIcons.fitLineContourIcon,
						Messages.translate("CUB3-2572"),
						"CMD_FIT_ART_MESH_CONTOUR"
					)
					+CSpacer(5)
					+createIconActionButton(
						ToolIcons.addCtrlPointToContourIcon,
						Messages.translate("CUB3-2573"),
						"CMD_ADD_NEAR_CTRL_POINT_FOR_SELECTED_ART_MESH_COUNTER"
					)
				}
			}
			val boxForLineInfo = CVBox().apply {
				this.border = CTitledBorder(Messages.translate("CUB3-2304"))

				+inspectorPanel_line.widget.also { this.setVgrow(it, Priority.NEVER) }

				+CSpacer(0, 5)
				+createLineInfoPickParamPanel(sharedData)
				// the parameter inspector itself is shown in the parameter popup, not in this box
				this.setVgrow(inspectorPanel_param.widget, Priority.NEVER)
				+CSpacer(0, 5)
				+CHBox().apply {
					+createIconActionButton(
						ToolIcons.penPointPlusIcon,
						Messages.translate("CUB3-2571"),
						"CMD_CALIBRATE_ART_PATH_CTRL_POINT"
					)
					+CSeparator(5 * 2)
					+createIconActionButton(
						ToolIcons.penPointMinusIcon,
						Messages.translate("CUB3-2570"),
						"CMD_PICK_ART_MESH_LINE_INFO"
					)
					+CSpacer(5)
					+createIconActionButton(
						ToolIcons.penLinePathIcon,
						Messages.translate("CUB3-2567"),
						"CMD_PICK_ART_MESH_COLOR_FOR_ART_PATH"
					)
					+CSpacer(5)
					+createIconActionButton(
						ToolIcons.pickOpacityToArtPathIcon,
						Messages.translate("CUB3-2568"),
						"CMD_PICK_ART_MESH_ALPHA_FOR_ART_PATH"
					)
					+CSpacer(5)
					+createIconActionButton(
						ToolIcons.pickWidthToArtPathIcon,
						Messages.translate("CUB3-2569"),
						"CMD_ESTIMATE_LINE_WIDTH"
					)
				}
			}

			+CVBox().apply {
				+boxForArtPathCreation
				+CSpacer(0, 5)
				+boxForRegionInfo
				+CSpacer(0, 5)
				+boxForLineInfo
				+CSpacer(0, 5)
				// Marks the column holding the three groups to take spare vertical space, while
				// the inspector widgets inside it are set to NEVER grow.
				this.setVgrow(this, Priority.ALWAYS)
			}
		}

		this.center = root
		// Each inspector is attached to its panel and the panel refreshed before any values are
		// set; updateInspector afterwards pushes the values into the views.
		inspectorPanel_param.addInspector(insp_param)
		inspectorPanel_line.addInspector(insp_line)
		inspectorPanel_region.addInspector(insp_region)
		inspectorPanel_param.refresh()
		inspectorPanel_line.refresh()
		inspectorPanel_region.refresh()

		// The list holds the sharedData.param instance itself, which the combo box handler later
		// overwrites through reflectCopy rather than replacing, so the inspector keeps showing the
		// current values.
		insp_param.setValueList(listOf(sharedData.param))

		// The line and region wrappers are built once from pickTarget at construction; later
		// changes show only to the extent the wrappers read through to that object.
		insp_line.setValueList(listOf(LineIdWrapper(sharedData.pickTarget)))
		insp_region.setValueList(listOf(RegionIdWrapper(sharedData.pickTarget)))

		insp_param.updateInspector()
		insp_line.updateInspector()
		insp_region.updateInspector()
	}

	private fun createIconActionButton(
		icon: CIcon,
		tooltip: String,
		command: String
	): CIconButton {
		val b = CIconButton()
		b.icon = icon
		b.toolTipText = tooltip
		// The command string is captured by the lambda, and each click passes it unchanged to
		// actionPerformed.
		b.addOnAction { completePack.actionPerformed(command) }
		return b
	}


	/**
	 * Lays out one row: a label, the preset combo box, and a narrow popup button that shows the
	 * full parameter inspector.
	 */
	private fun createLineInfoPickParamPanel(sharedData: ArtPathLinePicker.SharedData): CHBox {
		val root = CHBox().apply {
			+CLabel(Messages.translate("CUB3-2310"))
			+CSpacer(5)
			+createLineInfoPickParamPresetComboBox(sharedData)
			+CButton(CIcon.popupIcon()).also {
				it.prefWidth = 24
				it.marginInt = 0
				it.padding = CInsets(0)
				// A new ContextMenu is built on every press and shown at the mouse event's
				// position.
				it.setOnMousePressed { e ->
					createLineInfoPickParamParameterPopup().showAtEvent(e)
				}
			}
		}
		return root
	}

	private fun createLineInfoPickParamParameterPopup(): ContextMenu {
		val p = ContextMenu()

		p.popup.layout = GridBagLayout()
		// One cell at column 0, row 0 spanning two columns; weightx 1.0 with HORIZONTAL fill
		// stretches it to the popup width, and weighty 0.0 gives it no extra height.
		val r = GridBagConstraints()
		r.weightx = 1.0
		r.weighty = 0.0
		r.fill = GridBagConstraints.HORIZONTAL
		r.anchor = GridBagConstraints.CENTER
		r.gridx = 0
		r.gridy = 0
		r.gridwidth = 2

		p.popup.add(CGridPane(1, 1).apply {
			+inspectorPanel_param.widget
		}.jComponent, r)

		return p
	}

	private fun createLineInfoPickParamPresetComboBox(sharedData: ArtPathLinePicker.SharedData): CComboBox<PresetItem> {
		return CComboBox<PresetItem>().also {
			// This client property is set only when running on Windows.
			if (ResourceUtils.isWindows) {
				it.jComboBox.putClientProperty("JComboBox.isTableCellEditor", true)
			}
			// A null selection falls back to the default parameters and leaves pickType unchanged;
			// otherwise pickType takes the item's mode.
			it.setOnSelected { item: PresetItem? ->
				val newParam =
					when (item?.mode) {
						// Default is mapped here even though the list below never offers it.
						LineInfoPickParam.Preset.Mode.Default -> LineInfoPickParam.defaultParam()
						LineInfoPickParam.Preset.Mode.LineOnly -> LineInfoPickParam.lineOnlyParam()
						LineInfoPickParam.Preset.Mode.OnePicture -> LineInfoPickParam.onePictureParam()
						else -> LineInfoPickParam.defaultParam()
					}
				sharedData.param.reflectCopy(newParam)
				item?.let { sharedData.pickType = it.mode }
				insp_param.updateInspector()
			}

			// Only two presets are offered, LineOnly and OnePicture.
			val l = ArrayList<PresetItem>()
			val pi1 = PresetItem(Messages.translate("CUB3-2311"), LineInfoPickParam.Preset.Mode.LineOnly)
			val pi4 = PresetItem(Messages.translate("CUB3-2312"), LineInfoPickParam.Preset.Mode.OnePicture)
			l.add(pi1)
			l.add(pi4)
			it.model = CComboBox.ItemModel(l)

			// Preselects the item that matches the stored pickType; for any other mode, such as
			// Default, nothing is selected at startup.
			if (sharedData.pickType == LineInfoPickParam.Preset.Mode.LineOnly) {
				it.setSelectedItem(pi1, false)
			} else if (sharedData.pickType == LineInfoPickParam.Preset.Mode.OnePicture) {
				it.setSelectedItem(pi4, false)
			}
		}
	}

	/**
	 * Combo box entry: toString supplies the shown label, and two items are equal only when both
	 * label and mode match.
	 */
	class PresetItem(private val label: String, val mode: LineInfoPickParam.Preset.Mode) {
		override fun toString(): String {
			return label
		}

		override fun hashCode(): Int {
			// Mixes both fields that equals compares, so equal items always give equal hashes.
			return label.hashCode() * 31 + mode.hashCode()
		}

		override fun equals(obj: Any?): Boolean {
			if (this === obj) {
				return true
			}
			if (obj !is PresetItem) {
				return false
			}
			val other: PresetItem = obj
			if (this.label != other.label) {
				return false
			}
			return if (this.mode != other.mode) {
				false
			} else true
		}
	}
}
