/*
 * Switches the shortcut window to a newly chosen model group: it binds the group's bindings from
 * the controller config, builds rows if needed, and refills the sub-group combo.
 */
package com.telvifen.cubism.appCtrlImpl.ui.shortcut

import com.telvifen.cubism.ModelGroup
import com.telvifen.ui.control.CComboBox

/**
 * モデルのコマンドグループ選択が変化したときに呼ばれるリスナー。
 *
 * 新しく選択されたグループに対応するバインドを取得（無ければ作成して登録）、
 * グループ内容に対応する行モデルが未生成の場合は生成し、
 * サブグループコンボボックスの項目を、選択されたグループの項目で更新する。
 */
class OnItemChanged(
	private val window: ShortcutSettingDialog.ShortcutWindow,
	private val dialog: ShortcutSettingDialog,
) : (ModelGroup?) -> Unit {
	override fun invoke(group: ModelGroup?) {
		if (group == null)
			return

		// Bindings are matched by group name and the first match wins; a new entry is appended to
		// the config, so the next selection of this group finds it.
		val bindings =
			dialog.controller.config.groupBindings.firstOrNull { it.groupName == group.name }
				?: ShortcutConfig.GroupBindings(group.name).also { dialog.controller.config.groupBindings.add(it) }
		window.setBindings(bindings)
		window.setSelectedGroup(group)
		if (window.getRowModelsByGroup().isEmpty()) {
			window.buildRowModels()
		}
		val list = group.items.toList()
		val itemModel = CComboBox.ItemModel(list)
		window.getSubGroupCombo().apply { model = itemModel }
		// The combo just got a new model, so its selection is reset to fit the new items.
		window.resetSubGroupSelection()
	}
}
