/*
 * Builds and drives the mesh-edit panel over the modeling view: a background image, OK and NG
 * buttons, a view-mode combo box and two invisible hit areas. The constructor creates the
 * entities. addToScene attaches them to the scene graph, wires the handlers and leaves everything
 * disabled. drawOverlay repositions and enables them only while the document is in mesh edit mode
 * and this view context is the pack's current one. The combo box opens a menu from createModeMenu
 * whose items switch the view mode, and isPointOnButtons lets popup handling claim input that
 * lands on the panel.
 */
package com.telvifen.cubism.view.context.drawImpl

import com.telvifen.app.ThreadCheck
import com.telvifen.cubism.CEUpdateManager
import com.telvifen.cubism.doc.modeling.CModelingDocument
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.cubism.view.context.CESceneGraphEx
import com.telvifen.cubism.view.context.CEViewContext_ModelingView
import com.telvifen.cubism.view.context.ViewResources
import com.telvifen.cubism.view.context.actionManager.ActionContext
import com.telvifen.cubism.view.context.guiEntity.GIconButtonEntity
import com.telvifen.cubism.view.context.guiEntity.IconButtonImages
import com.telvifen.graphics3d.component.sorting.SortingLayer
import com.telvifen.graphics3d.entity.GEntity
import com.telvifen.graphics3d.geometry.GImageEntity
import com.telvifen.graphics3d.texture.WrapMode
import com.telvifen.graphics3d.type.GRectF
import com.telvifen.graphics3d.type.GVector2
import com.telvifen.type.CColor
import com.telvifen.type.CInsets
import com.telvifen.ui.border.CLineBorder
import com.telvifen.ui.menu.CMenuItem
import com.telvifen.ui.menu.ContextMenu
import com.telvifen.util.FontUtil
import com.telvifen.util.PlatformUtil
import app.text.Messages

/**
 * Manages the UI overlay elements shown during mesh edit mode:
 * the panel background, the OK/NG buttons, the panel hit areas
 * and the view mode combo box.
 */
