/*
 * Builds and shows the modeling view's right-click popup menus, and keeps one overlay snapshot of
 * the rendered model on the canvas. showContextMenu is the entry point: after a hit test and a
 * chance for canvas overlays to claim the click, it picks a menu from the document's edit mode and
 * the modifier keys. The main and animation menus share one GridBagLayout column: an optional
 * breadcrumb of the selected object's deformer chain, panels, a tool strip, then command items.
 * offsetY collects the heights of the panels stacked above the items. takeSnapshot replaces the
 * shared snapshotEntity and snapshotTexture pair, and the other snapshot methods only read it or
 * toggle it.
 */
package com.telvifen.cubism.view.context

import com.telvifen.cubism.ActionIds
import com.telvifen.cubism.CommandIds
import com.telvifen.cubism.doc.model.ACParameterControllableSource
import com.telvifen.cubism.doc.model.CModel
import com.telvifen.cubism.doc.model.ControllableHit
import com.telvifen.cubism.doc.model.affecter.glue.CGlueSource
import com.telvifen.cubism.doc.model.deformer.ACDeformerSource
import com.telvifen.cubism.doc.model.deformer.rotation.CRotationDeformerSource
import com.telvifen.cubism.doc.model.deformer.warp.CWarpDeformerSource
import com.telvifen.cubism.doc.model.drawable.ACDrawableSource
import com.telvifen.cubism.doc.model.drawable.artMesh.CArtMeshSource
import com.telvifen.cubism.doc.modeling.CModelingDocument
import com.telvifen.cubism.doc.modeling.CModelingEditMode_Main
import com.telvifen.cubism.doc.modeling.CModelingEditMode_MeshEditor
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.cubism.setting.AppSetting
import com.telvifen.cubism.setting.SettingIcons
import com.telvifen.cubism.view.context.actionManager.ActionContext
import com.telvifen.cubism.view.context.actionManager.ActionFormLookup
import com.telvifen.cubism.view.context.actionManager.SelectionGroupAction
import com.telvifen.cubism.view.palette.tool.toolMode.ToolGroup_Controller
import com.telvifen.cubism.view.palette.tool.toolMode.ToolGroup_RotationDeformer
import com.telvifen.cubism.view.palette.tool.toolMode.arrow.ToolGroup_Arrow
import com.telvifen.cubism.view.palette.tool.toolMode.arrow.ToolGroup_BrushSelection
import com.telvifen.cubism.view.palette.tool.toolMode.arrow.ToolGroup_Lasso
import com.telvifen.cubism.view.palette.tool.toolMode.artPath.ToolGroup_ArtPath
import com.telvifen.cubism.view.palette.tool.toolMode.meshEditor.MeshSymmetry
import com.telvifen.cubism.view.check.ViewStateGate
import com.telvifen.graphics.CWritableImage
import com.telvifen.graphics.HiDPIUtils
import com.telvifen.graphics.ResolutionImageSet
import com.telvifen.graphics3d.component.sorting.SortingLayer
import com.telvifen.graphics3d.geometry.GImageEntity
import com.telvifen.graphics3d.texture.GTexture2D
import com.telvifen.graphics3d.type.GRectF
import com.telvifen.type.CColor
import com.telvifen.type.CDeformerGuid
import com.telvifen.type.CIcon
import com.telvifen.type.CImageIcon
import com.telvifen.type.CInsets
import com.telvifen.type.CLayeredIcon
import com.telvifen.ui.border.CLineBorder
import com.telvifen.ui.container.CGridPane
import com.telvifen.ui.container.CSimplePane
import com.telvifen.ui.container.CVBox
import com.telvifen.ui.control.CButton
import com.telvifen.ui.control.CIconButton
import com.telvifen.ui.control.CLabel
import com.telvifen.ui.alignment.HorizontalAlignment
import com.telvifen.ui.menu.CCheckMenuItem
import com.telvifen.ui.menu.CDlgMenuItem
import com.telvifen.ui.menu.CMenu
import com.telvifen.ui.menu.CMenuItem
import com.telvifen.ui.menu.CSeparatorMenuItem
import com.telvifen.ui.menu.ContextMenu
import com.telvifen.util.DebugUtil
import com.telvifen.util.GuiUtils
import com.telvifen.util.ResourceUtils
import com.telvifen.util.log.AppLogger
import app.text.Messages

import java.awt.Color
import java.awt.Dimension
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent

import javax.swing.event.PopupMenuEvent
import javax.swing.event.PopupMenuListener

/**
 * Holds one view context for its whole life. Every menu built here reads the pack, the document
 * and the selection through that context at build time or at click time.
 */
