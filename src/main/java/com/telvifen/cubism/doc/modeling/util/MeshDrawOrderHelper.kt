/*
 * Builds two modal dialogs that give art meshes evenly spaced, descending draw orders: one dialog
 * covers every mesh reached from the model's root part, and the other covers only the selected
 * meshes, in tree order. Each dialog gathers its meshes recursively and works out a start value
 * and a step. It then fills a read-only two-column table of mesh and clamped order through
 * buildDrawOrderList, and slider or radio changes rewrite the order column in place through
 * refreshTable. On OK the values are saved to UUConfig, and applyDrawOrder writes them into every
 * keyform inside one grouped undo edit. Row i of the table must match mesh i of the list, because
 * refreshTable updates rows by index.
 */
package com.telvifen.cubism.doc.modeling.util

import app.text.Messages
import com.telvifen.cubism.doc.model.ACParameterControllableHandler
import com.telvifen.cubism.doc.model.drawable.artMesh.CArtMeshSource
import com.telvifen.cubism.doc.model.parts.CPartSource
import com.telvifen.cubism.doc.modeling.CModelingEditMode_Main
import com.telvifen.cubism.view.context.CEViewContext_ModelingView
import com.telvifen.type.CInsets
import com.telvifen.ui.container.CHBox
import com.telvifen.ui.container.CScrollPane
import com.telvifen.ui.container.CSpacer
import com.telvifen.ui.container.CVBox
import com.telvifen.ui.container.layout.FillPolicy
import com.telvifen.ui.control.CButtonGroup
import com.telvifen.ui.control.CLabel
import com.telvifen.ui.control.CRadioButton
import com.telvifen.ui.control.CSimpleTableModel
import com.telvifen.ui.control.CSlidableInt
import com.telvifen.ui.control.CTable
import com.telvifen.ui.window.AppDialog
import com.telvifen.ui.window.BoundsKeyManager
import com.telvifen.ui.window.CFrame
import com.telvifen.ui.window.WindowShowHelper
import com.telvifen.undo.GroupUndo
import com.telvifen.util.MathUtil
import com.telvifen.util.UUConfig
import com.telvifen.util.UUOption
import java.awt.Dialog
import java.awt.Dimension

/**
 * 通过选择 ArtMesh 来批量修改绘制顺序
 *
 * Dialog 上的表格显示修改后的 ArtMesh 绘制顺序
 */
object MeshDrawOrderHelper {

