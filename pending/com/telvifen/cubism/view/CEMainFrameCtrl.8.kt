package com.telvifen.cubism.view

import app.mode.EditMode
import app.text.Messages
import com.telvifen.cubism.ActionIds
import com.telvifen.cubism.AppContext
import com.telvifen.cubism.CETargetVersion
import com.telvifen.cubism.StartupTasks
import com.telvifen.cubism.doc.model.drawable.ConflictPolygon
import com.telvifen.cubism.setting.AppSetting
import com.telvifen.cubism.setting.MotionPathSetting
import com.telvifen.cubism.setting.OnionskinSetting
import com.telvifen.cubism.util.InhouseLicense
import com.telvifen.cubism.view.dialog.DeformerSettingDialog
import com.telvifen.cubism.view.dialog.WarpSettingDialog
import com.telvifen.cubism.view.palette.tool.toolMode.ToolGroup_Controller
import com.telvifen.cubism.view.palette.tool.toolMode.ToolGroup_RotationDeformer
import com.telvifen.cubism.view.palette.tool.toolMode.arrow.ToolGroup_Arrow
import com.telvifen.cubism.view.palette.tool.toolMode.arrow.ToolGroup_BrushSelection
import com.telvifen.cubism.view.palette.tool.toolMode.arrow.ToolGroup_Lasso
import com.telvifen.cubism.view.palette.tool.toolMode.artPath.ToolGroup_ArtPath
import com.telvifen.cubism.view.palette.tool.toolMode.deformBrush.ToolGroup_DeformBrush
import com.telvifen.cubism.view.palette.tool.toolMode.glue.ToolGroup_Glue
import com.telvifen.cubism.view.palette.tool.toolMode.meshEditor.ToolGroup_MeshEditor
import com.telvifen.cubism.view.palette.tool.toolMode.paramCtrl.ToolGroup_ParamCtrl
import com.telvifen.inspector.inspectorTree.ICTreeAccessible
import com.telvifen.type.CIcon
import com.telvifen.ui.FlatLaF.ColorUtils
import com.telvifen.ui.container.CSimplePane
import com.telvifen.ui.control.CButtonGroup
import com.telvifen.ui.control.CButtonModel
import com.telvifen.ui.control.CComboBox
import com.telvifen.ui.cx.CXLoadable
import com.telvifen.ui.dock.CPMLayoutWorkspace
import com.telvifen.ui.menu.CCheckMenuItem
import com.telvifen.ui.menu.CMenu
import com.telvifen.ui.window.CFrame
import com.telvifen.util.DebugUtil
import com.telvifen.util.GuiUtils
import com.telvifen.util.ResourceUtils
import com.telvifen.util.UUConfig
import java.awt.Insets
import java.io.File
import javax.swing.JComboBox
import javax.swing.JLabel
import javax.swing.JToggleButton
import javax.swing.SpringLayout
import javax.swing.ToolTipManager
import javax.swing.border.MatteBorder
import res.Core_Res
import unnamed.StartupHooks

/**
 * メインウインドウ。
 * Main window.
 */
class CEMainFrameCtrl : ICTreeAccessible
{
    /** メニューのファイル履歴 / recent file history menu */
    lateinit var menuFileRecentFileHistory: CMenu

