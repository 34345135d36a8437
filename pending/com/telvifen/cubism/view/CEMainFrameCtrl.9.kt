package com.telvifen.cubism.view

import com.telvifen.cubism.ActionIds
import com.telvifen.cubism.AppEnvironment
import com.telvifen.cubism.CEAppCtrl
import com.telvifen.cubism.util.InhouseLicense
import com.telvifen.cubism.view.check.ViewStateGate
import com.telvifen.cubism.view.context.CEViewContext_FormAnimationView
import com.telvifen.cubism.view.dialog.ObjectTemplateDialog
import com.telvifen.cubism.view.dialog.ParameterTableDialog
import com.telvifen.cubism.view.dialog.SettingsDialog
import com.telvifen.cubism.view.palette.tool.toolMode.AToolGroup
import com.telvifen.inspector.inspectorTree.ICTreeAccessible
import com.telvifen.ui.CWidget
import com.telvifen.ui.container.CContainer
import com.telvifen.ui.control.CAbstractButton
import com.telvifen.ui.control.CButtonGroup
import com.telvifen.ui.cx.CX
import com.telvifen.ui.cx.CXLoadable
import com.telvifen.ui.dock.CPMLayoutWorkspace
import com.telvifen.ui.menu.CButtonMenu
import com.telvifen.ui.menu.CCheckMenuItem
import com.telvifen.ui.menu.CMenu
import com.telvifen.ui.menu.CMenuBar
import com.telvifen.ui.menu.CMenuItem
import com.telvifen.ui.window.CDialog
import com.telvifen.ui.window.CFrame
import com.telvifen.ui.window.CWindow
import com.telvifen.util.DebugUtil
import com.telvifen.util.GuiUtils
import app.text.Messages

class CEMainFrameCtrl(appCtrl: CEAppCtrl) : ICTreeAccessible {
	private val appCtrl: CEAppCtrl = appCtrl