	/**
	 * 显示为整个模型的 ArtMesh 设置绘制顺序对话框
	 *
	 * @param model 当前模型
	 * @param mode 建模模式
	 * @param parent 父窗口
	 */
	fun showAllMeshDrawOrderDialog(
		model: CEViewContext_ModelingView,
		mode: CModelingEditMode_Main,
		parent: CFrame
	) {
		// 模型中包含的 ArtMesh 列表
		val meshes = ArrayList<CArtMeshSource>()
		// collectMeshes does not descend into sketch parts or parts with a draw order group, so
		// meshes under them get no row and are left unchanged.
		collectMeshes(meshes, model.getModel().getSource().getRootPart())

		// The automatic step shrinks as the mesh count grows: 100 meshes give 5, and 900 meshes
		// give 0, which puts every mesh at the same order.
		val initialStep = stepForCount(meshes.size)
		// The order is centred on 500: with 100 meshes and step 5 the start is 500 + 50*5 = 750,
		// and the last mesh gets 750 - 99*5 = 255.
		var drawOrder = computeStartOrder(meshes.size, initialStep)

		// The table starts with the automatic values because the auto radio button is selected
		// first, even if a manual step was saved.
		val tableDataList = buildDrawOrderList(meshes, drawOrder, initialStep)

		val meshDrawOrderTable = makeTable(tableDataList)

		// 可以进行切换，但切换时没有UndoRedo操作

		var defaultStep = (UUConfig.instance.get("mesh_draw_order_change_manual_value", 1) as Int)
		val slider = CSlidableInt(defaultStep, 0, 100).apply {
			jSlidableFieldInt.setSlidable(true)
			setOnChanged {
				// defaultStep is a captured var that the manual radio action and the OK listener
				// also read, so the latest slider value is used there.
				defaultStep = it.newValue()
				// 绘制顺序再计算
				drawOrder = computeStartOrder(meshes.size, defaultStep)
				// 显示表格
				refreshTable(meshes.size, drawOrder, defaultStep, meshDrawOrderTable)
			}

		}

		// The button group makes the auto and manual options mutually exclusive.
		val radioGroup = CButtonGroup()
		// 自动设置单选按钮
		val radioAuto = CRadioButton(Messages.translate("CUB3-4082")).apply {
			setButtonGroup(radioGroup)
			isSelected = true
			addOnAction { _ ->
				slider.setEditable(false)
				// 更改表格
				drawOrder = computeStartOrder(meshes.size, initialStep)
				refreshTable(meshes.size, drawOrder, initialStep, meshDrawOrderTable)
			}
		}
		// 手动输入单选按钮
		val radioManual = CRadioButton(Messages.translate("CUB3-4083")).apply {
			// The slider is disabled here, while the manual button is built, because auto starts
			// selected; it becomes editable only after manual is chosen.
			slider.setEditable(false)
			setButtonGroup(radioGroup)
			addOnAction { _ ->
				slider.setEditable(true)
				// 更改表格
				drawOrder = computeStartOrder(meshes.size, defaultStep)
				refreshTable(meshes.size, drawOrder, defaultStep, meshDrawOrderTable)
			}
		}

		val builder = AppDialog.Builder(parent).apply {
			setTitle(Messages.translate("CUB3-4158"))
			// The manual step is persisted even when the auto option is applied.
			setOKListener {
				// 要在持久层保存插值
				UUConfig.instance.set("mesh_draw_order_change_manual_value", defaultStep)
				// initialStep is auto interval. defaultStep is manual interval
				val interval = if (radioManual.isSelected) defaultStep else initialStep
				// The start is recomputed from the chosen interval, so the applied orders equal
				// the rows applyDrawOrder walks in the same sequence.
				drawOrder = computeStartOrder(meshes.size, interval)
				// 开始绘制顺序和插值
				applyDrawOrder(mode, drawOrder, meshes, interval, model)
				// 弹出对话框
				UUOption.instance.showHintOnce(
					Messages.translate("CUB3-4167"),
					Messages.translate("CUBI-0003"),
					"com.telvifen.AppCtrl_Modeling.all_MeshDrawOrderChange_hint_dialog",
					false
				)

				// true -> 返回 OK
				true
			}
			setCancelListener {
				// true -> 返回 Cancel
				true
			}
		}
		val dialog = builder.create()
		// Application modality blocks input to the other windows while the dialog is open.
		dialog.dialog.jDialog.modalityType = Dialog.ModalityType.APPLICATION_MODAL
		val map = CHBox().apply { margin = CInsets(12, 8, 8, 8) }
		val dialogContent = CVBox().also { map.setHgrow(it, FillPolicy.ALWAYS) }
		dialogContent.apply {
			// 说明文
			+CLabel(Messages.translate("CUB3-4168"))
			+CVBox().apply {
				padding = CInsets(4, 4, 8, 4)
				+CSpacer(height = 4)
				+radioAuto
				+CSpacer(height = 4)
				// 第三栏
				+CHBox().apply {
					+radioManual
					+CSpacer(20)
					+slider
				}

			}
			// table
			+CLabel(Messages.translate("CUBI-0795"))
			// The scroll pane gets the vertical grow policy, so extra dialog height goes to the
			// table.
			val scroll = CScrollPane(meshDrawOrderTable).also {
				it.prefWidth = 400
				it.prefHeight = 200
				it.margin = CInsets(4, 4, 8, 0)
				dialogContent.setVgrow(it, FillPolicy.ALWAYS)
			}
			+scroll
			+CLabel(Messages.translate("CUB3-4169"))
		}
		with(map) { +dialogContent }
		dialog.setMainWidget(map)

		// pack sizes the dialog to its preferred size before showAtBounds shows it under this
		// dialog's own bounds key.
		dialog.pack()

		WindowShowHelper.showAtBounds(
			dialog.dialog,
			BoundsKeyManager.BoundsKey.AllMeshDrawOrderChangeDialog,
			parent.getJFrame()
		)

	}