    inner class CEMainFrameViewCtrl : CXLoadable()
    {
        private val toolButtonGroup = CButtonGroup()
        private val gridMenuItem: CCheckMenuItem
        private val guideMenuItem: CCheckMenuItem
        private val checkMenuItemsByEditMode: Map<EditMode, CCheckMenuItem>
        private var settingsDialog: WarpSettingDialog
        private var exportDialog: DeformerSettingDialog
        private val icon: CIcon

        /** ワークスペース / workspace  */
        private val workspaceComboBox: JComboBox<CPMLayoutWorkspace>

        private var buttonGroup: CButtonGroup

        /** ターゲットバージョン / target version  */
        private val targetVersionComboBox: CComboBox<CETargetVersion.Item>

        private val firstPane: CSimplePane
        private val placeholderPane: CSimplePane

        fun buildFrame(): CFrame
        {
            // Builds the main frame from its layout resource and wires every control, menu item
            // and window handler. It also sets process-wide state: the shared tooltip delay, the
            // ResourceUtils message handlers and the developer-mode callback. The cast fails with
            // ClassCastException if the loaded root is not a CFrame.
            val frame = super.loadCX() as CFrame
            GuiUtils.setupFrame(frame)
            frame.setTitle(windowTitle + "Undefined")
            frame.setMinSize(AppContext.minFrameSize())

            if (!ResourceUtils.isMac())
            {
                frame.getJWindow().setIconImages(windowIconImagesList)
            }
            // Keeps the developer menu's visibility tied to developer mode for as long as the
            // process runs.
            DebugUtil.setOnDeveloperModeChanged { menuDeveloper().setVisible(DebugUtil.isDeveloperMode()) }
            // Checked only when assertions are enabled.
            assert(menuShowUserOperation() is CCheckMenuItem)

            getDockManager().setupPalette(frame, mainContainer(), getCanvasCtrl().getCanvas(), getPaletteList())

            // The animator tool set starts hidden.
            toolSetAnimatorMode().setVisible(false)

            val splitterColor = ColorUtils.getColor("CubismCommon.CPMSplitterBackground")
                    ?: ColorUtils.getDefaultColor()
            // Only the top and bottom edges get a 2 px border. The default colour is used when the
            // theme defines no splitter colour.
            mainContainer().getJComponent().setBorder(MatteBorder(2, 0, 2, 0, splitterColor))

            // ツールグループボタンとツールグループを結びつけます。
            bindToolGroupButton(
                    this@CEMainFrameCtrl,
                    this,
                    toolGroupRotationDeformer(), ToolGroup_RotationDeformer)
            bindToolGroupButton(
                    this@CEMainFrameCtrl,
                    this,
                    toolGroupArrow(), ToolGroup_Arrow)
            bindToolGroupButton(
                    this@CEMainFrameCtrl,
                    this,
                    toolGroupBrushSelection(), ToolGroup_BrushSelection)
            bindToolGroupButton(
                    this@CEMainFrameCtrl,
                    this,
                    toolGroupLasso(), ToolGroup_Lasso)
            bindToolGroupButton(
                    this@CEMainFrameCtrl,
                    this,
                    toolGroupController(), ToolGroup_Controller)
            bindToolGroupButton(
                    this@CEMainFrameCtrl,
                    this,
                    toolGroupDeformBrush(), ToolGroup_DeformBrush)
            bindToolGroupButton(
                    this@CEMainFrameCtrl,
                    this,
                    toolGroupGlue(), ToolGroup_Glue)
            bindToolGroupButton(
                    this@CEMainFrameCtrl,
                    this,
                    toolGroupArtPath(), ToolGroup_ArtPath)
            // The animator arrow button binds to the same ToolGroup_Arrow as toolGroupArrow, so
            // both buttons drive one tool group.
            bindToolGroupButton(
                    this@CEMainFrameCtrl,
                    this,
                    toolGroupArrowAnimator(), ToolGroup_Arrow)
            bindToolGroupButton(
                    this@CEMainFrameCtrl,
                    this,
                    toolGroupParamCtrl(), ToolGroup_ParamCtrl)
            // Mesh edit is bound as a mode button, not a tool group button like the ones above.
            bindToolModeButton(
                    this@CEMainFrameCtrl,
                    this,
                    toolGroupMeshEdit(), ToolGroup_MeshEditor)
            // The shared ToolTipManager is global, so every tooltip in the application stays up
            // until the pointer leaves.
            ToolTipManager.sharedInstance().setDismissDelay(Integer.MAX_VALUE)

            // 編集レベルボタン / edit level buttons
            val editLevelButton1 = toggleEditLevel1()
            editLevelButton1.getJButton().setFocusPainted(false)
            getCompletePack().setupToolTipTextCButton(editLevelButton1, Messages.getText("CUB3-0587"),
                    Messages.getText("CUB3-1026"), ActionIds.editLevel1())
            bindEditLevelButton(this, this@CEMainFrameCtrl, editLevelButton1, 1)

            val editLevelButton2 = toggleEditLevel2()
            editLevelButton2.getJButton().setFocusPainted(false)
            getCompletePack().setupToolTipTextCButton(editLevelButton2, Messages.getText("CUB3-0588"),
                    Messages.getText("CUB3-1027"), ActionIds.editLevel2())
            bindEditLevelButton(this, this@CEMainFrameCtrl, editLevelButton2, 2)

            val editLevelButton3 = toggleEditLevel3()
            editLevelButton3.getJButton().setFocusPainted(false)
            getCompletePack().setupToolTipTextCButton(editLevelButton3, Messages.getText("CUB3-0589"),
                    Messages.getText("CUB3-1028"), ActionIds.editLevel3())
            bindEditLevelButton(this, this@CEMainFrameCtrl, editLevelButton3, 3)

            // Runs after all three edit level buttons are bound, so the GUI update can reach each
            // of them before the pack receives the level.
            updateEditLevelGui(initialEditLevel)
            getCompletePack().setEditLevel(initialEditLevel)

            val arrowButton = toolGroupArrow()
            arrowButton.getJButton().setFocusPainted(false)
            getCompletePack().setupToolTipTextCButton(arrowButton, Messages.getText("CUB3-0899"),
                    Messages.getText("CUB3-0507") + Messages.getText("CUB3-0508")
                            + Messages.getText("CUB3-0509"), ActionIds.ToolGroupIds.arrow())

            val lassoButton = toolGroupLasso()
            lassoButton.getJButton().setFocusPainted(false)
            getCompletePack().setupToolTipTextCButton(lassoButton, Messages.getText("CUB3-0510"),
                    Messages.getText("CUB3-0511") + Messages.getText("CUB3-1029")
                            + Messages.getText("CUB3-1030"), ActionIds.ToolGroupIds.lasso())

            val brushSelectionButton = toolGroupBrushSelection()
            brushSelectionButton.getJButton().setFocusPainted(false)
            getCompletePack().setupToolTipTextCButton(brushSelectionButton, Messages.getText("CUB3-0512"),
                    Messages.getText("CUB3-0513") + Messages.getText("CUB3-0514")
                            + Messages.getText("CUB3-1031") + Messages.getText("CUB3-1032"),
                    ActionIds.ToolGroupIds.brushSelection())

            val meshEditButton = toolGroupMeshEdit()
            meshEditButton.getJButton().setFocusPainted(false)
            getCompletePack().setupToolTipTextCButton(meshEditButton, Messages.getText("CUB3-0515"),
                    Messages.getText("CUB3-0516") + Messages.getText("CUB3-1033"), ActionIds.meshEdit())

            val autoMeshButton = autoMesh()
            // Action buttons are also made non-focusable, so clicking them does not take keyboard
            // focus. Tool group buttons only hide the focus ring.
            autoMeshButton.getJButton().setFocusable(false)
            autoMeshButton.getJButton().setFocusPainted(false)
            getCompletePack().setupToolTipTextCButton(autoMeshButton, Messages.getText("CUB3-0347"),
                    Messages.getText("CUB3-1034") + Messages.getText("CUB3-1035"), ActionIds.autoMesh())
            autoMeshButton.addOnAction { this@CEMainFrameCtrl.showAutoMeshDialog() }

            val textureListButton = textureList()
            textureListButton.getJButton().setFocusable(false)
            textureListButton.getJButton().setFocusPainted(false)
            getCompletePack().setupToolTipTextCButton(textureListButton, Messages.getText("CUB3-0344"),
                    Messages.getText("CUB3-1036") + "\n" + Messages.getText("CUB3-3322"), ActionIds.textureList())

            val warpDeformerButton = createWarpDeformer()
            warpDeformerButton.getJButton().setFocusable(false)
            warpDeformerButton.getJButton().setFocusPainted(false)
            getCompletePack().setupToolTipTextCButton(warpDeformerButton, Messages.getText("CUB3-0517"),
                    shortcut = ActionIds.createWarpDeformer())
            // The warp deformer button opens settingsDialog (a WarpSettingDialog).
            warpDeformerButton.addOnAction { settingsDialog.show() }

            val rotationDeformerButton = createRotationDeformer()
            rotationDeformerButton.getJButton().setFocusable(false)
            rotationDeformerButton.getJButton().setFocusPainted(false)
            getCompletePack().setupToolTipTextCButton(rotationDeformerButton, Messages.getText("CUB3-0133"),
                    shortcut = ActionIds.createRotationDeformer())
            // The rotation deformer button opens exportDialog (a DeformerSettingDialog).
            rotationDeformerButton.addOnAction { exportDialog.show() }

            val rotationDeformerToolButton = toolGroupRotationDeformer()
            rotationDeformerToolButton.getJButton().setFocusPainted(false)
            getCompletePack().setupToolTipTextCButton(rotationDeformerToolButton, Messages.getText("CUB3-1245"),
                    Messages.getText("CUB3-1264"), ActionIds.ToolGroupIds.rotationDeformer())

            val controllerButton = toolGroupController()
            controllerButton.getJButton().setFocusPainted(false)
            getCompletePack().setupToolTipTextCButton(controllerButton, Messages.getText("CUB3-0219"),
                    Messages.getText("CUB3-1039"), ActionIds.ToolGroupIds.controller())

            val deformBrushButton = toolGroupDeformBrush()
            deformBrushButton.getJButton().setFocusPainted(false)
            getCompletePack().setupToolTipTextCButton(deformBrushButton, Messages.getText("CUB3-2889"),
                    Messages.getText("CUB3-2891"), ActionIds.ToolGroupIds.deformBrush())

            val artPathButton = toolGroupArtPath()
            artPathButton.getJButton().setFocusPainted(false)
            getCompletePack().setupToolTipTextCButton(artPathButton, Messages.getText("CUB3-2349"),
                    Messages.getText("CUB3-2350"), ActionIds.ToolGroupIds.artPath())

            val glueButton = toolGroupGlue()
            glueButton.getJButton().setFocusPainted(false)
            getCompletePack().setupToolTipTextCButton(glueButton, Messages.getText("CUB3-0523"),
                    Messages.getText("CUB3-0522"), ActionIds.ToolGroupIds.glue())

            val arrowAnimatorButton = toolGroupArrowAnimator()
            arrowAnimatorButton.getJButton().setFocusPainted(false)
            getCompletePack().setupToolTipTextCButton(arrowAnimatorButton, Messages.getText("CUB3-0506"),
                    shortcut = ActionIds.ToolGroupIds.arrow())

            val paramCtrlButton = toolGroupParamCtrl()
            paramCtrlButton.getJButton().setFocusPainted(false)
            getCompletePack().setupToolTipTextCButton(paramCtrlButton, Messages.getText("CUB3-4134"),
                    shortcut = ActionIds.ToolGroupIds.paramCtrl())

            val homeDialogButton = openHomeDialog()
            homeDialogButton.getJButton().setFocusable(false)
            homeDialogButton.getJButton().setFocusPainted(false)
            getCompletePack().setupToolTipTextCButton(homeDialogButton, Messages.getText("CUB3-3728"),
                    Messages.getText("CUB3-3941"), ActionIds.homeDialog())
            homeDialogButton.addOnAction { this@CEMainFrameCtrl.showHomeDialog() }

            val nizimaButton = openNizimaPage()
            nizimaButton.getJButton().setFocusable(false)
            nizimaButton.getJButton().setFocusPainted(false)
            // Drawn flat, with no border, fill or margin, so only its content shows.
            nizimaButton.getJButton().setBorderPainted(false)
            nizimaButton.getJButton().setContentAreaFilled(false)
            nizimaButton.getJButton().setMargin(Insets(0, 0, 0, 0))
            nizimaButton.setEnabled(true)
            nizimaButton.setVisible(ResourceUtils.isNizimaEnabled())
            nizimaButton.setBorder(null)
            getCompletePack().setupToolTipTextCButton(nizimaButton, Messages.getText("CUB3-2521"),
                    Messages.getText("CUB3-2522"))
            nizimaButton.addOnAction { ResourceUtils.openNizimaPage() }

            // The separator shows only when both neighbours are visible. Its condition combines
            // the nizima check and the feature check used for the two buttons.
            nizimaSurveySeparator().setVisible(ResourceUtils.isNizimaEnabled() && ResourceUtils.isFeatureEnabled())

            val surveyButton = openSurveyPage()
            surveyButton.getJButton().setFocusable(false)
            surveyButton.getJButton().setFocusPainted(false)
            surveyButton.getJButton().setBorderPainted(false)
            surveyButton.getJButton().setContentAreaFilled(false)
            surveyButton.getJButton().setMargin(Insets(0, 0, 0, 0))
            surveyButton.setEnabled(true)
            surveyButton.setVisible(ResourceUtils.isFeatureEnabled())
            surveyButton.setBorder(null)
            // Only the rollover state gets its own image. The pressed and selected states share
            // the pressed image, and every disabled or rollover-selected state falls back to the
            // plain icon.
            surveyButton.setIcon(surveyIcon)
            surveyButton.setPressedIcon(surveyIconPressed)
            surveyButton.setSelectedIcon(surveyIconPressed)
            surveyButton.setRolloverIcon(surveyIconRollover)
            surveyButton.setDisabledIcon(surveyIcon)
            surveyButton.setDisabledSelectedIcon(surveyIcon)
            surveyButton.setRolloverSelectedIcon(surveyIcon)
            surveyButton.addOnAction { ResourceUtils.openSurveyPage() }

            // メニュー項目のモデルを差し替え、元のアクションコマンドを引き継ぎます。
            val copyShapeDummyItem = menuItemCopyShapeDummy()
            // The action command is read before the model is swapped so it can be copied onto the
            // new model and the item keeps dispatching the same action.
            val copyShapeDummyCommand = copyShapeDummyItem.getActionCommand()
            copyShapeDummyItem.setModel(CButtonModel(object : JToggleButton.ToggleButtonModel()
            {
                // Evaluated on every query, so the item follows canCopyShape without any listener.
                // It is enabled only when the base model is enabled too.
                override fun isEnabled(): Boolean = super.isEnabled() && getCompletePack().canCopyShape()
            }))
            if (copyShapeDummyCommand != null)
            {
                copyShapeDummyItem.getModel().applyActionCommand(copyShapeDummyCommand)
            }

            val lockDefaultFormItem = menuLockDefaultForm()
            val lockDefaultFormCommand = lockDefaultFormItem.getActionCommand()
            // A plain toggle model with no override, installed so the item holds selection state.
            // The old action command is carried over as above.
            lockDefaultFormItem.setModel(CButtonModel(object : JToggleButton.ToggleButtonModel()
            {
            }))
            if (lockDefaultFormCommand != null)
            {
                lockDefaultFormItem.getModel().applyActionCommand(lockDefaultFormCommand)
            }

            targetVersionContainer().add(placeholderPane)

            val workspacePane = workspaceContainer()
            val workspaceIconLabel = JLabel()
            workspaceIconLabel.setOpaque(false)
            workspaceIconLabel.setIcon(icon.getJIcon())
            workspacePane.getJComponent().add(workspaceIconLabel)
            // In Swing a component added earlier is painted above later ones, so the icon label,
            // added first, is drawn over the combo box.
            workspacePane.getJComponent().add(workspaceComboBox)
            val workspaceComponent = workspacePane.getJComponent()
            val layout = SpringLayout()
            // The combo box fills the whole pane on all four sides.
            layout.putConstraint("West", workspaceComboBox, 0, "West", workspacePane.getJComponent())
            layout.putConstraint("East", workspaceComboBox, 0, "East", workspacePane.getJComponent())
            layout.putConstraint("North", workspaceComboBox, 0, "North", workspacePane.getJComponent())
            layout.putConstraint("South", workspaceComboBox, 0, "South", workspacePane.getJComponent())
            // The icon sits 4 px in from the combo box's left edge and is vertically centred on
            // it.
            layout.putConstraint("West", workspaceIconLabel, 4, "West", workspaceComboBox)
            layout.putConstraint("VerticalCenter", workspaceIconLabel, 0, "VerticalCenter", workspaceComboBox)
            workspaceComponent.setLayout(layout)

            // Undo, redo and repeat start disabled. Nothing in this method enables them again.
            menuUndo().setEnabled(false)
            menuRedo().setEnabled(false)
            menuRepeat().setEnabled(false)
            // The developer menu stays visible in developer mode, under an in-house licence or for
            // testers. The callback set earlier toggles it later when developer mode changes.
            if (!DebugUtil.isDeveloperMode() && !InhouseLicense.isInhouse() && !InhouseLicense.isTester())
            {
                menuDeveloper().setVisible(false)
            }

            val gridItem = menuDisplayGrid()
            // An unset key reads as null and falls back to false. A stored value of another type
            // makes the cast throw.
            val gridVisible = UUConfig.getValue("view_context_setting_grid_visible") as Boolean?
            gridItem.setSelected(gridVisible ?: false)
            gridItem.addOnAction {
                UUConfig.setValue("view_context_setting_grid_visible", gridItem.isSelected())
                getCanvasCtrl().repaint()
            }

            val guideModelingItem = menuDisplayGuideModeling()
            // This overload takes the default directly, so an unset key yields false.
            guideModelingItem.setSelected(UUConfig.getValue(
                    "cemainframectrl.MenuBar.Menu.Display.menu_display_guide_modeling.isGuideVisible",
                    false) as Boolean)
            guideModelingItem.addOnAction { getCanvasCtrl().repaint() }

            val guideItem = menuDisplayGuide()
            val guideKey = "cemainframectrl.MenuBar.Menu.Display.isGuideVisible"
            val guideVisible = UUConfig.getValue(guideKey) as Boolean?
            guideItem.setSelected(guideVisible ?: false)
            guideItem.addOnAction {
                UUConfig.setValue(guideKey, guideItem.isSelected())
                getCanvasCtrl().repaint()
            }

            val highLightOutsideItem = menuHighLightOutsideOfParentDeformer()
            val highLightOutsideKey = "cemainframectrl.MenuBar.Menu.Display.highLightOutsideOfParentDeformer"
            val highLightOutside = UUConfig.getValue(highLightOutsideKey) as Boolean?
            highLightOutsideItem.setSelected(highLightOutside ?: false)
            // The setting is copied from the menu state at startup, so code reading AppSetting
            // agrees with the menu before any click.
            AppSetting.developer.highLightOutsideOfParentDeformer = highLightOutsideItem.isSelected()
            highLightOutsideItem.addOnAction {
                UUConfig.setValue(highLightOutsideKey, highLightOutsideItem.isSelected())
                AppSetting.developer.highLightOutsideOfParentDeformer = highLightOutsideItem.isSelected()
                getCanvasCtrl().repaint()
            }

            val highLightChildItem = menuHighLightDeformerChild()
            val highLightChildKey = "cemainframectrl.MenuBar.Menu.Display.highLightDeformerChild"
            val highLightChild = UUConfig.getValue(highLightChildKey) as Boolean?
            highLightChildItem.setSelected(highLightChild ?: false)
            AppSetting.developer.highLightDeformerChild = highLightChildItem.isSelected()
            highLightChildItem.addOnAction {
                UUConfig.setValue(highLightChildKey, highLightChildItem.isSelected())
                AppSetting.developer.highLightDeformerChild = highLightChildItem.isSelected()
            }

            val conflictPolygonItem = menuShowConflictPolygon()
            conflictPolygonItem.setSelected(ConflictPolygon.Setting.isVisible())
            conflictPolygonItem.addOnAction { ConflictPolygon.Setting.setVisible(conflictPolygonItem.isSelected()) }

            val showChildItem = menuShowChildDeformerUnderCtrlMode()
            val showChildKey = "cemainframectrl.MenuBar.Menu.Display.showChildDeformerUnderCtrlMode"
            val showChild = UUConfig.getValue(showChildKey) as Boolean?
            showChildItem.setSelected(showChild ?: true)
            AppSetting.developer.showChildUnderWarpDeformerCtrlMode = showChildItem.isSelected()
            showChildItem.addOnAction {
                UUConfig.setValue(showChildKey, showChildItem.isSelected())
                AppSetting.developer.showChildUnderWarpDeformerCtrlMode = showChildItem.isSelected()
                getCanvasCtrl().repaint()
            }

            val artMeshPointItem = menuShowArtMeshPoint()
            artMeshPointItem.setSelected(AppSetting.ArtMesh.showArtMeshPoint)
            artMeshPointItem.addOnAction {
                AppSetting.ArtMesh.showArtMeshPoint = artMeshPointItem.isSelected()
                getCanvasCtrl().repaint()
            }

            val targetTrackingItem = menuShowParamCtrlTargetTracking()
            targetTrackingItem.setSelected(AppSetting.animation.isShowParamCtrlTargetTracking)
            // These settings can change outside the menu, so each repaint re-reads AppSetting to
            // keep the check mark in step.
            targetTrackingItem.setOnRepaintCalled {
                targetTrackingItem.setSelected(AppSetting.animation.isShowParamCtrlTargetTracking)
            }

            val playbackCacheItem = menuEnablePlaybackCache()
            playbackCacheItem.setSelected(AppSetting.animation.enablePlaybackCache)
            playbackCacheItem.setOnRepaintCalled {
                playbackCacheItem.setSelected(AppSetting.animation.enablePlaybackCache)
            }

            val paramCtrlMarkerItem = menuShowParamCtrlMarker()
            paramCtrlMarkerItem.setSelected(AppSetting.animation.isShowParamCtrlMarker)
            paramCtrlMarkerItem.setOnRepaintCalled {
                paramCtrlMarkerItem.setSelected(AppSetting.animation.isShowParamCtrlMarker)
            }

            val snapToGuideItem = menuSnapToGuideKey()
            val snapToGuide = UUConfig.getValue("cemainframectrl.MenuBar.Menu.Display.menuSnapToGuideKey") as Boolean?
            snapToGuideItem.setSelected(snapToGuide ?: false)
            snapToGuideItem.addOnAction { getCanvasCtrl().repaint() }

            val onionskinModelerItem = menuItemPreviewOnionskinModeler()
            val onionskinSetting: OnionskinSetting = AppSetting.tool.onionskinSetting
            // All three onionskin items read the same AppSetting.tool.onionskinSetting object.
            // Their listeners keep the check marks in step when the value changes elsewhere.
            onionskinModelerItem.setSelected(onionskinSetting.previewEnabled_modeler.getValue())
            onionskinSetting.previewEnabled_modeler.getListeners().add { onionskinModelerItem.setSelected(it) }

            val onionskinAnimatorItem = menuItemPreviewOnionskinAnimator()
            val animatorOnionskinSetting: OnionskinSetting = AppSetting.tool.onionskinSetting
            onionskinAnimatorItem.setSelected(animatorOnionskinSetting.previewEnabled_animator.getValue())
            animatorOnionskinSetting.previewEnabled_animator.getListeners().add { onionskinAnimatorItem.setSelected(it) }

            val onionskinFormAnimationItem = menuItemPreviewOnionskinFormAnimation()
            val formAnimationOnionskinSetting: OnionskinSetting = AppSetting.tool.onionskinSetting
            onionskinFormAnimationItem.setSelected(formAnimationOnionskinSetting.previewEnabled_formAnimation.getValue())
            formAnimationOnionskinSetting.previewEnabled_formAnimation.getListeners()
                    .add { onionskinFormAnimationItem.setSelected(it) }

            val motionPathItem = menuItemPreviewMotionpathAnimator()
            val animation: MotionPathSetting = AppSetting.tool.motionPathSetting.animation
            motionPathItem.setSelected(animation.isEnable)
            // Assigning the handler replaces any previous one, unlike the listener lists above
            // that add to a list.
            animation.onChangedEnable = { motionPathItem.setSelected(it) }

            val hoverInfoItem = menuItemIsShowPopupHoveringObject()
            val canvas: AppSetting.CanvasSetting = AppSetting.canvas
            hoverInfoItem.setSelected(canvas.isShowPopupHoveringObject)
            // Also a single handler slot; a later assignment elsewhere would detach this item.
            canvas.onChangedEnable = { hoverInfoItem.setSelected(it) }

            val multiPasteItem = menuItemDisplayMultiPasteShapeDialog()
            val multiPasteSetting = AppSetting.MultiPasteSetting
            multiPasteItem.setSelected(multiPasteSetting.isDisplayMultiPasteShapeDialog())
            multiPasteSetting.setOnChanged { multiPasteItem.setSelected(it) }

            // The arrow tool starts selected.
            toolGroupArrow().setSelected(true)
            setupShowMeshMenuItem(this, menuShowMesh4Viewer())
            setupShowMeshMenuItem(this, menuShowMesh4Ghost())
            // One menu item per reduction ratio: 1, 2, 4 and 8.
            setupPreviewReductionMenuItem(this, menuPreviewReductionRatio1())
            setupPreviewReductionMenuItem(this, menuPreviewReductionRatio2())
            setupPreviewReductionMenuItem(this, menuPreviewReductionRatio4())
            setupPreviewReductionMenuItem(this, menuPreviewReductionRatio8())

            // The frame does not close by itself. onMainFrameClosing decides whether and how the
            // window goes away.
            frame.setDefaultCloseOperation(CFrame.CloseOperation.DO_NOTHING_ON_CLOSE)
            frame.setOnWindowClosing { this@CEMainFrameCtrl.onMainFrameClosing(frame) }
            frame.setOnWindowActivated { onFrameActivated() }
            frame.setOnWindowDeactivated { onFrameDeactivated() }
            frame.setOnWindowIconified { this@CEMainFrameCtrl.onMainFrameIconified() }
            frame.setOnWindowDeiconified { GuiUtils.refreshAllWindows() }

            // Info and verbose info requests made through ResourceUtils are shown by this
            // controller from now on.
            ResourceUtils.setInfoViewHandler { title, message, type -> showInfo(title, message, type) }
            ResourceUtils.setVerboseInfoViewHandler { title, message, detail, type ->
                this@CEMainFrameCtrl.showVerboseInfo(title, message, detail, type)
            }
            frame.setDropTargetListener(DropHandler())

            // Window bounds are persisted under this key. When nothing is stored, the frame opens
            // at 1440 x 800.
            UUConfig.bindWindowBounds("CEMainFrameCtrl.mainFrame.bounds", frame, 1440, 800)

            // Any platform other than Windows loads the "_mac" shortcut variant.
            val platformSuffix = if (ResourceUtils.isWindows()) "_win" else "_mac"
            // Shortcuts load in layers: the common resource, then the platform resource, then the
            // user's file in the data directory.
            getShortcutManager().loadShortcuts(
                    Core_Res.getResource(AppContext.shortcutResourceName() + ".xml"),
                    Core_Res.getResource(AppContext.shortcutResourceName() + platformSuffix + ".xml"),
                    File(ResourceUtils.getDataDir(), AppContext.shortcutFileName()))
            // メニューのアクセラレータを用意
            getShortcutManager().getAccelerators().install(frame)

            // Startup tasks and hooks run only after the controls and shortcuts above are wired,
            // and before the palette menu and default workspace are set up.
            StartupTasks.run()
            StartupHooks.run()
            populatePaletteMenu()
            getDockManager().changeWorkspace(CEDockWrapper.getDefaultWorkspace())

            menuHelpForAlpha().setVisible(ResourceUtils.isFeatureEnabled())
            addDeformerMenuItems()

            visitFrame({ window -> this@CEMainFrameCtrl.registerWindow(window) }, frame)
            // Assigned only here. Reading menuFileRecentFileHistory before buildFrame runs throws
            // UninitializedPropertyAccessException.
            this@CEMainFrameCtrl.menuFileRecentFileHistory = menuFileRecentFiles()
            updateFileRecentFileList()

            // The bookmark label state is recomputed whenever the menu item repaints.
            menuItemHideParameterBookmarkLabel().setOnRepaintCalled { updateHideParameterBookmarkLabel() }

            // Runs last, so windows are refreshed and creation listeners fire only once the frame
            // is fully built.
            GuiUtils.refreshAllWindows()
            AppContext.onMainFrameCreated()
            return frame
        }
    }
}