class ModelingContextMenu(
        private val viewContext: CEViewContext_ModelingView) {

    /**
     * Read from viewContext on each access rather than cached, so a menu built after a document
     * switch sees the new pack.
     */
    val completePack: CECompletePack
        get() = viewContext.completePack

    /**
     * Read through viewContext on each access. takeSnapshot uses it for the parameter set. Inside
     * buildMainMenu and showAnimationMenu, a local named model shadows this property and holds the
     * modeling document instead.
     */
    val model: CModel
        get() = viewContext.model

    /**
     * Canvas overlay entity made by takeSnapshot. It is null until the first snapshot and is
     * always set together with snapshotTexture, which it draws.
     */
    private var snapshotEntity: GImageEntity? = null
    /**
     * Texture uploaded from the rendered image. takeSnapshot disposes it together with
     * snapshotEntity before making a replacement.
     */
    private var snapshotTexture: GTexture2D? = null

    /**
     * The guards run in order, and each can end the call: a click outside the view area, an
     * overlay that handles the popup itself, and a Control-click while ResourceUtils.isMacFlagH is
     * set. In main mode, Alt or forceHierarchy shows the flat hit list, an animation view shows
     * the animation menu, and any other view shows the full main menu. The mesh editor mode gets
     * its own menu. Any other mode, including a null document, shows nothing.
     */
    fun showContextMenu(action: ActionContext, forceHierarchy: Boolean = false) {
        // The cast assumes the caller always passes an ActionFormLookup. Any other ActionContext
        // throws ClassCastException here.
        val lookup = action as ActionFormLookup
        // the document's mode, whatever its kind (the lookup's editMode() is the modeling mode only)
        val mode = lookup.doc?.currentEditMode

        // Clicks outside the drawn view area open no menu at all.
        if (!ViewAreaHitTest.contains(viewContext, lookup)) {
            return
        }

        // The main overlay gets first refusal, so handles drawn on the canvas can show their own
        // popup instead. When handlePopup returns true, no modeling menu appears.
        if (viewContext.drawImpl.mainOverlay().handlePopup(lookup)) {
            return
        }

        // When ResourceUtils.isMacFlagH is set, a click with Control held returns here without any
        // menu.
        if (ResourceUtils.isMacFlagH && lookup.isControlDown()) {
            return
        }

        if (mode is CModelingEditMode_Main) {

            // Alt held or forceHierarchy set shows only the list of objects under the cursor and
            // skips the larger menus.
            if (lookup.isAltDown() || forceHierarchy) {
                // for hierarchy
                showHierarchyMenu(lookup)

            } else {
                // This checks the lookup's own view context, not the viewContext field, to choose
                // between the animation and main variants.
                if (lookup.viewContext() is CEViewContext_FormAnimationView) {
                    showAnimationMenu(lookup)

                } else {
                    buildMainMenu(lookup)
                }
            }

        } else if (mode is CModelingEditMode_MeshEditor) {
            showMeshEditorMenu(lookup)
        }
    }


    /**
     * Pops up one item per object under the cursor, built by createMenuItems. It shows nothing if
     * the lookup is not in main modeling mode, and it logs that only in developer mode. It also
     * shows nothing when no items result, as happens in solo view or when there are no hits.
     */
    fun showHierarchyMenu(action: ActionContext) {
        val lookup = action as ActionFormLookup
        // This check is made on the lookup's edit mode; the callers may already have checked the
        // document's mode.
        if (lookup.editMode() !is CModelingEditMode_Main) {
            if (DebugUtil.developerMode) {
                AppLogger.debug(Messages.translate("CUB3-1042"))
            }
            return
        }

        // An empty list covers both solo view and a click that hit nothing.
        val listItems = createMenuItems(lookup)
        if (listItems.isEmpty()) {
            return
        }

        // A plain ContextMenu with its default layout, unlike the grid-based main menu.
        val menu = ContextMenu()


        for (menuItem in listItems) {
            menu.addItem(menuItem)
        }

        menu.popupMenu().addPopupMenuListener(object : PopupMenuListener {
            override fun popupMenuWillBecomeVisible(e: PopupMenuEvent?) {
            }

            override fun popupMenuWillBecomeInvisible(e: PopupMenuEvent?) {
            }

            override fun popupMenuCanceled(e: PopupMenuEvent?) {
            }
        })

        // Shown at a fixed offset of 32,32 from the invoker component, not at a computed offset.
        menu.show(lookup.invoker(), 32, 32)
    }


    /**
     * Builds the full modeling menu from top to bottom: an optional breadcrumb, a parameter panel,
     * a six-tool strip, groups of command items split by separators, and then the popup, shown at
     * a vertical offset kept on screen. The lookup's mode is checked first and only logged. The
     * document and its mode are then read again from completePack, and a mismatch there throws
     * IllegalStateException instead of returning.
     */
    fun buildMainMenu(action: ActionContext) {
        val lookup = action as ActionFormLookup

        if (lookup.editMode() !is CModelingEditMode_Main) {
            if (DebugUtil.developerMode) {
                AppLogger.debug(Messages.translate("CUB3-1042"))
            }
            return
        }

        // When this setting is off, the breadcrumb is skipped even if something is selected.
        val isDeformerHierarchyShown = AppSetting.ContextMenuSetting.isShowDeformerHierarchy


        // handle offset Y
        var offsetY = 0


        // All panels and items go into this one popup. Its layout is replaced right after, before
        // anything is added.
        val menu = ContextMenu()


        // GridBagLayout lets the panels and the menu items share one column and stretch across its
        // width. The default popup layout would not honour the constraints passed to add.
        menu.popupMenu().setLayout(GridBagLayout())
        // The next free grid row for the panels above the items. Each panel that is added bumps
        // it, so the following panel gets the row below.
        var insPos = 0

        // gbcEx leaves gridx and gridy at their RELATIVE defaults, so the breadcrumb follows
        // whatever was added before it. gridwidth 6 lets it span six grid columns.
        val gbcEx = GridBagConstraints().apply {
            weightx = 1.0
            fill = GridBagConstraints.HORIZONTAL
            anchor = GridBagConstraints.CENTER
            gridwidth = 6
        }
        // gridy copies insPos, 0 at this point, and is set again just before use because the
        // breadcrumb may move insPos first.
        val gbcForParameters = GridBagConstraints().apply {
            weightx = 1.0
            weighty = 0.0
            fill = GridBagConstraints.HORIZONTAL
            anchor = GridBagConstraints.CENTER
            gridx = 0
            gridy = insPos
        }
        // Same pattern as gbcForParameters. Its gridy is rewritten from insPos once the panels
        // above are placed.
        val gbcForToolbar = GridBagConstraints().apply {
            weightx = 1.0
            weighty = 0.0
            fill = GridBagConstraints.HORIZONTAL
            anchor = GridBagConstraints.CENTER
            gridx = 0
            gridy = insPos
        }
        // A gridy of -1 equals GridBagConstraints.RELATIVE, so each item added with this one
        // shared object goes in the row after the previous component. The zero insets keep the
        // items flush.
        val gbcForMenuItems = GridBagConstraints().apply {
            weightx = 1.0
            weighty = 0.0
            fill = GridBagConstraints.HORIZONTAL
            anchor = GridBagConstraints.CENTER
            gridx = 0
            gridy = - 1
            insets = CInsets(0, 0, 0, 0).jInsets
        }


        // Throws instead of returning, so a document that is not a modeling document surfaces as
        // an exception rather than as a missing menu.
        val model = completePack.currentDoc as? CModelingDocument ?: throw IllegalStateException("illegal state : " + completePack.currentDoc)

        // The mode is read from the document here, while the message reports
        // completePack.currentEditMode.
        val editMode = model.currentEditMode as? CModelingEditMode_Main ?: throw IllegalStateException("illegal state : " + completePack.currentEditMode)

        // first selected art mesh, otherwise first selected deformer

        val artMesh = editMode.selector.selectedArtMeshes.firstOrNull()

        // An art mesh wins over a deformer. For example, with warp W and mesh M both selected, the
        // breadcrumb follows M. Only the first of each list is looked at.
        val deformer = editMode.selector.selectedDeformers.firstOrNull()

        // Null when neither first selection is parameter-controllable, and that skips the
        // breadcrumb entirely.
        val controllable: ACParameterControllableSource? = artMesh as? ACParameterControllableSource
                ?: deformer as? ACParameterControllableSource

        // Filled from child to parent by collectDeformerChain. Index 0 is the direct parent, and
        // the last index is the root deformer or the highest deformer that was found.
        val hierarchyList = arrayListOf<ACDeformerSource>()
        if (controllable != null && isDeformerHierarchyShown) {

            // Only runs when something is selected and the hierarchy setting is on.
            collectDeformerChain(model, hierarchyList, controllable)

            // [Root] > outermost deformer > ... > parent deformer > selected object

            val items = menu.popupMenu()
            // A vertical box, so the breadcrumb reads from top to bottom with a caret label
            // between entries.
            val hierarchyContainer = CVBox()
            hierarchyContainer.setBorder(CLineBorder(CColor.borderColor()))


            // [Root]

            val leftRootButton = CButton("[Root]")
            // These five calls strip the border, fill and focus ring so the button draws like
            // plain text. createDeformerButton applies the same five calls to each chain entry.
            leftRootButton.jButton.setBorder(null)
            leftRootButton.jButton.setBorderPainted(false)
            leftRootButton.jButton.setContentAreaFilled(false)
            leftRootButton.jButton.setOpaque(true)
            leftRootButton.jButton.setFocusPainted(false)
            // The [Root] button is always the first entry of the breadcrumb.
            hierarchyContainer.add(leftRootButton)


            // caret

            hierarchyContainer.add(createCaretLabel())


            // Appends one chain entry and then a caret after it. The run of entries therefore
            // always ends in a caret just before the selected object's own button.
            fun addHierarchy(source: ACParameterControllableSource) {
                val menuButton = createDeformerButton(editMode, this, menu, lookup, source)
                hierarchyContainer.add(menuButton)
                val caretLabel = createCaretLabel()
                hierarchyContainer.add(caretLabel)
            }

            // the chain is collected from the parent upwards, so it is shown reversed
            for (i in hierarchyList.indices.reversed()) {
                // Example: mesh M under warp W under rotation R, whose parent is the root
                // deformer, collects [W, R, root]. Walking the indices in reverse adds root, R and
                // W, each with a caret, and M comes last.
                addHierarchy(hierarchyList[i])
            }

            // the selected object itself
            hierarchyContainer.add(createDeformerButton(editMode, this, menu, lookup, controllable))

            // The breadcrumb's preferred height is subtracted, so offsetY goes negative by that
            // amount and raises the popup by it when it is shown.
            offsetY -= hierarchyContainer.prefHeight
            // Added under gbcEx, whose gridy is RELATIVE, so it takes the first row when it is the
            // first thing added.
            items.add(hierarchyContainer.jComponent, gbcEx)
            // Moves past the breadcrumb's row so the parameter panel, if any, lands below it.
            insPos++
        }

        // parameter panel

        gbcForParameters.gridy = insPos
        // Null when the update manager has no parameter panel to give. In that case no row is used
        // and offsetY is unchanged.
        val parameters = completePack.updateManager.extractParameterPanel()
        if (parameters != null) {
            val items = menu.popupMenu()
            val sizedParam = CSimplePane(parameters)
            // The width is fixed at 218, while the height still comes from the panel's content and
            // is subtracted from offsetY next.
            sizedParam.prefWidth = 218
            offsetY -= sizedParam.prefHeight
            // Its gridy was set from insPos just above, which is 0 or 1 depending on whether a
            // breadcrumb was added.
            items.add(sizedParam.jPanel, gbcForParameters)
            insPos++
        }


        // add toolbar

        gbcForToolbar.gridy = insPos
        // Six tool buttons in one row. Each shows as selected when it is the current tool group. A
        // click assigns completePack.toolGroup and hides the popup without running any command.
        run {
            val items = menu.popupMenu()
            val toolbarList = CGridPane(6, 1)
            // The background is copied from the popup so the strip matches the menu around it.
            toolbarList.setBackgroundColor(CColor(menu.popupMenu().background))
            // The top margin of 5 and bottom margin of 2 space the strip from the panels above and
            // the separator below.
            toolbarList.setMargin(CInsets(5, 0, 2, 0))

            val arrowButton = CIconButton()
            arrowButton.setIcon(arrowIcon)
            // The selected state is fixed when the menu is built. It is not updated while the menu
            // stays open.
            arrowButton.setSelected(completePack.toolGroup == ToolGroup_Arrow)
            GuiUtils.configureButton(arrowButton.jAbstractButton)

            arrowButton.addOnAction {
                completePack.toolGroup = ToolGroup_Arrow
                // The popup is hidden by hand once the tool changes.
                menu.popupMenu().setVisible(false)
            }
            toolbarList.add(arrowButton)

            val lassoButton = CIconButton()
            lassoButton.setIcon(lassoIcon)
            lassoButton.setSelected(completePack.toolGroup == ToolGroup_Lasso)
            GuiUtils.configureButton(lassoButton.jAbstractButton)

            lassoButton.addOnAction {
                completePack.toolGroup = ToolGroup_Lasso
                menu.popupMenu().setVisible(false)
            }

            toolbarList.add(lassoButton)
            val brushSelectionButton = CIconButton()
            brushSelectionButton.setIcon(brushSelectionIcon)
            brushSelectionButton.setSelected(completePack.toolGroup == ToolGroup_BrushSelection)
            GuiUtils.configureButton(brushSelectionButton.jAbstractButton)

            brushSelectionButton.addOnAction {
                completePack.toolGroup = ToolGroup_BrushSelection
                menu.popupMenu().setVisible(false)
            }

            toolbarList.add(brushSelectionButton)

            val rotationDeformerButton = CIconButton()
            rotationDeformerButton.setIcon(quickMakeRotDefIcon)
            rotationDeformerButton.setSelected(completePack.toolGroup == ToolGroup_RotationDeformer)
            GuiUtils.configureButton(rotationDeformerButton.jAbstractButton)

            rotationDeformerButton.addOnAction {
                completePack.toolGroup = ToolGroup_RotationDeformer
                menu.popupMenu().setVisible(false)
            }

            toolbarList.add(rotationDeformerButton)

            val controllerButton = CIconButton()
            controllerButton.setIcon(controlPointIcon)
            controllerButton.setSelected(completePack.toolGroup == ToolGroup_Controller)
            GuiUtils.configureButton(controllerButton.jAbstractButton)

            controllerButton.addOnAction {
                completePack.toolGroup = ToolGroup_Controller
                menu.popupMenu().setVisible(false)
            }

            toolbarList.add(controllerButton)

            val artPathButton = CIconButton()
            artPathButton.setIcon(artPathIcon)
            artPathButton.setSelected(completePack.toolGroup == ToolGroup_ArtPath)
            GuiUtils.configureButton(artPathButton.jAbstractButton)

            artPathButton.addOnAction {
                completePack.toolGroup = ToolGroup_ArtPath
                menu.popupMenu().setVisible(false)
            }

            toolbarList.add(artPathButton)
            // Placed with gbcForToolbar at row insPos. The command items after it use RELATIVE
            // rows and follow below.
            items.add(toolbarList.jComponent, gbcForToolbar)
        }

        // Separator
        menu.addConstrained(CSeparatorMenuItem(), gbcForMenuItems)

        run {
            // A submenu of the objects under the cursor, from createMenuItems. It is disabled in
            // solo view, where createMenuItems also returns an empty list.
            val showInMenu = CMenu(Messages.translate("CUB3-1265"))
            showInMenu.isEnabled = ! viewContext.isSolo


            with(showInMenu) {
                // Built at menu-build time from the lookup's hits, so the list reflects the
                // objects under the right-click point.
                val items = createMenuItems(lookup)
                for (item in items) {
                    +item
                }
            }

            // Add to menu
            menu.addConstrained(showInMenu, gbcForMenuItems)
        }

        run {
            // Disabled in solo view. The click hands the view context to DoIsolateParts.prepare
            // with SelectAndManage.NONE.
            val menuItem = CMenuItem(Messages.translate("CUBI-0401"))
            menuItem.isEnabled = ! viewContext.isSolo
            menuItem.addOnAction {
                DoIsolateParts.prepare(viewContext, EventSource.HARDWARE, SelectAndManage.NONE)
            }
            menu.addConstrained(menuItem, gbcForMenuItems)
        }

        run {
            // Disabled in solo view. It makes every part of the model source visible and then
            // calls setTarget twice on the main edit mode.
            val menuItem = CMenuItem(Messages.translate("CUB3-4152"))
            menuItem.isEnabled = ! viewContext.isSolo
            menuItem.addOnAction {
                // The document and the mode are re-read when the item is clicked, not captured at
                // build time. Either cast throws if its object has changed kind in between.
                val doc = completePack.currentDoc as CModelingDocument
                doc.modelSource.setAllPartsVisible(true)
                val item = doc.currentEditMode as CModelingEditMode_Main
                item.setTarget(true, false)
                item.setTarget(false, false)
            }
            menu.addConstrained(menuItem, gbcForMenuItems)
        }

        // Enabled only when something is selected, no selected object is a deformer, and the view
        // is not solo.
        val disguisableMenuItem = CMenuItem(Messages.translate("CUB3-1390"))
        // Examples: [mesh, mesh] enables the item, while [mesh, warp] disables it. The isNotEmpty
        // branch is needed because all() is true on an empty list, which would otherwise enable
        // the item with nothing selected.
        disguisableMenuItem.isEnabled = if (editMode.selector.selectedObjects.isNotEmpty()) {
            editMode.selector.selectedObjects.all { o ->
                o !is ACDeformerSource
            } && ! viewContext.isSolo
        } else {
            false
        }


        // Opens the editor for the current view context; it does not pass the selection here.
        disguisableMenuItem.addOnAction { PopupDisguisableEditor.popup(viewContext) }


        menu.addConstrained(disguisableMenuItem, gbcForMenuItems)


        // Separator
        menu.addConstrained(CSeparatorMenuItem(), gbcForMenuItems)

        // the commands on the selection (each item's text is its command): objects related to it
        // selected, a temporary handler laid over it, its deformers fitted or deleted, its movement
        // inverted
        run {
            // These items pass this ModelingContextMenu to fresh action objects instead of
            // lambdas, and they take their labels from ActionIds. Each submenu title is a literal
            // string.
            menu.addConstrained(CMenu("menu_select",
                    CMenuItem(ActionIds.selectParentDeformer(), SelectParentDeformerMenuAction(this)),
                    CMenuItem(ActionIds.selectParentDeformers(), SelectParentDeformersMenuAction(this)),
                    CMenuItem(ActionIds.selectDrawablesAndDeformers(), SelectDrawablesAndDeformersMenuAction(this)),
                    CMenuItem(ActionIds.selectTargetDeformers(), SelectTargetDeformersMenuAction(this)),
                    CMenuItem(ActionIds.selectParametersOfSelectedPoints(), SelectParametersOfSelectedPointsMenuAction(this)),
                    CMenuItem(ActionIds.selectClippedObjects(), SelectClippedObjectsMenuAction(this))), gbcForMenuItems)
            menu.addConstrained(CMenu("menu_temporaryHandler",
                    CMenuItem(ActionIds.commands.startScaleHandler(), StartScaleHandlerMenuAction(this)),
                    CMenuItem(ActionIds.commands.startRotateHandler(), StartRotateHandlerMenuAction(this)),
                    CMenuItem(ActionIds.commands.startFreeDeformHandler(), StartFreeDeformHandlerMenuAction(this)),
                    CMenuItem(ActionIds.commands.startPerspectiveHandler(), StartPerspectiveHandlerMenuAction(this)),
                    CMenuItem(ActionIds.commands.startWarpHandler(), StartWarpHandlerMenuAction(this)),
                    CMenuItem(ActionIds.commands.startPathHandler(), StartPathHandlerMenuAction(this)),
                    CMenuItem(ActionIds.commands.endTemporaryHandler(), EndTemporaryHandlerMenuAction(this))), gbcForMenuItems)
            menu.addConstrained(CMenu("menu_deformer",
                    CMenuItem(ActionIds.commands.fitBoundingBoxToWarpDeformer(), FitBoundingBoxToWarpDeformerMenuAction(this)),
                    CMenuItem(ActionIds.CommandIds.toggleBoundingBoxHiding(), ToggleBoundingBoxHidingMenuAction(this)),
                    CMenuItem(ActionIds.resizeToFitContent(), ResizeToFitContentMenuAction(this)),
                    CMenuItem(ActionIds.resizeToFitContentAllParameters(), ResizeToFitContentAllParametersMenuAction(this)),
                    CMenuItem(ActionIds.commands.deleteDeformerAndChildren(), DeleteDeformerAndChildrenMenuAction(this))), gbcForMenuItems)
            // A single top-level item, not wrapped in a submenu like its neighbours.
            menu.addConstrained(CMenuItem(ActionIds.commands.invertMovement(), InvertMovementMenuAction(this)), gbcForMenuItems)
        }

        // Separator
        menu.addConstrained(CSeparatorMenuItem(), gbcForMenuItems)


        run {
            // Docks a new viewer of one of three kinds. The lambdas run on click, not while the
            // menu is built.
            val dockViewerMenu = CMenu(Messages.translate("CUBI-0382"))

            with(dockViewerMenu) {
                +CMenuItem(Messages.translate("CUB3-1826")) { DoDockNewViewer.execute(viewContext, EventSource.HARDWARE, DockNewViewerType.PARAMETARS) }

                +CMenuItem(Messages.translate("CUB3-1044")) { DoDockNewViewer.execute(viewContext, EventSource.HARDWARE, DockNewViewerType.TIMELINE) }

                +CMenuItem(Messages.translate("CUB3-1045")) { DoDockNewViewer.execute(viewContext, EventSource.HARDWARE, DockNewViewerType.CUTO_PALETTE) }
            }


            // Add to menu
            menu.addConstrained(dockViewerMenu, gbcForMenuItems)
        }


        run {
            // Docks into an existing viewer. The last argument is null for every kind listed,
            // including SELECT_ONLY after the separator.
            val dockViewerMenu = CMenu(Messages.translate("CUB3-0837"))

            with(dockViewerMenu) {
                +CMenuItem(Messages.translate("CUB3-1827")) { DoDockExistingViewer.execute(viewContext, EventSource.HARDWARE, DockExistingViewerType.PARAMETERS, null) }

                +CMenuItem(Messages.translate("CUB3-1047")) { DoDockExistingViewer.execute(viewContext, EventSource.HARDWARE, DockExistingViewerType.TIMELINE, null) }

                +CMenuItem(Messages.translate("CUB3-1048")) { DoDockExistingViewer.execute(viewContext, EventSource.HARDWARE, DockExistingViewerType.CUTO_PALETTE, null) }


                +CSeparatorMenuItem()


                +CMenuItem(Messages.translate("CUB3-1828")) { DoDockExistingViewer.execute(viewContext, EventSource.HARDWARE, DockExistingViewerType.SELECT_ONLY, null) }
            }


            // Add to menu
            menu.addConstrained(dockViewerMenu, gbcForMenuItems)
        }


        // Separator
        menu.addConstrained(CSeparatorMenuItem(), gbcForMenuItems)

        run {
            // An animation submenu with a single item. The item is disabled whenever ViewStateGate
            // reports a lock at build time.
            val animeMenu = CMenu(Messages.translate("CUB3-0360"))


            val item = CMenuItem(Messages.translate("CUBI-0410")) { AnimationBehaviors.showAddPopup(viewContext) }
            item.isEnabled = ! ViewStateGate.isLocked()


            with(animeMenu) {
                +item
            }


            menu.addConstrained(animeMenu, gbcForMenuItems)
        }

        // Separator
        menu.addConstrained(CSeparatorMenuItem(), gbcForMenuItems)


        run {

            // The click position is captured once when the menu is built. The guide and sector
            // items therefore place their object where the right-click happened, not where the
            // menu item sits.
            val midiMenu = CMenu(Messages.translate("CUB3-1829"))


            // the same position map is shared by the following items
            val passThePosition = hashMapOf<String, Any>(

                    "addGuidPosition" to lookup.clickPosition()

            )


            with(midiMenu) {

                +CMenuItem(Messages.translate("CUB3-1830")) { AddGuide.execute(viewContext, EventSource.HARDWARE, GuideType.HORIZONTAL, passThePosition) }

                +CMenuItem(Messages.translate("CUB3-1831")) { AddGuide.execute(viewContext, EventSource.HARDWARE, GuideType.VERTICAL, passThePosition) }

                +CMenuItem(Messages.translate("CUB3-1832")) { AddSector.execute(viewContext, EventSource.HARDWARE, passThePosition) }


                // Separator


                +CSeparatorMenuItem()


                // Removes every guide in the view and takes no position.
                val item = CMenuItem(Messages.translate("CUB3-4359")) { DeleteAllGuides.execute(viewContext, EventSource.HARDWARE) }


                +item

                +CMenuItem(Messages.translate("CUB3-1714")) { SpecifyGuideSize.show(viewContext, EventSource.HARDWARE) }

                +CMenuItem(ActionIds.addCenterGuides(), AddCenterGuidesMenuAction(this@ModelingContextMenu))

                +CMenuItem(ActionIds.addGuidesAtSelectedPoints(), AddGuidesAtSelectedPointsMenuAction(this@ModelingContextMenu))


                // Separator

                +CSeparatorMenuItem()


                // The click toggles the pack flag instead of reading the check item's own state.
                val showGuideItem = CCheckMenuItem(Messages.translate("CUB3-1833")) {
                    completePack.isVisibleGuideModeling = !completePack.isVisibleGuideModeling
                }
                // The initial tick is copied from the same flag, so it shows the state at build
                // time.
                showGuideItem.setSelected(viewContext.completePack.isVisibleGuideModeling)


                +showGuideItem


                // Separator

                +CSeparatorMenuItem()


                +CDlgMenuItem(Messages.translate("CUB3-1834")) { ImportBookmark.execute(viewContext, EventSource.HARDWARE) }
            }


            // The guide submenu is always added; none of its items depend on the selection.
            menu.addConstrained(midiMenu, gbcForMenuItems)
        }

        // Separator
        menu.addConstrained(CSeparatorMenuItem(), gbcForMenuItems)

        run {
            // Fits the view to all frames or to the selected frame. Both commands read state at
            // click time.
            menu.addConstrained(CMenuItem(Messages.translate("CUB3-0565")) { DoFitToAllFrames.execute(viewContext, EventSource.HARDWARE) }, gbcForMenuItems)
            menu.addConstrained(CMenuItem(Messages.translate("CUB3-0566")) { DoFitToSelectedFrame.execute(viewContext, EventSource.HARDWARE) }, gbcForMenuItems)
        }

        // Separator
        menu.addConstrained(CSeparatorMenuItem(), gbcForMenuItems)


        run {
            // Four commands that each take only the view context and the event source.
            menu.addConstrained(CMenuItem(Messages.translate("CUBI-0369")) { HideNotSelectedParts.execute(viewContext, EventSource.HARDWARE) }, gbcForMenuItems)
            menu.addConstrained(CMenuItem(Messages.translate("CUBI-0370")) { AreaSelection.execute(viewContext, EventSource.HARDWARE) }, gbcForMenuItems)
            menu.addConstrained(CMenuItem(Messages.translate("CUBI-0371")) { ModifyMakingOrder.execute(viewContext, EventSource.HARDWARE) }, gbcForMenuItems)
            menu.addConstrained(CMenuItem(Messages.translate("CUBI-0135")) { DoCreate.execute(viewContext, EventSource.HARDWARE) }, gbcForMenuItems)
        }

        // Separator
        menu.addConstrained(CSeparatorMenuItem(), gbcForMenuItems)

        run {
            // CDlgMenuItem, like the bookmark import item, used for the help view toggle.
            menu.addConstrained(CDlgMenuItem(Messages.translate("CUBI-0328")) { ToggleHelpView.execute(viewContext, EventSource.HARDWARE) }, gbcForMenuItems)
        }


        // Only the invisible callback acts. It repaints the canvas when the popup closes, so hover
        // changes made while the menu was open are redrawn.
        menu.popupMenu().addPopupMenuListener(object : PopupMenuListener {

            override fun popupMenuWillBecomeVisible(e: PopupMenuEvent?) {

            }

            override fun popupMenuWillBecomeInvisible(e: PopupMenuEvent?) {
                completePack.repaintCanvas()
            }

            override fun popupMenuCanceled(e: PopupMenuEvent?) {

            }
        })

        // pack() sizes the popup so that its preferred size can be read for the screen check
        // below.
        menu.pack()


        // keep the menu inside the screen bounds at the mouse position

        val rect = lookup.invoker().lastMouseEvent()

        // Screen coordinates of the last mouse event. Both fall back to 0 when there is none,
        // which makes the check run at the screen origin.
        var x = rect?.xOnScreen() ?: 0

        var y = rect?.yOnScreen() ?: 0


        // Falls back to 0x0, in which case the bottom check only tests the click point.
        val menuSize = menu.popupMenu().preferredSize ?: Dimension(0, 0)

        // Bounds of the screen that contains the point. When it is null, no clamping is done and
        // the raw offsetY is used.
        val screenBounds = GuiUtils.screenBounds(x, y)

        if (screenBounds != null) {

            val cursorTop = screenBounds.y

            val cursorBottom = screenBounds.y + screenBounds.height


            // Example: a screen spanning y 0 to 1080, a click at y 100 and panels 300 high give
            // offsetY -300 and menuTop -200. offsetY then rises by 200 to -100, and the top sits
            // at y 0.
            val menuTop = y + offsetY

            if (menuTop < cursorTop) { // move down so the top stays on screen

                offsetY += (cursorTop - menuTop)

            }


            // Example: a click at y 1000, offsetY 0 and a menu 200 high give a bottom of 1200,
            // which is 120 past 1080, so offsetY becomes -120. The bottom check runs second, so on
            // a menu taller than the screen the bottom wins.
            val menuBottom = y + menuSize.height + offsetY


            if (cursorBottom < menuBottom) { // move up so the bottom stays on screen

                offsetY += (cursorBottom - menuBottom)

            }
        }

        // Shown relative to the invoker component. Only offsetY, adjusted above, moves it.
        menu.show(lookup.invoker(), 0, offsetY)
    }


    /**
     * A four-item menu for the mesh editor. Each item forwards a CommandIds value through
     * completePack.actionPerformed. The mesh overlay may claim the popup first, as the main
     * overlay does in showContextMenu.
     */
    fun showMeshEditorMenu(action: ActionContext) {

        // The overlay receives the raw ActionContext before any cast to ActionFormLookup.
        if (viewContext.drawImpl.meshOverlay().handlePopup(action)) {
            return
        }

        val lookup = action as ActionFormLookup
        // Unlike the other menus, the mode is not checked here. MeshSymmetry.isAvailable receives
        // whatever mode the document has, which may be null when there is no document.
        val mode = lookup.doc?.currentEditMode

        val menu = ContextMenu()
        menu.appendItem(CMenuItem(Messages.translate("CUB3-1049")) { completePack.actionPerformed(CommandIds.meshSelectAll()) })

        menu.appendItem(CMenuItem(Messages.translate("CUB3-1050")) { completePack.actionPerformed(CommandIds.meshDeselectAll()) })

        run {
            val menuItem = CMenuItem(Messages.translate("CUB3-3156")) { completePack.actionPerformed(CommandIds.meshSymmetrize()) }
            // Disabled when symmetry is not available for this mode, and a tooltip is still
            // attached either way.
            menuItem.isEnabled = MeshSymmetry.isAvailable(mode)
            menuItem.toolTipText = Messages.translate("CUB3-3256")
            menu.appendItem(menuItem)
        }

        // The separator sets the settings item apart from the three editing commands.
        menu.addSeparator()

        menu.appendItem(CMenuItem(Messages.translate("CUB3-3157")) { completePack.actionPerformed(CommandIds.meshEditorSettings()) })

        // Opens at the invoker's origin, not at a computed offset.
        menu.show(lookup.invoker(), 0, 0)
    }

    /**
     * Lists the candidates from a SelectionGroupAction, each labelled with its name or id and its
     * 32-pixel icon. Picking one calls select with the mesh editor that was read once before the
     * items were built.
     */
    fun showSelectionMenu(action: ActionContext) {
        val menu = action as SelectionGroupAction
        val editor = menu.meshEditor()

        val selectionMenu = ContextMenu()

        for (item in menu.candidates()) {
            // Each lambda captures its own candidate, so every item selects the object it is
            // labelled with.
            selectionMenu.appendItem(CMenuItem(item.source().nameOrIdString, item.source().icon32) { menu.select(item, editor) })
        }

        // Opens at the invoker's origin with no screen clamping.
        selectionMenu.show(menu.invoker(), 0, 0)

    }

    /**
     * The animation-view variant of buildMainMenu. The breadcrumb appears whenever something is
     * selected, without the setting check, and there is no parameter panel. The tool strip has
     * only the arrow, lasso and brush selection tools. Bookmark items are added when the click
     * hits a label or a bookmark. The menu is shown without pack() or screen clamping.
     */
    fun showAnimationMenu(action: ActionContext) {

        val lookup = action as ActionFormLookup
        if (lookup.editMode() !is CModelingEditMode_Main) {
            if (DebugUtil.developerMode) {
                AppLogger.debug(Messages.translate("CUB3-1042"))
            }
            return
        }

        // handle offset Y
        var offsetY = 0

        val menu = ContextMenu()
        // Same grid layout scheme as buildMainMenu, with insPos as the next free panel row.
        menu.popupMenu().setLayout(GridBagLayout())
        var insPos = 0

        val gbcEx = GridBagConstraints().apply {
            weightx = 1.0
            fill = GridBagConstraints.HORIZONTAL
            anchor = GridBagConstraints.CENTER
            gridwidth = 6
        }
        val gbcForParameters = GridBagConstraints().apply {
            weightx = 1.0
            weighty = 0.0
            fill = GridBagConstraints.HORIZONTAL
            anchor = GridBagConstraints.CENTER
            gridx = 0
            gridy = insPos
        }
        val gbcForToolbar = GridBagConstraints().apply {
            weightx = 1.0
            weighty = 0.0
            fill = GridBagConstraints.HORIZONTAL
            anchor = GridBagConstraints.CENTER
            gridx = 0
            gridy = insPos
        }
        val gbcForMenuItems = GridBagConstraints().apply {
            weightx = 1.0
            weighty = 0.0
            fill = GridBagConstraints.HORIZONTAL
            anchor = GridBagConstraints.CENTER
            gridx = 0
            gridy = - 1
            insets = CInsets(0, 0, 0, 0).jInsets
        }

        // Throws on a document that is not a modeling document, as buildMainMenu does.
        val model = completePack.currentDoc as? CModelingDocument ?: throw IllegalStateException("illegal state : " + completePack.currentDoc)

        val editMode = model.currentEditMode as? CModelingEditMode_Main ?: throw IllegalStateException("illegal state : " + completePack.currentEditMode)

        // first selected art mesh, otherwise first selected deformer

        val artMesh = editMode.selector.selectedArtMeshes.firstOrNull()

        // An art mesh again takes precedence over a deformer for the breadcrumb.
        val deformer = editMode.selector.selectedDeformers.firstOrNull()

        val controllable: ACParameterControllableSource? = artMesh as? ACParameterControllableSource
                ?: deformer as? ACParameterControllableSource

        val hierarchyList = arrayListOf<ACDeformerSource>()
        // No AppSetting check here, unlike buildMainMenu.
        if (controllable != null) {
            // Uses its own chain walk, which matches collectDeformerChain step for step.
            collectAnimationMenuDeformerChain(model, hierarchyList, controllable)

            // [Root] > outermost deformer > ... > parent deformer > selected object

            val items = menu.popupMenu()
            val hierarchyContainer = CVBox()
            hierarchyContainer.setBorder(CLineBorder(CColor.borderColor()))


            // [Root]

            val leftRootButton = CButton("[Root]")
            leftRootButton.jButton.setBorder(null)
            leftRootButton.jButton.setBorderPainted(false)
            leftRootButton.jButton.setContentAreaFilled(false)
            leftRootButton.jButton.setOpaque(true)
            leftRootButton.jButton.setFocusPainted(false)
            hierarchyContainer.add(leftRootButton)


            // caret

            hierarchyContainer.add(createAnimationMenuCaretLabel())


            // The parameter name deformer shadows the outer deformer val within this local
            // function.
            fun addHierarchy(deformer: ACParameterControllableSource) {
                // add menu button

                val menuButton = createAnimationMenuDeformerButton(editMode, this, menu, lookup, deformer)

                hierarchyContainer.add(menuButton)


                // add caret label

                val caretLabel = createAnimationMenuCaretLabel()
                hierarchyContainer.add(caretLabel)
            }


            // the chain is collected from the parent upwards, so it is shown reversed

            for (i in hierarchyList.indices.reversed()) {

                // Reversed so the list reads from the topmost deformer down to the direct parent,
                // as in buildMainMenu.
                addHierarchy(hierarchyList[i])

            }

            // the selected object itself
            hierarchyContainer.add(createAnimationMenuDeformerButton(editMode, this, menu, lookup, controllable))


            // Only the breadcrumb's height feeds offsetY, because this menu adds no parameter
            // panel.
            offsetY -= hierarchyContainer.prefHeight
            items.add(hierarchyContainer.jComponent, gbcEx)

            insPos++
        }

        // add toolbar

        // layout
        gbcForToolbar.gridy = insPos


        run {
            val items = menu.popupMenu()
            // Built in the same way as the main strip, with three tool buttons added.
            val toolbarList = CGridPane(5, 1)
            toolbarList.setBackgroundColor(CColor(menu.popupMenu().background))
            toolbarList.setMargin(CInsets(5, 0, 2, 0))
            val arrowButton = CIconButton()
            arrowButton.setIcon(arrowIcon)
            arrowButton.setSelected(completePack.toolGroup == ToolGroup_Arrow)
            GuiUtils.configureButton(arrowButton.jAbstractButton)


            arrowButton.addOnAction {
                completePack.toolGroup = ToolGroup_Arrow
                menu.popupMenu().setVisible(false)
            }


            toolbarList.add(arrowButton)
            val lassoButton = CIconButton()
            lassoButton.setIcon(lassoIcon)
            lassoButton.setSelected(completePack.toolGroup == ToolGroup_Lasso)
            GuiUtils.configureButton(lassoButton.jAbstractButton)


            lassoButton.addOnAction {
                completePack.toolGroup = ToolGroup_Lasso
                menu.popupMenu().setVisible(false)
            }

            toolbarList.add(lassoButton)
            val brushSelectionButton = CIconButton()
            brushSelectionButton.setIcon(brushSelectionIcon)
            brushSelectionButton.setSelected(completePack.toolGroup == ToolGroup_BrushSelection)
            GuiUtils.configureButton(brushSelectionButton.jAbstractButton)


            brushSelectionButton.addOnAction {
                completePack.toolGroup = ToolGroup_BrushSelection
                menu.popupMenu().setVisible(false)
            }

            toolbarList.add(brushSelectionButton)
            // Placed at row insPos, which is 0 or 1 depending on the breadcrumb.
            items.add(toolbarList.jComponent, gbcForToolbar)
        }

        // Separator
        menu.addConstrained(CSeparatorMenuItem(), gbcForMenuItems)

        run {
            // The same hit-object submenu as in buildMainMenu, disabled in solo view.
            val showInMenu = CMenu(Messages.translate("CUB3-1265"))
            showInMenu.isEnabled = ! viewContext.isSolo


            with(showInMenu) {
                val items = createMenuItems(lookup)
                for (item in items) {
                    +item
                }
            }

            // Add to menu
            menu.addConstrained(showInMenu, gbcForMenuItems)
        }

        run {
            val menuItem = CMenuItem(Messages.translate("CUBI-0401"))
            menuItem.isEnabled = ! viewContext.isSolo
            menuItem.addOnAction {
                DoIsolateParts.prepare(viewContext, EventSource.HARDWARE, SelectAndManage.NONE)
            }
            menu.addConstrained(menuItem, gbcForMenuItems)
        }

        run {
            val menuItem = CMenuItem(Messages.translate("CUB3-4152"))
            menuItem.isEnabled = ! viewContext.isSolo
            menuItem.addOnAction {
                val doc = completePack.currentDoc as CModelingDocument
                doc.modelSource.setAllPartsVisible(true)
                val item = doc.currentEditMode as CModelingEditMode_Main
                item.setTarget(true, false)
                item.setTarget(false, false)
            }
            menu.addConstrained(menuItem, gbcForMenuItems)
        }

        val disguisableMenuItem = CMenuItem(Messages.translate("CUB3-1390"))
        disguisableMenuItem.isEnabled = if (editMode.selector.selectedObjects.isNotEmpty()) {
            // Same rule as in buildMainMenu: a non-empty selection with no deformers, outside solo
            // view.
            editMode.selector.selectedObjects.all { o -> o !is ACDeformerSource } && ! viewContext.isSolo
        } else {
            false
        }


        disguisableMenuItem.addOnAction { PopupDisguisableEditor.popup(viewContext) }


        menu.addConstrained(disguisableMenuItem, gbcForMenuItems)


        // Separator
        menu.addConstrained(CSeparatorMenuItem(), gbcForMenuItems)


        // parameter bookmark labels
        run {
            // Present only when the lookup comes from an animation view. Otherwise the whole
            // bookmark block is skipped.
            val animationView = lookup.viewContext() as? CEViewContext_FormAnimationView

            if (animationView != null) {
                val labelController = animationView.parameterBookmarkLabelController

                // Null-safe through document and window manager; a missing one counts as no
                // bookmark hit.
                val sceneManager = animationView.track.sceneSource.document?.windowManager

                // A label hit takes priority. When both a label and a bookmark are hit, only the
                // label's items are added; when only a bookmark is hit, the window manager's items
                // are added.
                val hasLabel = labelController.anyHit(lookup) != null

                val hasBookmark = (sceneManager?.isHit(lookup)) ?: false
                if (hasLabel || hasBookmark) {
                    // The heading is disabled so it acts as a caption above the bookmark items.
                    val bookmarkHeadingItem = CMenuItem(Messages.translate("CUB3-3257"))
                    bookmarkHeadingItem.isEnabled = false
                    menu.addConstrained(bookmarkHeadingItem, gbcForMenuItems)

                    if (hasLabel) {
                        labelController.addParameterBookmarkLabelPopupMenu(lookup, menu, gbcForMenuItems)
                    } else if (sceneManager != null) {
                        sceneManager.addPopupMenu(lookup, menu, gbcForMenuItems)
                    }

                    // Added whenever either kind was hit, after whichever group of items was
                    // chosen above.
                    labelController.addHideLabelPopupMenu(lookup, menu, gbcForMenuItems)

                    // Closes the bookmark group only when it was added, so no doubled separator
                    // appears without hits.
                    menu.addConstrained(CSeparatorMenuItem(), gbcForMenuItems)
                }
            }
        }


        run {
            // Adds the selected parts to a mesh from the view context when clicked.
            menu.addConstrained(CMenuItem(Messages.translate("CUB3-2353")) { AddSelectedPartsToMesh.execute(viewContext, EventSource.HARDWARE) }, gbcForMenuItems)
        }

        // Separator
        menu.addConstrained(CSeparatorMenuItem(), gbcForMenuItems)


        run {
            menu.addConstrained(CMenuItem(Messages.translate("CUB3-0565")) { DoFitToAllFrames.execute(viewContext, EventSource.HARDWARE) }, gbcForMenuItems)
            menu.addConstrained(CMenuItem(Messages.translate("CUB3-0566")) { DoFitToSelectedFrame.execute(viewContext, EventSource.HARDWARE) }, gbcForMenuItems)
        }

        // Separator
        menu.addConstrained(CSeparatorMenuItem(), gbcForMenuItems)

        run {
            // Repaints the canvas on close, as the main menu does.
            menu.popupMenu().addPopupMenuListener(object : PopupMenuListener {

                override fun popupMenuWillBecomeVisible(e: PopupMenuEvent?) {

                }

                override fun popupMenuWillBecomeInvisible(e: PopupMenuEvent?) {
                    completePack.repaintCanvas()
                }

                override fun popupMenuCanceled(e: PopupMenuEvent?) {

                }
            })
        }


        // Shown with offsetY taken from the breadcrumb height alone, with no screen-bounds
        // adjustment.
        menu.show(lookup.invoker(), 0, offsetY)
    }


    /**
     * One menu item per hit object. With 20 or more hits, hidden objects are left out
     * and a single item reporting their count is appended.
     */
    fun createMenuItems(lookup: ActionFormLookup): List<CMenuItem> {

        // Solo view yields no items, which also leaves the submenus built from this list empty.
        if (lookup.viewContext().isSolo) {
            return emptyList()
        } else {
            // A null hit list also yields no items.
            val originalItems = lookup.hitControllables() ?: return emptyList()
            val hiddenItems = arrayListOf<ControllableHit>()
            // Below 20 hits the list is used as it is and hiddenItems stays empty. Example: 25
            // hits with 4 hidden give 21 items plus the count item.
            val predicate = when {
                originalItems.size < 20 -> originalItems
                else -> originalItems.filter {

                    // The filter collects the hidden hits as a side effect while deciding what to
                    // keep, so hiddenItems is filled only on this branch.
                    if (! it.controllable.source.isVisibleInHierarchy) {
                        hiddenItems.add(it)
                    }


                    it.controllable.source.isVisibleInHierarchy
                }
            }

            // Each kept hit becomes an item through createMenuItem, in hit order.
            val currentItems = predicate.map { createMenuItem(it, lookup) }

            return if (hiddenItems.size > 0) {
                // The count is formatted into the translated text with String.format. Its second
                // popup, listing just the hidden hits, is built only when this item is clicked.
                currentItems + CMenuItem(String.format(Messages.translate("CUB3-2025"), hiddenItems.size)).apply {
                    addOnAction {
                        val hiddenMenu = ContextMenu()
                        for (hidden in hiddenItems) {
                            hiddenMenu.addItem(createMenuItem(hidden, lookup))
                        }
                        // Opens at the same fixed 32,32 offset as showHierarchyMenu.
                        hiddenMenu.show(lookup.invoker(), 32, 32)
                    }
                }
            } else {
                currentItems
            }
        }
    }

    /**
     * Builds one hit item whose icon stacks the object's icon with hidden and lock overlays.
     * Hovering sets the object as the view's hover target, and clicking makes it the only
     * selection and refreshes the pack.
     */
    fun createMenuItem(hit: ControllableHit, lookup: ActionFormLookup): CMenuItem {
        val controllableHit = hit.controllable


        // A blank local name falls back to the object's id.
        val name = controllableHit.source.localName?.run {
            if (isEmpty()) controllableHit.source.id else this
        }


        val locked = controllableHit.source.isLockedInHierarchy

        val visible = controllableHit.source.isVisibleInHierarchy


        // Prefers the icon variant with a filled background, then the plain icon, then a blank
        // icon when the source has no 32-pixel icon.
        val icon = controllableHit.source.icon32?.run {
            jFilledBGIcon ?: jIcon
        } ?: CIcon.blank().jIcon


        val layerNamePrecedingIcon = CIcon(icon)


        val lockIcon = SettingIcons.lockIcon()


        // create layered icon

        val layeredIcon = CLayeredIcon(32, 32)


        layeredIcon.addIcon(layerNamePrecedingIcon, 0, 0)


        // hidden overlay
        if (! visible) {
            layeredIcon.addIcon(placeholderIcon, 0, 0)
        }


        // lock overlay
        if (locked) {
            layeredIcon.addIcon(lockIcon, 0, 0)
        }


        val menuItem = CMenuItem(name.toString(), layeredIcon)


        // Only entry is handled. Nothing in this listener resets the hover when the pointer
        // leaves.
        menuItem.jMenuItem.addMouseListener(object : MouseAdapter() {
            override fun mouseEntered(e: MouseEvent) {
                lookup.viewState().setHoveringObject(controllableHit.source.selection)
                lookup.requestRepaint()
            }
        })


        // The edit mode is re-read at click time, and the cast throws if it is no longer main
        // mode. The selection is cleared first so the clicked object becomes the sole selection,
        // and palettes and parameters are refreshed before the repaint.
        menuItem.addOnAction {
            val editMode = lookup.editMode() as CModelingEditMode_Main
            editMode.selector.clearSelection()
            editMode.selector.addSelected(controllableHit.source.id)
            // The menu item is passed as the origin of the selection update.
            completePack.updateManager.updateSelectionBySelectorSelected(menuItem, updatePalette = true)
            completePack.updateManager.updateParameter()
            completePack.repaintCanvas()
        }


        return menuItem
    }


    /**
     * Null until takeSnapshot has run once.
     */
    fun getSnapshotEntity(): GImageEntity? {

        return snapshotEntity

    }

    /**
     * Null until takeSnapshot has run once.
     */
    fun getSnapshotTexture(): GTexture2D? {

        return snapshotTexture

    }

    /**
     * Does nothing to the entity before the first snapshot, but the canvas is repainted in either
     * case.
     */
    fun setSnapshotVisible(visible: Boolean) {

        snapshotEntity?.let { it.setEnabled(visible) }
        completePack.repaintCanvas()
    }

    /**
     * Renders the model with its current parameter set into an image, uploads it as a texture, and
     * adds a canvas-sized entity on the overlay sorting layer to the canvas objects of the scene
     * graph. Any previous pair is disposed first. The entity is enabled and the canvas is
     * repainted at the end.
     */
    fun takeSnapshot() {

        AppLogger.debug("snap shot")

        // Disposal is keyed on the entity alone and disposes the texture with it, since the two
        // are always set together below.
        if (snapshotEntity != null) {

            snapshotTexture!!.dispose()
            snapshotEntity!!.dispose()
        }

        // onProgress is an empty lambda, so rendering reports no progress. A null image throws at
        // the !! below.
        val image = viewContext.model.source.getRenderedImage(viewContext, parameterSet = model.parameterSet, onProgress = {})

        val canvas = model.source.canvas

        snapshotTexture = GTexture2D(image!!)
        val texture = snapshotTexture!!

        // The rectangle runs from 0,0 to the canvas pixel size, so the image covers the whole
        // canvas. For example, a 2048 by 1536 canvas gives GRectF(0, 0, 2048, 1536).
        snapshotEntity = GImageEntity("SnapShot Entity", texture, true, GRectF(0f, 0f, canvas.pixelWidth.toFloat(), canvas.pixelHeight.toFloat())).apply {
            // The overlay sorting layer decides where this entity sorts among the canvas objects.
            meshRenderer.sortingLayer = SortingLayer.Overlay
        }

        val children = viewContext.sceneGraph.objectsOnCanvas.children
        // Added to the canvas objects' children, so it is drawn with them on the next repaint.
        children.add(snapshotEntity!!)

        // Sets the material's baseColor to the given color. Each step is null-guarded, so a
        // missing renderer or material skips it.
        snapshotEntity?.let { it.meshRenderer?.let { it.curMaterial?.let { x -> x.setColor("baseColor", CColor(0.5f, 0.5f, 0.5f, 0.5f)) } } }
        // Bounds are set again to the same canvas rectangle used at construction.
        snapshotEntity?.let { it.setBounds(GRectF(0f, 0f, canvas.pixelWidth.toFloat(), canvas.pixelHeight.toFloat()), false) }
        snapshotEntity?.let { it.setEnabled(true) }

        completePack.repaintCanvas()
    }


    /**
     * Walks up through targetDeformerGuid and appends each parent that is found. It stops after
     * adding the root deformer, or when a lookup returns null, so the list ends with the root only
     * when the chain reaches it.
     */
    private fun collectDeformerChain(model: CModelingDocument, resultList: ArrayList<ACDeformerSource>, deformer: ACParameterControllableSource) {

        val parentDeformerSource = model.modelSource.getDeformerSource(deformer.targetDeformerGuid)

        if (parentDeformerSource != null) {
            // The root is appended before stopping, so it also gets its own button after [Root] in
            // the breadcrumb.
            if (parentDeformerSource.guid == CDeformerGuid.root()) {

                // it is a root deformer

                resultList.add(parentDeformerSource)
                return
            }


            resultList.add(parentDeformerSource)

            // Recurses with the parent as the new child, so the list grows from the nearest
            // ancestor outward.
            collectDeformerChain(model, resultList, parentDeformerSource)
        }
    }

    /**
     * The same walk as collectDeformerChain, used by showAnimationMenu.
     */
    private fun collectAnimationMenuDeformerChain(model: CModelingDocument, resultList: ArrayList<ACDeformerSource>, deformer: ACParameterControllableSource) {

        val parentDeformerSource = model.modelSource.getDeformerSource(deformer.targetDeformerGuid)

        if (parentDeformerSource != null) {
            if (parentDeformerSource.guid == CDeformerGuid.root()) {

                // it is a root deformer

                resultList.add(parentDeformerSource)
                return
            }


            resultList.add(parentDeformerSource)

            collectAnimationMenuDeformerChain(model, resultList, parentDeformerSource)
        }
    }


    /**
     * Builds one breadcrumb button. The label comes from the local name, with drawables falling
     * back to their id when it is empty, and the icon is chosen by concrete type. A click selects
     * only this object and closes the popup. Hovering sets the canvas hover target and tints the
     * button.
     */
    private fun createDeformerButton(
            editMode: CModelingEditMode_Main,
            owner: ModelingContextMenu,
            menu: ContextMenu,
            lookup: ActionFormLookup,
            source: ACParameterControllableSource): CButton {

        // A source that is neither a deformer nor a drawable throws. So does any type outside the
        // four icon cases below, such as a deformer of another class.
        val name = when (source) {
            is ACDeformerSource -> source.localName
            is ACDrawableSource -> if (source.localName != "") source.localName else source.id.idString
            else -> throw IllegalStateException("illegal state : ")
        }

        val button = CButton(name)
        button.jButton.setBorder(null)
        button.jButton.setBorderPainted(false)
        button.jButton.setContentAreaFilled(false)
        button.jButton.setOpaque(true)
        button.jButton.setFocusPainted(false)

        // Applied after the manual styling, through the same helper the tool buttons use.
        GuiUtils.configureButton(button.jAbstractButton)

        val icon = when (source) {
            is CRotationDeformerSource -> rotationDeformerIcon
            is CWarpDeformerSource -> warpDeformerIcon
            is CArtMeshSource -> artMeshIcon
            is CGlueSource -> glueIcon
            else -> throw IllegalStateException("illegal state : ")
        }

        button.setIcon(icon)

        // select only this object
        button.addOnAction {
            editMode.selector.clearSelection()
            editMode.selector.addSelected(source.id)
            // The button is passed as the origin of the selection update.
            owner.completePack.updateManager.updateSelectionBySelectorSelected(button, updatePalette = true)
            owner.completePack.updateManager.updateParameter()
            owner.completePack.repaintCanvas()
            // The popup must be hidden by hand, because the button sits in a panel rather than
            // being a menu item.
            menu.popupMenu().setVisible(false)
        }
        // The hover target is refreshed on each mouse move rather than only on entry.
        button.setOnMouseMoved {
            lookup.viewState().setHoveringObject(source.selection)
            lookup.requestRepaint()
        }
        // A light grey background on entry, reset to null on exit.
        button.setOnMouseEntered { button.jButton.setBackground(Color.LIGHT_GRAY) }
        button.setOnMouseExited { button.jButton.setBackground(null) }

        return button
    }


    /**
     * The same as createDeformerButton, used by showAnimationMenu.
     */
    private fun createAnimationMenuDeformerButton(
            editMode: CModelingEditMode_Main,
            owner: ModelingContextMenu,
            menu: ContextMenu,
            lookup: ActionFormLookup,
            source: ACParameterControllableSource): CButton {

        val name = when (source) {
            is ACDeformerSource -> source.localName
            is ACDrawableSource -> if (source.localName != "") source.localName else source.id.idString
            else -> throw IllegalStateException("illegal state : ")
        }

        val button = CButton(name)
        button.jButton.setBorder(null)
        button.jButton.setBorderPainted(false)
        button.jButton.setContentAreaFilled(false)
        button.jButton.setOpaque(true)
        button.jButton.setFocusPainted(false)

        GuiUtils.configureButton(button.jAbstractButton)

        val icon = when (source) {
            is CRotationDeformerSource -> rotationDeformerIcon
            is CWarpDeformerSource -> warpDeformerIcon
            is CArtMeshSource -> artMeshIcon
            is CGlueSource -> glueIcon
            else -> throw IllegalStateException("illegal state : ")
        }

        button.setIcon(icon)

        // select only this object
        button.addOnAction {
            editMode.selector.clearSelection()
            editMode.selector.addSelected(source.id)
            owner.completePack.updateManager.updateSelectionBySelectorSelected(button, updatePalette = true)
            owner.completePack.updateManager.updateParameter()
            owner.completePack.repaintCanvas()
            menu.popupMenu().setVisible(false)
        }


        button.setOnMouseMoved {
            lookup.viewState().setHoveringObject(source.selection)
            lookup.requestRepaint()
        }

        button.setOnMouseEntered { button.jButton.setBackground(Color.LIGHT_GRAY) }


        button.setOnMouseExited { button.jButton.setBackground(null) }


        return button
    }


    /**
     * The caret between breadcrumb entries: no text, the down-caret icon centred, a preferred
     * height of 10, and margins and padding of 5.
     */
    private fun createCaretLabel(): CLabel {
        val caretLabel = CLabel("", caretDownIcon)

        // resize

        caretLabel.jLabel.setUserPrefH(10)


        caretLabel.setMarginInt(5)

        caretLabel.setMargin(CInsets(5))

        caretLabel.setPadding(CInsets(5))


        caretLabel.setHorizontalAlignment(HorizontalAlignment.CENTER)


        return caretLabel
    }

    /**
     * The same as createCaretLabel, used by showAnimationMenu.
     */
    private fun createAnimationMenuCaretLabel(): CLabel {
        val caretLabel = CLabel("", caretDownIcon)

        // resize

        caretLabel.jLabel.setUserPrefH(10)


        caretLabel.setMarginInt(5)

        caretLabel.setMargin(CInsets(5))

        caretLabel.setPadding(CInsets(5))


        caretLabel.setHorizontalAlignment(HorizontalAlignment.CENTER)


        return caretLabel
    }


    /**
     * The icons are created once for the class when the companion is first used, and every
     * instance and menu shares them.
     */
    companion object {


        /**
         * Stacked over the icons of hidden objects in createMenuItem, at 32 by 32 to match the
         * layered icon.
         */
        private val placeholderIcon = CImageIcon(CWritableImage.createFilled(32, 32, CColor(0x80808080.toInt(), true)))


        /**
         * The breadcrumb icons are chosen by source type in createDeformerButton and
         * createAnimationMenuDeformerButton.
         */
        private val rotationDeformerIcon = HiDPIUtils.createIcon(
                ResolutionImageSet("image/icons/RotDef-Colored_24x24_Default.png"))

        private val warpDeformerIcon = HiDPIUtils.createIcon(
                ResolutionImageSet("image/icons/WarpDef-Colored_24x24_Default.png"))


        private val artMeshIcon = HiDPIUtils.createIcon(
                ResolutionImageSet("image/icons/Artmesh-Colored_24x24_Default.png"))


        private val glueIcon = HiDPIUtils.createIcon(
                ResolutionImageSet("image/icons/Glue-Colored_24x24_Default.png"))


        /**
         * The tool strip icons, one per tool group button.
         */
        private val arrowIcon = HiDPIUtils.createIcon(
                ResolutionImageSet("image/icons/Arrow_32x32_Default.png"))


        private val lassoIcon = HiDPIUtils.createIcon(
                ResolutionImageSet("image/icons/Lasso_32x32_Default.png"))


        private val brushSelectionIcon = HiDPIUtils.createIcon(
                ResolutionImageSet("image/icons/BrushSelection_32x32_Default.png"))


        /**
         * Used for the ToolGroup_RotationDeformer button in buildMainMenu only.
         */
        private val quickMakeRotDefIcon = HiDPIUtils.createIcon(
                ResolutionImageSet("image/icons/QuickMakeRotDef_32x32_Default.png"))


        private val controlPointIcon = HiDPIUtils.createIcon(
                ResolutionImageSet("image/icons/ControlPointDef_32x32_Default.png"))


        private val artPathIcon = HiDPIUtils.createIcon(
                ResolutionImageSet("image/icons/ArtPath_32x32_Default.png"))


        /**
         * Used by both caret label builders.
         */
        private val caretDownIcon = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/CaretDown_16x16_Default.png"))

    }
}