	/**
	 * 显示为选择的 ArtMesh 设置绘制顺序的对话框
	 *
	 * @param view 为绘制顺序设置对象画面
	 * @param mode 建模模式
	 * @param parent 父窗口
	 */
	fun showMeshDrawOrderDialog(
		view: CEViewContext_ModelingView,
		mode: CModelingEditMode_Main,
		parent: CFrame
	) {
		// Only ArtMesh objects in the selection count; other selected objects are ignored.
		val selectMeshes = mode.selector.getSelectedObjects().filterIsInstance<CArtMeshSource>()
		if (selectMeshes.isEmpty()) {
			// With no selected mesh an information message appears and no dialog is built.
			UUOption.instance.showInformation(Messages.translate("CUB3-4170"), window = parent)
			return
		}
		val meshesInTreeOrder = ArrayList<CArtMeshSource>()
		// The selection is re-gathered in tree traversal order; unlike collectMeshes, this walk
		// enters every child part, including sketch parts and draw order groups.
		collectSelectedMeshes(selectMeshes, meshesInTreeOrder, view.getModel().getSource().getRootPart())

		// The saved defaults of 500 and 10 give four meshes the orders 500, 490, 480 and 470; this
		// start is used as-is, without centring.
		var drawOrderStart = (UUConfig.instance.get(
			"mesh_draw_order_change_start_value",
			500
		) as Int)
		var drawOrderOffset = (UUConfig.instance.get(
			"mesh_draw_order_change_step_value",
			10
		) as Int)

		val tableList = buildDrawOrderList(meshesInTreeOrder, drawOrderStart, drawOrderOffset)

		val meshDrawOrderTable = makeTable(tableList)

		// The start slider range 0..1000 matches the clamp range that the table and applyDrawOrder
		// use.
		val sliderStart = CSlidableInt(drawOrderStart, 0, 1000).apply {
			jSlidableFieldInt.setSlidable(true)
			setOnChanged {
				drawOrderStart = it.newValue()
				refreshTable(meshesInTreeOrder.size, drawOrderStart, drawOrderOffset, meshDrawOrderTable)
			}
		}
		val sliderOffset = CSlidableInt(drawOrderOffset, 0, 100).apply {
			jSlidableFieldInt.setSlidable(true)
			setOnChanged {
				drawOrderOffset = it.newValue()
				refreshTable(meshesInTreeOrder.size, drawOrderStart, drawOrderOffset, meshDrawOrderTable)
			}

		}

		val builder = AppDialog.Builder(parent).apply {
			setTitle(Messages.translate("CUB3-4159"))
			setOKListener {
				// The values are stored only on OK; Cancel leaves the saved start and step as they
				// were.
				UUConfig.instance.set("mesh_draw_order_change_start_value", drawOrderStart)
				UUConfig.instance.set("mesh_draw_order_change_step_value", drawOrderOffset)

				applyDrawOrder(mode, drawOrderStart, meshesInTreeOrder, drawOrderOffset, view)
				UUOption.instance.showHintOnce(
					Messages.translate("CUB3-4167"),
					Messages.translate("CUBI-0003"),
					"com.telvifen.AppCtrl_Modeling.MeshDrawOrderChange_hint_dialog",
					false
				)
				// true -> 返回 OK
				true
			}
			setCancelListener {
				// true -> 返回 Cancel
				true
			}
		}
		val dialog = builder.create()
		dialog.dialog.jDialog.modalityType = Dialog.ModalityType.APPLICATION_MODAL

		val mapBox = CHBox().apply { margin = CInsets(8, 8, 8, 8) }
		val dialogContent = CVBox().also { mapBox.setHgrow(it, FillPolicy.ALWAYS) }
		dialogContent.apply {
			+CHBox().apply {
				padding = CInsets(0, 0, 4, 4)
				+CLabel(Messages.translate("CUBI-1349")).apply {
					prefWidth = 100
				}
				+sliderStart
			}
			+CHBox().apply {
				padding = CInsets(0, 0, 4, 4)
				+CLabel(Messages.translate("CUBI-0222")).apply { prefWidth = 100 }
				+sliderOffset
			}
			+CSpacer(height = 4)
			// table
			+CLabel(Messages.translate("CUBI-0795"))
			val scroll = CScrollPane(meshDrawOrderTable).also {
				it.prefWidth = 400
				it.prefHeight = 200
				it.margin = CInsets(8, 4, 4, 0)
				dialogContent.setVgrow(it, FillPolicy.ALWAYS)
			}
			+scroll
		}
		with(mapBox) { +dialogContent }
		dialog.setMainWidget(mapBox)

		dialog.pack()

		WindowShowHelper.showAtBounds(
			dialog.dialog,
			BoundsKeyManager.BoundsKey.MeshDrawOrderChangeDialog,
			parent.getJFrame()
		)

	}

