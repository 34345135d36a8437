package com.telvifen.cubism.view

import app.AppUtil
import com.telvifen.cubism.CETargetVersion
import com.telvifen.cubism.doc.IDocument
import com.telvifen.cubism.doc.modeling.CModelingDocument
import com.telvifen.inspector.inspectorTree.ICTreeAccessible
import com.telvifen.type.CIcon
import com.telvifen.ui.container.CSimplePane
import com.telvifen.ui.control.CButtonGroup
import com.telvifen.ui.control.CComboBox
import com.telvifen.ui.cx.CX
import com.telvifen.ui.cx.CXLoadable
import com.telvifen.ui.dock.CPMLayoutWorkspace
import com.telvifen.ui.dock.CWorkspaceId
import com.telvifen.ui.menu.CCheckMenuItem
import com.telvifen.ui.menu.CDlgMenuItem
import com.telvifen.ui.menu.CMenuItem
import com.telvifen.util.UiThreads
import com.telvifen.util.log.AppLogger
import javax.swing.DefaultComboBoxModel
import javax.swing.JComboBox
import javax.swing.JPopupMenu

class CEMainFrameCtrl : ICTreeAccessible {
    companion object

    inner class CEMainFrameViewCtrl : CXLoadable() {
        @CX
        lateinit var menuItem_reflect_fade: CDlgMenuItem

        @CX
        lateinit var menu_show_parameter_bookmark_from_selected_attribute: CMenuItem

        @CX
        lateinit var menu_remove_labels_on_selected_tracks: CMenuItem

        @CX
        lateinit var menu_copy_parameter_bookmark_label: CMenuItem

        @CX
        lateinit var menu_show_label_copy_dialog: CDlgMenuItem

        @CX
        lateinit var menuItem_hideParameterBookmarkLabel: CCheckMenuItem

        @CX
        lateinit var menu_open_parameter_bookmark_setting: CDlgMenuItem

        @CX
        lateinit var menu_add_timeline_marker: CDlgMenuItem

        @CX
        lateinit var menuItem_create_formAnimation_key: CMenuItem

        @CX
        lateinit var menuItem_show_animation_preview_setting_dialog: CDlgMenuItem

        private var autoLoadEnabled = true

        val isReductionEnabled: Boolean
            get() = this.autoLoadEnabled

        @CX
        lateinit var menuItem_previewReductionRatio_1: CCheckMenuItem

        @CX
        lateinit var menuItem_previewReductionRatio_2: CCheckMenuItem

        @CX
        lateinit var menuItem_previewReductionRatio_4: CCheckMenuItem

        @CX
        lateinit var menuItem_previewReductionRatio_8: CCheckMenuItem

        @CX
        lateinit var menuItem_previewOnionskin_Modeler: CCheckMenuItem

        @CX
        lateinit var menuItem_previewOnionskin_Animator: CCheckMenuItem

        @CX
        lateinit var menuItem_previewOnionskin_FormAnimation: CCheckMenuItem

        @CX
        lateinit var menuItem_preview_motionpath_animator: CCheckMenuItem

        @CX
        lateinit var menuItem_isShowPopupHoveringObject: CCheckMenuItem

        private lateinit var checkMenuItemsByEditMode: Map<AppUtil.EditModeMod, CCheckMenuItem>

        lateinit var icon: CIcon
            private set

        private lateinit var workspaceComboBox: JComboBox<CPMLayoutWorkspace>

        private lateinit var buttonGroup: CButtonGroup

        lateinit var targetVersionComboBox: CComboBox<CETargetVersion.Version>
            private set

        lateinit var firstPane: CSimplePane
            private set

        lateinit var placeholderPane: CSimplePane
            private set

        private fun rebuildWorkspaceList() {
            val arrayList = ArrayList<CPMLayoutWorkspace>()
            val customs1 = dockManager.getCustomWorkspaces()
            arrayList.addAll(customs1)
            // The separator entry is added only when at least one custom workspace exists.
            if (customs1.isNotEmpty()) {
                // Divider entry between the custom and the preset workspaces
                arrayList.add(CPMLayoutWorkspace(CWorkspaceId.separator(), dockManager.getPaletteManager()))
            }
            arrayList.addAll(dockManager.getPresetWorkspaces())
            val defaultComboBoxModel =
                DefaultComboBoxModel(arrayList.toTypedArray<CPMLayoutWorkspace>())
            // The previous choice is carried over by id, since the list holds new entries. If no
            // entry has that id, the new model starts with nothing selected.
            val selectedItem = this.workspaceComboBox.getSelectedItem()
            val cPMLayoutWorkspace = selectedItem as? CPMLayoutWorkspace
            defaultComboBoxModel.setSelectedItem(
                arrayList.find { it ->
                    it.id == (cPMLayoutWorkspace?.id)
                },
            )
            this.workspaceComboBox.setModel(defaultComboBoxModel)
        }

        private fun rebuildWorkspaceMenu() {
            val menuComponents = menuWorkspace.jMenu.menuComponents
            val menuComponentIndex =
                menuComponents.indexOf(
                    menuItemWorkspaceListEnd.jMenuItem,
                )
            // Removing index 0 once per item before the end marker clears the old workspace
            // entries and leaves the marker and everything after it in place. If the marker is
            // absent, indexOf gives -1 and nothing is removed.
            for (i2 in 0..<menuComponentIndex) {
                menuWorkspace.jMenu.remove(0)
            }

            // A fresh group is made on every rebuild, so buttons from removed items no longer take
            // part in selection.
            this.buttonGroup = CButtonGroup()

            var i = 0
            for (cPMLayoutWorkspace in dockManager.getCustomWorkspaces()) {
                addWorkspaceMenuItem(this, this@CEMainFrameCtrl, cPMLayoutWorkspace, i++)
            }
            // With two custom workspaces, they go to indices 0 and 1, the separator to 2, and
            // presets start at 3. All of them sit before the end marker.
            if (i > 0) {
                val i1 = i + 1
                menuWorkspace.jMenu.add(JPopupMenu.Separator(), i)
                i = i1
            }

            for (cPMLayoutWorkspace in dockManager.getPresetWorkspaces()) {
                addWorkspaceMenuItem(this, this@CEMainFrameCtrl, cPMLayoutWorkspace, i++)
            }
        }

        /**
         * The menu must be rebuilt before selection, because selectCurrentWorkspaceItem searches
         * the button group that rebuildWorkspaceMenu replaces.
         */
        fun refreshWorkspaceUi() {
            rebuildWorkspaceList()

            rebuildWorkspaceMenu()

            selectCurrentWorkspaceItem()
        }

        fun selectCurrentWorkspaceItem() {
            val currentWorkspace = dockManager.getPaletteManager().getCurrentWorkspace()
            this.workspaceComboBox.selectedItem = currentWorkspace
            // Buttons are matched by name against the workspace id string. If nothing matches, no
            // menu button is selected.
            val abstractButton = this.buttonGroup.buttons.find {
                it.name == currentWorkspace.id.idString
            }
            abstractButton?.setSelected(true)
        }

        /**
         * Nothing happens for null, UNSELECTED, a document that is not a modeling document, or a
         * version equal to the current one. In those cases no applier is queued.
         */
        fun applyTargetVersion(version: CETargetVersion.Version? = null, shouldQueueWatch: Boolean = true) {
            val version2 =
                (version
                    ?: return)
            if (version == CETargetVersion.Version.UNSELECTED) {
                return
            }
            var modelSource = run {
                val obj = completePack.getCurrentDoc() as? CModelingDocument
                return@run obj?.modelSource ?: return
            }
            if (version == modelSource.targetVersion) return

            modelSource.targetVersion = version2
            this.targetVersionComboBox.revalidate()

            // The applier runs later on the UI thread, after this method returns.
            if (shouldQueueWatch) {
                UiThreads.invokeLater(
                    ModelSourceApplier(
                        this@CEMainFrameCtrl,
                        modelSource,
                    ),
                )
            }
            this.targetVersionComboBox.setSelectedItem(modelSource.targetVersion)
        }

        fun updateForDocument(document: IDocument?) {
            val z = document is CModelingDocument

            val menu = menuItemShowModelByRawImage
            val z2 = z
            menu.setEnabled(z2)
            val menuItemShowModelByTextureAtlas = menuItemShowModelByTextureAtlas
            val z3 = z
            menuItemShowModelByTextureAtlas.setEnabled(z3)

            // Keys are the supported reduction ratios, each mapped to its menu item.
            val setMap = mapOf(
                (1 to this.menuItem_previewReductionRatio_1),
                (2 to this.menuItem_previewReductionRatio_2),
                (4 to this.menuItem_previewReductionRatio_4),
                (8 to this.menuItem_previewReductionRatio_8),
            )
            val values = setMap.values
            for (element in values) {
                val z4 = z
                element.setEnabled(z4)
            }

            if (document is CModelingDocument) {
                // Only an explicit false selects the texture atlas item. Any other result selects
                // the raw image item.
                val z5 = document.getModelSource().getTextureManager()
                    .isTextureInputModelImageMode() != false
                menuItemShowModelByRawImage.setSelected(z5)
                menuItemShowModelByTextureAtlas.setSelected(!z5)

                val previewReductionRatio =
                    document.getModelSource().getTextureManager().previewReductionRatio
                val abstractButton = setMap[previewReductionRatio]
                // For an unsupported ratio the error is logged and the check states are left as
                // they were.
                if (abstractButton == null) {
                    AppLogger.error(
                        "reductionRatio $previewReductionRatio is not supported",
                    )
                } else {
                    // Exactly one ratio item ends up selected.
                    setMap.forEach { _, checkMenuItem ->
                        checkMenuItem.setSelected(checkMenuItem == abstractButton)
                    }
                }
            }
        }

        fun updateLanguageSelection() {
            var entries = this.checkMenuItemsByEditMode.keys
            for (editModeMod in entries) {
                val cCheckMenuItem = this.checkMenuItemsByEditMode[editModeMod] ?: continue
                // An item is checked only when its code equals the current locale's language. All
                // other items are unchecked.
                cCheckMenuItem.setSelected(editModeMod.code == AppUtil.getLocale().getLanguage())
            }
        }
    }
}