class MeshEditOverlay(
    val viewContext: CEViewContext_ModelingView,
    private val menuMargin: CInsets
) {
    /**
     * Viewport offset is captured once, at construction. The fixed rectangles below use it, and
     * drawOverlay adds it again on top of its own current-viewport vector.
     */
    private val viewportX: Float = viewContext.cameraManager.viewportRectOnComponent.x.toFloat()
    private val viewportY: Float = viewContext.cameraManager.viewportRectOnComponent.y.toFloat()

    // ---- Scene entities ----
    private val meshEditButtons: GEntity
    /**
     * Front-layer parent of the OK, NG and combo box entities. It is separate from meshEditButtons
     * so that it can carry its own sorting layer.
     */
    private val buttonGroup: GEntity
    /**
     * Parent of the two hit areas. It is enabled and disabled together with the other two groups.
     */
    private val consumerEntity: GEntity
    private val backgroundImage: GImageEntity

    // ---- OK / NG buttons ----
    private val okButtonX: Float
    /**
     * okButtonX and ngButtonX are stored so that drawOverlay can rebuild the button bounds on the
     * same platform-dependent side.
     */
    private val okButton: GIconButtonEntity
    private val ngButtonX: Float
    private val ngButton: GIconButtonEntity

    // ---- Panel hit areas ----
    private val titleBar: GIconButtonEntity
    /**
     * titleBar and subtitleBar have no image and no bounds until drawOverlay sets them. They serve
     * only as hit areas for isPointOnButtons.
     */
    private val subtitleBar: GIconButtonEntity

    // ---- View mode combo box ----
    val modeComboBox: GIconButtonEntity
    /**
     * Textured-mode item, held as a field so that updateModeMenuItem can change its enabled state.
     * Every menu built by createModeMenu reuses it.
     */
    private val modeMenuItem: CMenuItem

    init {
        meshEditButtons = GEntity("Mesh Edit Buttons")

        val frontButtons = GEntity("Mesh Edit Buttons2")
        // The Front sorting layer is set on the group entity that holds the buttons and the combo
        // box.
        frontButtons.renderer?.setSortingLayer(SortingLayer.Front)
        buttonGroup = frontButtons

        consumerEntity = GEntity("consumer")

        val bgImage = GImageEntity(
            null, ViewResources.meshEditPanelImage(), false,
            GRectF(viewportX + 4, menuMargin.top + viewportY + 22, 300f, 58f)
        )
        // Clamp wrapping keeps the panel texture from repeating at its edges.
        bgImage.renderer?.material?.mainTexture?.let {
            it.wrapMode = WrapMode.CLAMP
        }
        bgImage.renderer?.setSortingLayer(SortingLayer.Front)
        backgroundImage = bgImage

        // OK button (side depends on the platform's button order)
        okButtonX = if (PlatformUtil.instance.isOkButtonOnRight()) viewportX + 240 else viewportX + 178
        // With the OK button on the right, OK sits at viewportX + 240 and NG at + 178; otherwise
        // the two swap. Either way both use the same two 60-pixel slots.
        okButton = GIconButtonEntity(
            "btnOK", null,
            GRectF(okButtonX, menuMargin.top + viewportY + 26, 60f, 25f),
            null, false,
            IconButtonImages(
                ViewResources.okButtonImage(),
                null,
                ViewResources.okButtonHoverImage(),
                ViewResources.okButtonPressedImage()
            ),
            SortingLayer.Front
        )

        // NG button (mirrored position)
        ngButtonX = if (PlatformUtil.instance.isOkButtonOnRight()) viewportX + 178 else viewportX + 240
        ngButton = GIconButtonEntity(
            "btnNG", null,
            GRectF(ngButtonX, menuMargin.top + viewportY + 26, 60f, 25f),
            null, false,
            IconButtonImages(
                ViewResources.ngButtonImage(),
                null,
                ViewResources.ngButtonHoverImage(),
                ViewResources.ngButtonPressedImage()
            ),
            SortingLayer.Front
        )

        // Hit areas over the panel rows
        titleBar = GIconButtonEntity(null, null, null, null, false, null, SortingLayer.Back)
        titleBar.renderer?.let { r ->
            r.setSortingLayer(SortingLayer.Back)
        }
        subtitleBar = GIconButtonEntity(null, null, null, null, false, null, SortingLayer.Back)
        subtitleBar.renderer?.let { r ->
            r.setSortingLayer(SortingLayer.Back)
        }

        // View mode combo box
        modeComboBox = GIconButtonEntity(
            "combobox", null,
            GRectF(viewportX + 68, menuMargin.top + viewportY + 56, 145f, 21f),
            null, false,
            IconButtonImages(
                ViewResources.comboBoxImage(),
                null,
                ViewResources.comboBoxImage(),
                ViewResources.comboBoxImage()
            ),
            SortingLayer.Front
        )

        // This label uses the same message key that drawOverlay shows for the Textured view mode.
        modeMenuItem = CMenuItem(Messages.instance.translate("CUB3-0585"))
    }

    /**
     * Registers the overlay entities into the scene graph and
     * wires up button event handlers.
     */
    fun addToScene(
        sceneGraph: CESceneGraphEx,
        document: CModelingDocument,
        pack: CECompletePack,
        onModeChanged: () -> Unit
    ) {
        // The hierarchy is built here once: the three groups go under the component objects, then
        // their children go under them. No shown code changes it later.
        sceneGraph.objectsOnComponent.children.add(meshEditButtons)
        sceneGraph.objectsOnComponent.children.add(buttonGroup)
        sceneGraph.objectsOnComponent.children.add(consumerEntity)
        consumerEntity.children.add(titleBar)
        consumerEntity.children.add(subtitleBar)
        meshEditButtons.children.add(backgroundImage)
        buttonGroup.children.add(okButton)
        buttonGroup.children.add(ngButton)
        buttonGroup.children.add(modeComboBox)

        // The panel starts inactive. Only drawOverlay enables the groups, once mesh edit mode is
        // active and this view is the current one.
        disableButtons()

        // NG button handler
        ngButton.setOnAction { _, _ ->
            pack.endMeshEditMode__testImpl(document, false, true)
        }

        // OK button handler
        okButton.setOnAction { _, _ ->
            pack.endMeshEditMode__testImpl(document, true, true)
        }

        // View mode combo box handler: opens the mode menu below the combo box
        modeComboBox.setOnAction { action, _ ->
            val bounds = modeComboBox.getBoundsOnComponent_testImpl().toRectF()
            // The menu opens only when the action carries a pointer event that has a location;
            // otherwise the click does nothing.
            val pointerEvent = action.pointerEvent()
            if (pointerEvent != null) {
                val point = pointerEvent.location()
                if (point != null) {
                    val menu = createModeMenu(document, pack, onModeChanged)
                    val eventSource = action.eventSource()
                    // Offsets run from the pointer to the combo box's lower-left corner. With
                    // bounds (100, 50, height 21) and the pointer at (130, 60), the offset is
                    // (-30, 11), so the menu opens at (100, 71), just below the box.
                    val offsetX = bounds.x.toInt() - point.x
                    val offsetY = bounds.y.toInt() - point.y
                    menu.showAtEventOffset(eventSource, offsetX, offsetY + bounds.height.toInt())
                }
            }
        }
    }

    /**
     * Renders the overlay UI (buttons, text, mode indicator).
     * Only draws when the document is in mesh edit mode.
     *
     * @param document the current document
     * @param pack the editor context pack
     */
    fun drawOverlay(
        document: CModelingDocument,
        pack: CECompletePack
    ) {
        val commands = viewContext.renderSystem.drawCommands

        // Nothing is drawn outside mesh edit mode, and the panel and its buttons go with the mode.
        if (document.currentEditMode != document.editMode_meshEdit) {
            disableButtons()
            return
        }

        val viewportRect = viewContext.cameraManager.viewportRectOnComponent
        val x = viewportRect.x.toFloat()
        val y = viewportRect.y.toFloat()
        // Panel origin for this frame is the current viewport corner shifted by (-3, -27). A
        // viewport at (10, 40) gives (7, 13), and the title hit area then starts at x = 7 +
        // viewportX + 4.
        val vector = GVector2(x - 3.0f, y - 27.0f)

        // Only the pack's current view context shows an active panel. Any other view disables its
        // buttons instead.
        if (viewContext == pack.currentViewContext) {
            // Entity transforms and bounds are changed below, so this code has to run on the UI
            // thread.
            ThreadCheck.instance.checkUiThread()
            meshEditButtons.transform.position.x = vector.x
            meshEditButtons.transform.position.y = vector.y

            // The title rect (y +22, height 33, x +4 to +302) encloses both the OK and NG buttons
            // (y +26, height 25). The subtitle rect (y +55, height 26, x +4 to +243) encloses the
            // combo box (y +56, x +68 to +241). Between them the two hit areas cover every
            // control.
            titleBar.setBoundsOnComponent(
                GRectF(vector.x + viewportX + 4, vector.y + menuMargin.top + viewportY + 22, 298f, 33f),
                1.0f
            )
            subtitleBar.setBoundsOnComponent(
                GRectF(vector.x + viewportX + 4, vector.y + menuMargin.top + viewportY + 55, 239f, 26f),
                1.0f
            )
            okButton.setBoundsOnComponent(
                GRectF(vector.x + okButtonX, vector.y + menuMargin.top + viewportY + 26, 60f, 25f),
                1.0f
            )
            ngButton.setBoundsOnComponent(
                GRectF(vector.x + ngButtonX, vector.y + menuMargin.top + viewportY + 26, 60f, 25f),
                1.0f
            )
            modeComboBox.setBoundsOnComponent(
                GRectF(vector.x + viewportX + 68, vector.y + menuMargin.top + viewportY + 56, 173f, 21f),
                1.0f
            )

            // The buttons are re-enabled on every frame in which they are positioned, so they
            // respond only while the panel is drawn.
            enableButtons()

            // Parenting the text to meshEditButtons ties it to that entity, whose position was
            // just set from the frame's origin.
            commands.parent = meshEditButtons
            commands.mode = SortingLayer.Front
            commands.drawText(
                document.currentEditMode.editModeName,
                FontUtil.instance.dialogFont(18),
                15.0f,
                menuMargin.top + 29.0f,
                0.0f, 18.0f,
                CColor(ViewResources.editModeNameColor())
            )
            commands.drawText(
                Messages.instance.translate("CUB3-1041"),
                FontUtil.instance.dialogFont(16),
                15.0f,
                menuMargin.top + 58.0f,
                0.0f, 16.0f,
                CColor(ViewResources.editModeHintColor())
            )

            // Any view mode other than the three listed yields null, and then no mode text is
            // drawn.
            val displayText: String? = when (viewContext.currentViewMode) {
                CEViewContext_ModelingView.ViewMode.Normal -> Messages.instance.translate("CUB3-0583")
                CEViewContext_ModelingView.ViewMode.Outline -> Messages.instance.translate("CUB3-0584")
                CEViewContext_ModelingView.ViewMode.Textured -> Messages.instance.translate("CUB3-0585")
                else -> null
            }

            if (displayText != null) {
                commands.mode = SortingLayer.Front
                commands.depth = 3
                commands.drawText(
                    displayText,
                    FontUtil.instance.dialogFont(16),
                    100.0f,
                    menuMargin.top + 60.0f,
                    0.0f, 16.0f,
                    CColor(ViewResources.viewModeTextColor())
                )
            }
        } else {
            // A non-current view that is still in mesh edit mode keeps its panel inactive.
            disableButtons()
        }
    }

    /**
     * Creates and populates the view mode popup menu.
     *
     * @param document the current document
     * @param pack the editor context pack
     * @param onModeChanged callback to invoke when the mode changes
     * @return the configured menu
     */
    fun createModeMenu(
        document: CModelingDocument,
        pack: CECompletePack,
        onModeChanged: () -> Unit
    ): ContextMenu {
        // A new menu is built on each combo box click. The Normal and Outline items are created
        // fresh each time, while the Textured item is the shared field.
        val menu = ContextMenu()
        menu.popup.border = CLineBorder(CColor.gray()).jLineBorder

        val normalItem = CMenuItem(Messages.instance.translate("CUB3-0583"))
        // Each item sets the view mode, runs the caller's callback, forces an asynchronous repaint
        // so the new mode shows, and then hides the popup.
        normalItem.addOnAction {
            viewContext.currentViewMode = CEViewContext_ModelingView.ViewMode.Normal
            onModeChanged()
            pack.updateManager.repaintCanvas(CEUpdateManager.RepaintMode.FORCE_ASYNC)
            menu.popup.isVisible = false
        }
        menu.popup.add(normalItem.jMenuItem)

        val outlineItem = CMenuItem(Messages.instance.translate("CUB3-0584"))
        outlineItem.addOnAction {
            viewContext.currentViewMode = CEViewContext_ModelingView.ViewMode.Outline
            onModeChanged()
            pack.updateManager.repaintCanvas(CEUpdateManager.RepaintMode.FORCE_ASYNC)
            menu.popup.isVisible = false
        }
        menu.popup.add(outlineItem.jMenuItem)

        // Refreshes the Textured item's enabled state from the document before the menu is shown.
        updateModeMenuItem(document)
        modeMenuItem.addOnAction {
            viewContext.currentViewMode = CEViewContext_ModelingView.ViewMode.Textured
            onModeChanged()
            pack.updateManager.repaintCanvas(CEUpdateManager.RepaintMode.FORCE_ASYNC)
            menu.popup.isVisible = false
        }
        menu.popup.add(modeMenuItem.jMenuItem)

        return menu
    }

    /** Enables all overlay buttons. */
    fun enableButtons() {
        // Toggles only the three group entities; the buttons, image and hit areas are their
        // children.
        meshEditButtons.setEnabled(true)
        buttonGroup.setEnabled(true)
        consumerEntity.setEnabled(true)
    }

    /** Disables all overlay buttons. */
    fun disableButtons() {
        meshEditButtons.setEnabled(false)
        buttonGroup.setEnabled(false)
        consumerEntity.setEnabled(false)
    }

    /**
     * Updates the enabled state of the textured view mode menu item.
     * It is enabled only when the document has texture atlases.
     */
    fun updateModeMenuItem(document: CModelingDocument) {
        // A document with zero texture atlases disables the Textured item; one or more atlases
        // enables it.
        modeMenuItem.jMenuItem.isEnabled = document.modelSource.textureManager.textureAtlases.size > 0
    }

    /**
     * A popup over the panel belongs to the panel: true (the canvas menu is not shown) when the
     * input lies on it.
     */
    fun handlePopup(action: ActionContext): Boolean = isPointOnButtons(action)

    /**
     * @return true if the input's document-space point lies within
     * the title or subtitle hit areas on the component
     */
    fun isPointOnButtons(action: ActionContext): Boolean {
        // The action supplies a document-space point, which is converted to component space to
        // match the hit areas' rects. If the conversion returns null, the result is no hit.
        val vector = action.documentPoint()
        val pointOnComponent = viewContext.cameraManager.documentToComponent(vector) ?: return false

        val titleRect = titleBar.rectOnComponent
        val subtitleRect = subtitleBar.rectOnComponent

        // The OK, NG and combo box buttons need no test of their own, because each lies inside one
        // of these two rects.
        return titleRect.contains(pointOnComponent.x, pointOnComponent.y) ||
                subtitleRect.contains(pointOnComponent.x, pointOnComponent.y)
    }
}