	/**
	 * Produces a flat list that alternates mesh and order, the row layout CSimpleTableModel
	 * receives. Only the shown value is clamped, so the running order keeps dropping below 0:
	 * start 20 with step 10 shows 20, 10, 0, 0.
	 */
	private fun buildDrawOrderList(
		meshesInTreeOrder: ArrayList<CArtMeshSource>,
		currentOrder: Int,
		stepValue: Int
	): ArrayList<Any> {
		// 表格数据
		val tableList = ArrayList<Any>()
		var drawOrder = currentOrder
		for (artMeshSource in meshesInTreeOrder) {
			tableList.add(artMeshSource)
			// 显示上下限
			val displayOrder = MathUtil.clampInt(drawOrder, 0, 1000)
			tableList.add(displayOrder)
			drawOrder -= stepValue
		}
		return tableList
	}

	/**
	 * The second column holds the orders at a maximum width of 100; the header is hidden and takes
	 * no height, and the table is disabled so it cannot be edited.
	 */
	private fun makeTable(tableList: ArrayList<Any>): CTable {
		val headers = arrayListOf(
			Messages.translate("CUB3-0745"),
			Messages.translate("CUBI-0893")
		)
		val columnClasses = arrayListOf<Class<*>>(
			String::class.java,
			// 绘制顺序
			Int::class.java
		)
		// 显示表，但不可编辑
		return CTable().also { table ->
			table.setDataModel(CSimpleTableModel(tableList, headers, columnClasses))
			table.jTable.tableHeader.isVisible = false
			table.jTable.tableHeader.reorderingAllowed = false
			table.jTable.getTableHeader().preferredSize = Dimension(0, 0)
			table.jTable.columnModel.getColumn(1).maxWidth = 100
			table.jTable.columnModel.columnMargin = (5)
			table.jTable.setEnabled(false)
		}
	}

	/**
	 * 刷新表数据
	 *
	 * @param meshCount 选中/含有 mesh 的个数
	 * @param drawOrderStart 描画顺序开始
	 * @param drawOrderOffset 描画顺序间隔
	 * @param meshDrawOrderTable 显示用表
	 */
	private fun refreshTable(
		meshCount: Int,
		drawOrderStart: Int,
		drawOrderOffset: Int,
		meshDrawOrderTable: CTable
	) {
		// Only column 1 of rows 0..meshCount-1 is overwritten; the mesh column is kept, so
		// meshCount must match the row count made by buildDrawOrderList.
		var drawOrder = drawOrderStart
		for (i in 0 until meshCount) {
			val displayOrder = MathUtil.clampInt(drawOrder, 0, 1000) // 显示上下限
			meshDrawOrderTable.getDataModel().setValueAt(displayOrder, i, 1)
			drawOrder -= drawOrderOffset
		}
		meshDrawOrderTable.revalidate()
	}