	// View controller that builds the main frame's menus, button groups and dialog commands.
	inner class CEMainFrameViewCtrl : CXLoadable() {
		private val toolButtonGroup: CButtonGroup =
			CButtonGroup()
		private val editLevelButtons: CButtonGroup =
			CButtonGroup()
		private var autoLoadEnabled: Boolean = true
		private val toolButtonGroup2: CButtonGroup =
			CButtonGroup()
		private val onionskinButtonGroup: CButtonGroup =
			CButtonGroup()
		private lateinit var settingsDialog: com.telvifen.cubism.view.dialog.WarpSettingDialog
		private lateinit var exportDialog: com.telvifen.cubism.view.dialog.DeformerSettingDialog
		private lateinit var buttonGroup: CButtonGroup
		@CX
		fun changeWorkspace() {
			dockManager.changeNextWorkspace()
		}
		
		@CX
		fun createRotationDeformer() {
			// Deformer and template creation is skipped in the form animation view.
			if (appCtrl.currentViewContext is CEViewContext_FormAnimationView) {
				return
			}
			// Any failure is printed and swallowed, so an error in the dialog does not escape the
			// menu action.
			try {
				// If exportDialog was never assigned, the lateinit access throws inside this try
				// and is caught here like any other failure.
				exportDialog.show(mainFrame, completePack)
			}
			catch (e: Throwable) {
				e.printStackTrace()
			}
			
		}
		
		@CX
		fun createWarpDeformer() {
			if (appCtrl.currentViewContext is CEViewContext_FormAnimationView) {
				return
			}
			try {
				settingsDialog.show(mainFrame, completePack)
			}
			catch (e: Throwable) {
				e.printStackTrace()
			}
			
		}
		
		@CX
		fun createObjectTemplate() {
			if (appCtrl.currentViewContext is CEViewContext_FormAnimationView) {
				return
			}
			try {
				ObjectTemplateDialog.Creator.create(completePack)
			}
			catch (e: Throwable) {
				e.printStackTrace()
			}
			
		}
		
		fun showSettingsDialog() {
			if (appCtrl.currentViewContext is CEViewContext_FormAnimationView) {
				return
			}
			// Unlike the other dialog commands, the settings dialog is also refused while
			// ViewStateGate reports a blocked state.
			if (ViewStateGate.isBlocked(ViewStateGate.state())) return
			try {
				SettingsDialog.show(mainFrame, completePack)
			}
			catch (e: Throwable) {
				e.printStackTrace()
			}
			
		}
		
		fun showTargetDialog() {
			if (appCtrl.currentViewContext is CEViewContext_FormAnimationView) {
				return
			}
			ParameterTableDialog.show(mainFrame, completePack)
		}
		
		/**
		 * Only a CFrame is walked, content pane first and then menu bar. A dialog or any other
		 * window only logs an assertion error.
		 */
		fun visitFrame(function: (String) -> Unit, v1: CWindow?) {
			if (v1 is CFrame) {
				visitWidget(function, v1.contentPane)
				visitWidget(function, v1.menuBar)
				
				return
			}
			if (v1 is CDialog) {
				DebugUtil.logAssertionError(false)
				return
			}
			DebugUtil.logAssertionError(false)
		}
		
		/**
		 * Walks a widget tree and adds a listener to every button that has an action command, so
		 * the callback receives that command on each click. Null widgets and types not matched
		 * below are ignored.
		 */
		fun visitWidget(function: (String) -> Unit, v1: CWidget?) {
			if (v1 == null) {
				return
			}
			val s1: CWidget? = v1
			// Menu bars, menus and button menus are checked before CAbstractButton and CContainer,
			// so a widget matching several of these types is walked through its items rather than
			// handled as a plain button or container.
			if (s1 is CMenuBar) {
				for (s2 in (s1).menus) {
					visitWidget(function, s2 as CWidget?)
				}
				
				return
			}
			if (s1 is CMenu) {
				for (s2 in (s1).items) {
					visitWidget(function, s2 as CWidget?)
				}
				
				return
			}
			if (s1 is CButtonMenu) {
				for (s2 in (s1).popupMenu.items) {
					visitWidget(function, s2 as CWidget?)
				}
				
				return
			}
			if (s1 is CAbstractButton) {
				// Read once into a local so the null check holds and the listener passes the
				// command as it was at visit time.
				val actionCommand = s1.actionCommand
				if (actionCommand != null) {
					s1.addOnAction { function(actionCommand) }
				}
				
				return
			}
			if (s1 is CContainer) {
				for (s2 in (s1).children) {
					visitWidget(function, s2)
				}
				
				return
			}
		}
		
		/**
		 * メインフレーム上のWindowプルダウンメニューにパレットのメニューを追加する。
		 */
		fun populatePaletteMenu() {
			for (palette in dockManager.paletteManager.getPalettes) {

				// デバッグ版用のパレットであり現在の版でデバッグが動作しない場合はメニューに含めない
				if (palette.isDebugPalette && !DebugUtil.isDeveloperMode()) {
					continue
				}
				val paletteId = palette.getPaletteId()
				val name = palette.getName()
				// The action command comes from the first paletteList entry with the same id. It
				// is null when there is none.
				val resolvedTooltip: String? = paletteList.firstOrNull { it.paletteId == paletteId }?.actionCommand
				val portableMenu = CCheckMenuItem(name)
				portableMenu.actionCommand = resolvedTooltip
				// isSelected is read when the action fires, so the palette's visibility follows
				// the check state after the click.
				portableMenu.addOnAction { dockManager.setPaletteVisible(paletteId, portableMenu.isSelected) }
				paletteMenuMap.put(palette.getPaletteId(), portableMenu)
				menuWindow.add(portableMenu)
			}
			// Runs once, after every item has been added, so the check marks match the current
			// palette visibility.
			dockManager.updateWindowMenuItem()
		}
		
		private fun addDeformerMenuItems() {
			val ctrl1 = this@CEMainFrameCtrl
			if (InhouseLicense.isInhouseLicensed()) {
				menuModeling.add(createMenuItem(ctrl1, Messages.translate("CUB3-1824"), ActionIds.modelingMenuCommand))
			}
			// The hidden menu item also appears without the in-house license when hiddenMenuOption
			// is non-empty.
			if (InhouseLicense.isInhouseLicensed() || AppEnvironment.hiddenMenuOption.isNotEmpty()) {
				hiddenMenu.add(
					createMenuItem(ctrl1, Messages.translate("CUB3-1228"), ActionIds.hiddenMenuCommand)
				)
			}
		}
		
		private fun invokeBinary(function: (Any?, Any?) -> Any?, o1: Any?, o2: Any?) {
			function(o1, o2)
		}
		
		/**
		 * ワークスペースメニュー項目の追加
		 * @param workspace ワークスペース
		 * @param i1 メニュー内の挿入位置
		 */
		private fun addWorkspaceMenuItem(
			viewCtrl: CEMainFrameViewCtrl,
			mainCtrl: CEMainFrameCtrl,
			workspace: CPMLayoutWorkspace,
			i1: Int
		) {
			val item = CCheckMenuItem(workspace.getName(), { mainCtrl.dockManager.changeWorkspace(workspace.id) })
			item.setName(workspace.id.idString)
			// Inserted at position i1 on the underlying menu rather than appended.
			viewCtrl.menuWorkspace.getJMenu().add(item.getJCheckMenuItem(), i1)
			viewCtrl.buttonGroup.add(item)			
		}
		
		/**
		 * Bind a tool group button for specific tool group (not mode).
		 */
		private fun bindToolGroupButton(
			mainCtrl: CEMainFrameCtrl, viewCtrl: CEMainFrameViewCtrl,
			button: CAbstractButton, group: AToolGroup
		) {
			// The group is verified before it is mapped to the button or given an action.
			group.verify()
			mainCtrl.toolGroupToButtonMap.put(group, button)
			GuiUtils.wrapComponent(button, false)
			button.setButtonGroup(viewCtrl.toolButtonGroup)
			button.addOnAction({ mainCtrl.appCtrl.setToolGroup(group) })
		}

		/**
		 * Bind a tool mode button.
		 * In FormAnimationView mode, this does nothing.
		 */
		private fun bindToolModeButton(
			mainCtrl: CEMainFrameCtrl, viewCtrl: CEMainFrameViewCtrl,
			button: CAbstractButton, group: AToolGroup
		): Unit {
			// In the form animation view the button is left unbound: no group, no map entry, no
			// action.
			if (mainCtrl.appCtrl.currentViewContext is CEViewContext_FormAnimationView) {
				return
			}
			group.verify()
			mainCtrl.toolGroupToButtonMap.put(group, button)
			GuiUtils.wrapComponent(button, false)
			button.setButtonGroup(viewCtrl.toolButtonGroup)
			button.addOnAction({ mainCtrl.appCtrl.actionPerformed(ActionIds.toolModeCommand) })
		}
		
		private fun bindEditLevelButton(
			viewCtrl: CEMainFrameViewCtrl,
			mainCtrl: CEMainFrameCtrl,
			button: CAbstractButton,
			level: Int
		) {
			button.setButtonGroup(viewCtrl.editLevelButtons)
			button.addOnAction({
				// Selecting the current level again does nothing, which avoids a redundant
				// repaint.
				if (mainCtrl.completePack.getEditLevel() == level) {
					return@addOnAction
				}
				mainCtrl.completePack.setEditLevel(level)
				mainCtrl.completePack.repaintCanvas()
			
			})
		}
		
		private fun addToPaletteGroup(viewCtrl: CEMainFrameViewCtrl, item: CCheckMenuItem) {
			viewCtrl.toolButtonGroup2.add(item)
		}
		
		private fun addToViewGroup(viewCtrl: CEMainFrameViewCtrl, item: CCheckMenuItem) {
			viewCtrl.onionskinButtonGroup.add(item)
		}
		
		private fun createMenuItem(mainCtrl: CEMainFrameCtrl, s1: String, command: String, s3: String? = null): CMenuItem {
			val item = CMenuItem(s1)
			item.addOnAction({ mainCtrl.completePack.actionPerformed(command) })
			// A shortcut is set only when one is given.
			if (s3 != null) {
				item.shortcut = s3
			}
			return item
		}
		
		override fun loadCX(): Any {
			return buildFrame()
		}
		
		fun setEnabledFlag(viewCtrl: CEMainFrameViewCtrl, enabled: Boolean) {
			viewCtrl.autoLoadEnabled = enabled
		}
	}
}