	/**
	 * mesh 个数对应的间隔
	 */
	private fun stepForCount(meshCount: Int): Int {
		// The bands are 1-79 meshes step 10, 80-159 step 5, 160-399 step 2, 400-799 step 1, and
		// 800 or more step 0.
		return when {
			meshCount < 80 -> 10
			meshCount < 160 -> 5
			meshCount < 400 -> 2
			meshCount < 800 -> 1
			else -> 0
		}
	}

	/**
	 * 根据 mesh 个数和间隔计算得到的最大值
	 */
	private fun computeStartOrder(
		meshCount: Int,
		interval: Int
	): Int {
		// 补正 medium -> 500
		return 500 + (meshCount / 2) * interval
	}

	/**
	 * 修改绘制顺序
	 *
	 * @param mode 建模模式
	 * @param drawOrderVal1 开始绘制顺序
	 * @param meshes 选中的 Mesh 列表
	 * @param drawOrderVal2 绘制顺序间隔
	 * @param model 编辑的模型
	 */
	private fun applyDrawOrder(
		mode: CModelingEditMode_Main,
		drawOrderVal1: Int,
		meshes: ArrayList<CArtMeshSource>,
		drawOrderVal2: Int,
		model: CEViewContext_ModelingView,
	) {
		// Undo
		val g: GroupUndo = mode.beginEdit("Change Mesh DrawOrder")

		// This loop repeats the stepping and clamping of buildDrawOrderList, so the stored orders
		// equal the orders shown in the table.
		var drawOrder = drawOrderVal1
		for (artMesh in meshes) {
			// The undo record for each mesh's keyform grid is added to the group before its
			// keyforms change.
			g += (artMesh.handler as ACParameterControllableHandler).createUndo_forKeyformGridSourceEdit()

			// Every keyform of a mesh gets the same order, so any per-keyform difference in draw
			// order is replaced.
			for (artMeshForm in artMesh.keyforms) {
				artMeshForm.setDrawOrder(MathUtil.clampInt(drawOrder, 0, 1000))
			}
			drawOrder -= drawOrderVal2
		}
		// The block given to endEditDefault updates the model instances, refreshes the selection
		// and repaints the canvas.
		mode.endEditDefault {
			model.getModel().getSource().updateModelInstances()

			model.getCompletePack().getUpdateManager().updateSelectionBySelectorSelected(this, true, true)
			model.completePack.repaintCanvas()
		}
	}

	/**
	 * Depth-first over children in their stored order, which sets the row order and the descending
	 * order values.
	 */
	private fun collectMeshes(meshes: ArrayList<CArtMeshSource>, part: CPartSource) {

		for (ref in part.children) {
			if (ref is CArtMeshSource) {
				meshes.add(ref)
			} else if (ref is CPartSource && !ref.isSketch && !ref.enableDrawOrderGroup) {
				collectMeshes(meshes, ref)
			}
		}
	}

	/**
	 * The output follows tree order rather than selection order, and it uses a linear contains
	 * lookup in the selection list for each mesh.
	 */
	private fun collectSelectedMeshes(
		selectedMeshes: List<CArtMeshSource>,
		meshes: ArrayList<CArtMeshSource>,
		part: CPartSource
	) {
		for (ref in part.children) {
			if (ref is CArtMeshSource) {
				if (selectedMeshes.contains(ref)) {
					meshes.add(ref)
				}
			} else if (ref is CPartSource) collectSelectedMeshes(selectedMeshes, meshes, ref)
		}
	}
}
