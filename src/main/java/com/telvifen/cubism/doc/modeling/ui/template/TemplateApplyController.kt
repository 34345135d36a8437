/*
 * Runs the modal dialog that applies a model template to art meshes of the current modeling
 * document. The companion's open checks the view and edit mode, collects the target meshes and
 * passes a new TemplateSession to a private controller, whose showDialog runs a chooser, binds the
 * views, starts a repaint timer and blocks on the dialog. Inside the dialog, MainPanel switches
 * between a layout card and a preview card: choosing the preview tab snapshots parameter overrides
 * and reapplies the template, and choosing the layout tab restores them. The session (context),
 * the layout view (panels) and one PreviewController are shared by every panel built here. When
 * showDialog returns true, runTemplateDialog merges the destination inside an edit, restores the
 * earlier selection by id and refreshes the pack in endEdit.
 */
package com.telvifen.cubism.doc.modeling.ui.template

import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.cubism.doc.model.drawable.artMesh.CArtMeshSource
import com.telvifen.cubism.doc.model.extension.rotate3d.Rotate3dUpdater
import com.telvifen.cubism.doc.modeling.CModelingDocument
import com.telvifen.cubism.doc.modeling.ui.template.chooser.TemplateCatalog
import com.telvifen.cubism.doc.modeling.ui.template.chooser.TemplateChooser
import com.telvifen.cubism.doc.modeling.ui.template.layout.LayoutPanel
import com.telvifen.cubism.doc.modeling.ui.template.layout.TemplatePreviewPanel
import com.telvifen.cubism.doc.modeling.ui.template.merge.TemplateMergeDialog
import com.telvifen.cubism.doc.modeling.ui.template.merge.TemplateMergeSetting
import com.telvifen.cubism.doc.modeling.ui.template.pair.TemplateMappingTableDialog
import com.telvifen.cubism.help.links.ManualLinks
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.cubism.view.context.CEViewContext_FormAnimationView
import com.telvifen.cubism.view.context.ModelViewContext
import com.telvifen.graphics.HiDPIUtils
import com.telvifen.graphics.ResolutionImageSet
import com.telvifen.type.CIcon
import com.telvifen.ui.CSwingComponent
import com.telvifen.ui.control.CIconButton
import com.telvifen.ui.menu.CDlgMenuItem
import com.telvifen.ui.menu.CMenu
import com.telvifen.ui.menu.CMenuItem
import com.telvifen.ui.window.BoundsKeyManager
import com.telvifen.ui.window.CFrame
import com.telvifen.ui.window.WindowBoundsUtil
import com.telvifen.util.BrowserUtil
import com.telvifen.util.PlatformUtil
import com.telvifen.util.TaskUtil
import com.telvifen.util.UUOption
import java.awt.BorderLayout
import java.awt.CardLayout
import java.awt.FlowLayout
import java.awt.Graphics
import java.awt.event.ActionEvent
import java.awt.event.FocusEvent
import java.awt.event.FocusListener
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.io.File
import javax.swing.ButtonGroup
import javax.swing.JButton
import javax.swing.JMenu
import javax.swing.JMenuBar
import javax.swing.JMenuItem
import javax.swing.JPanel
import javax.swing.JRootPane
import javax.swing.JToggleButton
import javax.swing.Timer
import jp.lanlanex.thread.UtThread
import com.telvifen.ui.window.ModalDialog
import jp.lanlanex.util.UtMenu
import jp.lanlanex.util.UtSwing
import jp.lanlanex.util.UtURL
import jp.lanlanex.util.UtZip
import app.text.Messages
import res.Resources

/**
 * The constructor is private, so instances come only from runTemplateDialog, each holding one
 * session that every inner panel reads.
 */
class TemplateApplyController private constructor(private val context: TemplateSession) {

    //////////////////////////////////////////////////////////////////////
    // Fields
    //////////////////////////////////////////////////////////////////////

    private val panels: TemplateLayoutView = TemplateLayoutView(this)

    /**
     * Assigned in MainPanel's init, which runs from TemplateDialog.showContent; reading zoom,
     * isAutoFit or toggleVisibility's fit branch before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var controller: LayoutPanel

    /**
     * This single PreviewController is also handed to the preview panel and to LayoutPanel, so all
     * three views drive the same merge state.
     */
    private val mergeController: PreviewController = PreviewController(this, context)

    /**
     * The preview card gets applyTemplateToDestination as a function reference, so it can reapply
     * the template through the same path as the menus.
     */
    private val mappingTable: TemplatePreviewPanel =
        TemplatePreviewPanel(context, mergeController, ::applyTemplateToDestination)

    //////////////////////////////////////////////////////////////////////
    // Timer
    //////////////////////////////////////////////////////////////////////

    private var timer: Timer? = null

    /**
     * Recomputed on each read, so the key handler and the menu actions always see the merge
     * controller's current state.
     */
    private val isMergeEnabled: Boolean
        get() = mergeController.isActive()

    private val isDialogShowing: Boolean
        get() = panels.component().isShowing

    /**
     * Zoom and auto-fit are read from the layout panel on every access and are not cached here.
     */
    val zoom: Float
        get() = controller.zoom()

    val isAutoFit: Boolean
        get() = controller.isAutoFit()

    /**
     * Returns true only when the modal dialog closes with a positive result; a cancelled chooser,
     * a cancelled dialog (after restoring session state) or any exception all give false, and the
     * caller merges nothing.
     */
    private fun showDialog(frame: CFrame): Boolean {
        try {
            val dialog = TemplateDialog(frame)
            // When the chooser is cancelled, nothing has been bound and no timer exists yet, so
            // the finally block's null-safe stop does nothing.
            if (!TemplateChooser(context).show(frame)) {
                return false
            }

            // The layout view and the merge controller are bound to the session before showContent
            // builds MainPanel and its LayoutPanel.
            panels.bind(context)

            mergeController.bind(context)

            dialog.showContent()

            PlatformUtil.setupDialog(dialog, false)

            // The repaint timer starts before the dialog is shown and is stopped when this method
            // returns.
            startTimer()

            refreshViews()

            // Restores saved window bounds under this key, with 1440 and 800 passed as the
            // remaining arguments.
            WindowBoundsUtil.restoreBounds(
                dialog,
                BoundsKeyManager.Key._TemplateUI_Main, 1440,
                800
            )

            // Stored in the companion, so the chosen template file stays readable after this
            // controller is gone.
            templateFile = context.templateFile()
            panels.prepare()

            // showModal blocks until the dialog closes; on a negative result the session state is
            // restored before reporting cancel.
            if (!dialog.showModal()) {
                context.restoreState()
                return false
            } else {
                return true
            }
        } catch (e: Exception) {
            // Any failure during set-up or display is printed and treated like a cancel.
            e.printStackTrace()
            return false
        } finally {
            timer?.stop()
        }

    }

    //////////////////////////////////////////////////////////////////////
    // Refresh
    //////////////////////////////////////////////////////////////////////

    private fun refreshViews() {
        // Both views are refreshed now and again in the delayed block, so the preview and layout
        // agree at both moments.
        panels.refresh()

        mergeController.refresh()

        // The second pass is scheduled 200 ms later through UtThread and repeats the same two
        // refreshes in the same order.
        UtThread.invokeLater(200L) {
            panels.refresh()
            mergeController.refresh()
        }
    }

    private fun startTimer() {
        if (timer == null) {
            // 1000 / 15 is integer division giving 66 ms, about 15 ticks per second; the timer is
            // created once and restarted on later calls.
            timer = Timer(1000 / 15) { e -> onTimerTick(e) }
        }
        timer!!.start()
    }

    /**
     * Applies the session's template to the destination, then lets the merge controller react
     * through the completion callback.
     */
    fun applyTemplateToDestination() {
        TemplateApplier.apply(context) { mergeController.onTemplateApplied() }
    }

    private fun handleCommand(s: String) {
        // Commands other than the two companion constants are ignored.
        when (s.intern()) {
            UNDO_COMMAND -> undo()
            REDO_COMMAND -> redo()
        }
    }

    /**
     * Redo happens only while the layout view is showing and the session's undo manager has
     * something to redo; otherwise the call does nothing.
     */
    private fun redo() {
        if (isDialogShowing) {
            val n = context.undoManager()
            if (n.canRedo()) {
                n.redo()
                return
            }
        }
    }

    /**
     * Mirrors redo: nothing happens unless the layout view is showing and an undo step exists.
     */
    private fun undo() {
        if (isDialogShowing) {
            val n = context.undoManager()
            if (n.canUndo()) {
                n.undo()
                return
            }
        }
    }

    /**
     * Each tick repaints the layout view and advances the merge controller once.
     */
    private fun onTimerTick(e: ActionEvent) {
        panels.component().repaint()
        mergeController.tick()
    }

    //////////////////////////////////////////////////////////////////////
    // Dialog
    //////////////////////////////////////////////////////////////////////

    inner class TemplateDialog(frame: CFrame) : ModalDialog(
        frame.jFrame,
        Messages.get("CUB3-3918")
    ) {
        /**
         * Building MainPanel here runs its init, which assigns the outer controller and wires the
         * tabs and menus.
         */
        fun showContent() {
            setContent(CSwingComponent(MainPanel(this).createRootPane()))
        }

        /**
         * Closing is allowed only when the layout view is not showing; if that check throws, the
         * error is printed and closing is allowed.
         */
        override fun canClose(z: Boolean): Boolean {
            try {
                return !isDialogShowing
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return true
        }

        /**
         * Shown only when either the template or the model uses blend mode; the message joins
         * three texts and links to the manual's blend-mode anchor.
         */
        private fun showBlendModeNotice() {
            if (!context.templateUsesBlendMode()
                && !context.modelUsesBlendMode()
            ) {
                return
            }

            val message =
                (Messages.get("CUB3-4255")
                        + Messages.get("CUB3-4256")
                        + Messages.get("CUB3-4356"))
            val label = Messages.get("CUBI-0567")
            val url = ManualLinks.manualUrl() + "#blend-mode"
            UUOption.showMessageWithLink(message, label, url, false, 2)
        }

        private fun showCopyrightNotice() {
            if (context.hasCopyrightNotice()) {
                val message = (Messages.get("CUB3-3916")
                        + Messages.get("CUB3-3917"))
                UUOption.showInfo(message)
            }
        }

        /**
         * Kotlin runs this block before keyListener below is initialized, but the listeners read
         * it only when window or focus events fire, after construction.
         */
        init {
            // Escape does not close this dialog.
            setCloseOnEscape(false)

            addWindowListener(object : WindowAdapter() {
                // Both notices are shown before the global key listener is attached, so their key
                // presses are not caught by it.
                override fun windowOpened(e: WindowEvent?) {
                    showBlendModeNotice()
                    showCopyrightNotice()
                    keyListener.attach()
                }

                override fun windowClosed(e: WindowEvent?) {
                    keyListener.detach()
                }
            })

            // Focus changes attach and detach the listener; the active flag makes repeated events
            // harmless.
            addFocusListener(object : FocusListener {
                override fun focusGained(e: FocusEvent?) {
                    keyListener.attach()
                }

                override fun focusLost(e: FocusEvent?) {
                    keyListener.detach()
                }
            })
        }

        /**
         * One listener per dialog, registered globally only while the dialog is open and focused.
         */
        private val keyListener: GlobalKeyListener = GlobalKeyListener()

        // Runs the task later with the global key listener detached while it runs
        fun runSafely(b: () -> Unit) {
            // The finally block reattaches the listener even when the task throws.
            TaskUtil.runLater {
                try {
                    keyListener.detach()
                    b()
                } finally {
                    keyListener.attach()
                }
            }
        }

        private inner class GlobalKeyListener : KeyAdapter() {

            /**
             * Tracks whether the listener is registered, so add and remove calls always stay
             * paired.
             */
            private var active: Boolean = false

            //
            // KeyAdapter
            //

            override fun keyPressed(e: KeyEvent?) {
                // F toggles, S schedules connectSelected, and Ctrl+Shift+Z redoes; undo has no key
                // here and comes only through the Edit menu items.
                if (e!!.keyCode == KeyEvent.VK_F) {
                    toggleVisibility()
                } else if (e.keyCode == KeyEvent.VK_S) {
                    if (isMergeEnabled) {
                        // Runs 500 ms later under this task id with the true flag, and only while
                        // merge is active when S is pressed.
                        TaskUtil.runDelayed(
                            500L,
                            "_TemplateUI_Main.MainDialog.MyGlobalKeyListener.KeyEvent.VK_S.previewPanel2.connectSelected",
                            true
                        ) {
                            mergeController.connectSelected()
                        }
                    }
                } else if (e.keyCode == KeyEvent.VK_Z && e.isShiftDown && e.isControlDown) {
                    redo()
                }
            }

            /**
             * While the layout view is showing, F fits it to the window; otherwise, with merge
             * active, it flips the template's visibility.
             */
            private fun toggleVisibility() {
                if (isDialogShowing) {
                    controller.fitToWindow()
                } else if (isMergeEnabled) {
                    context.setTemplateVisible(!context.isTemplateVisible())
                }
            }

            /**
             * Calling attach twice registers only once, because of the active flag.
             */
            fun attach() {
                if (active) {
                    return
                }

                UtSwing.addGlobalKeyListener(keyListener)

                active = true
            }

            fun detach() {
                if (!active) {
                    return
                }

                UtSwing.removeGlobalKeyListener(keyListener)

                active = false
            }
        }
    }

    /**
     * Holds the tab bar, the two-card area and the menu bar, and performs the tab switches that
     * commit or restore parameters.
     */
    internal inner class MainPanel(private val owner: TemplateDialog) : JPanel() {

        private val menuBar: JMenuBar = JMenuBar()

        private val templateMenu: CMenu = createMenu()
        private val cardLayout: CardLayout = CardLayout()

        private val layoutTab: JToggleButton = JToggleButton(
            Messages.get("CUBI-1641")
        )
        private val previewTab: JToggleButton = JToggleButton(
            Messages.get("CUBI-0795")
        )
        private val cardPanel: JPanel = JPanel(cardLayout)
        /**
         * Its action, set in init, opens TemplateHelp.url() in the browser.
         */
        private val applyButton: JButton = JButton(
            Messages.get("CUBI-0551")
        )

        // icon
        private val iconButton: CIconButton = CIconButton(SETTINGS_ICON).apply {
            this.toolTipText = TemplateMergeDialog.title

            addOnAction {
                // A null result from the settings dialog returns from the lambda, so nothing is
                // saved.
                val settings = TemplateMergeDialog.show(TemplateMergeSetting.getInstance(), owner) ?: return@addOnAction
                TemplateMergeSetting.saveInstance(settings)
            }

        }

        /**
         * Layout tab action: restores session state, writes back any parameter overrides that
         * commitTemplate saved, shows the layout card and refocuses the layout view; template()
         * must be non-null here.
         */
        private fun restoreParameters() {
            context.restoreState()
            context.template()!!
                .parameterSetOverride?.also {
                    context.template()!!.model.parameterSet.setValuesById(it)
                }

            context.destination()
                .parameterSetOverride?.also {
                    context.destination().model.parameterSet.setValuesById(it)
                }

            showLayoutCard()

            // requestFocus is followed by requestFocusInWindow on the same layout component.
            panels.component().requestFocus()
            panels.component().requestFocusInWindow()
        }

        /**
         * Preview tab action: copies the current template and destination parameter sets into
         * their overrides so restoreParameters can put them back, then reapplies the template.
         */
        private fun commitTemplate() {
            try {
                context.template()!!.parameterSetOverride =
                    context.template()!!.parameterSet.copy()
                context.destination().parameterSetOverride =
                    context.destination().parameterSet.copy()

                applyTemplateToDestination()

            } catch (e: Exception) {
                e.printStackTrace()
            }

            // The card switch and refreshes below run even when saving or applying threw, since
            // that error is only printed.
            showPreviewCard()

            mergeController.refresh()

            // A second refresh is queued through UtThread to run after the current one.
            UtThread.invokeLater {
                mergeController.refresh()
            }

            mergeController.resetModels()
            mergeController.resetView()
        }

        /**
         * The Template menu is disabled while the layout card is shown and enabled only with the
         * preview card.
         */
        private fun showLayoutCard() {
            cardLayout.show(cardPanel, LAYOUT_TAB)
            templateMenu.isEnabled = false
        }

        private fun showPreviewCard() {
            cardLayout.show(cardPanel, PREVIEW_TAB)
            templateMenu.isEnabled = true
        }

        override fun paintComponent(g: Graphics) {
            super.paintComponent(g)
        }

        /**
         * The root pane carries this panel and the menu bar, and showContent wraps it as the
         * dialog content.
         */
        fun createRootPane(): JRootPane {
            val rootPane = JRootPane()
            rootPane.contentPane.add(this)
            rootPane.jMenuBar = menuBar
            return rootPane
        }

        /**
         * Undo and redo use Z and Y with the platform's menu shortcut mask, and both go through
         * handleCommand.
         */
        private fun buildMenus() {
            val editMenu = JMenu(
                Messages.get("CUBI-0514")
            )
            editMenu.add(
                createMenuItem(
                    Messages.get("CUBI-0129"), UNDO_COMMAND, KeyEvent.VK_Z, PlatformUtil.menuShortcutMask()
                )
            )
            editMenu.add(
                createMenuItem(
                    Messages.get("CUBI-0130"), REDO_COMMAND, KeyEvent.VK_Y, PlatformUtil.menuShortcutMask()
                )
            )
            menuBar.add(editMenu)

            menuBar.add(templateMenu.jMenu)
        }

        /**
         * Every item built here dispatches its command string through handleCommand when chosen.
         */
        private fun createMenuItem(s: String, command: String, key: Int, modifiers: Int): JMenuItem {
            return UtMenu.createMenuItem(s, key, modifiers).apply { this.addActionListener { handleCommand(command) } }
        }

        /**
         * The apply item runs runMerge; the mapping item runs CommitAction through runSafely, so
         * the global key listener is detached while it runs.
         */
        private fun createMenu(): CMenu {
            val applyItem = CMenuItem(Messages.get("CUB3-3981"))
                .apply { this.addOnAction { runMerge() } }

            val mappingItem = CDlgMenuItem(TemplateMappingTableDialog.title)
                .apply { this.addOnAction { owner.runSafely(CommitAction(this@MainPanel)) } }

            val templateMenu = CMenu(
                Messages.get("CUBI-0795")
            )
            templateMenu.unaryPlus(applyItem)
            templateMenu.unaryPlus(mappingItem)
            return templateMenu
        }

        /**
         * Does nothing unless merge is active; a null or empty dialog result adds nothing and does
         * not reapply.
         */
        fun onImportMappings() {
            if (!isMergeEnabled) {
                return
            }

            val mappings = TemplateMappingTableDialog.show(owner, context) ?: return
            if (mappings.isEmpty()) {
                return
            }

            context.mappings().addAll(mappings)

            applyTemplateToDestination()
        }

        /**
         * Needs merge active and at least one mapping entry, then a confirmation; only then are
         * all mappings cleared and the template reapplied.
         */
        private fun runMerge() {
            if (!isMergeEnabled) {
                return
            }

            if (!context.mappings().hasEntries()) {
                return
            }

            if (!(("${Messages.get("CUB3-3982")}")).let { UUOption.confirm(it) }) {
                return
            }

            context.mappings().clear()

            applyTemplateToDestination()
        }

        init {
            layoutTab.putClientProperty("JButton.buttonType", "tab")
            previewTab.putClientProperty("JButton.buttonType", "tab")

            context.parameterMapping().apply {
                // Copies the mapped value into the template parameter with the changed id; ids
                // with no template parameter or no mapped value are skipped.
                this.onChange = { id, _, _ ->
                    context.template()!!.parameterSet.parameters
                        .firstOrNull { it.id == id }
                        ?.let { parameter ->
                            context.parameterMapping().getValue(id)?.let { parameter.value = it }
                        }
                }
                // On reset, each template parameter takes its mapped value where one exists and
                // keeps its current value otherwise.
                this.onReset = {
                    for (parameter in context.template()!!.parameterSet.parameters) {
                        context.parameterMapping().getValue(parameter.id)?.let { parameter.value = it }
                    }
                }
            }


            // This assigns the outer lateinit controller, after which zoom, isAutoFit and
            // fitToWindow can be used.
            controller = LayoutPanel(context, owner, panels, mergeController)

            // The ButtonGroup keeps exactly one tab selected at a time.
            val radioGroup = ButtonGroup().apply {
                add(layoutTab)
                add(previewTab)
            }

            // setSelected fires no action event, so restoreParameters does not run at start; the
            // listeners are added only afterwards.
            layoutTab.setSelected(true)
            // Clicking a tab that is already selected fires its action again, so each preview
            // click repeats commitTemplate.
            layoutTab.addActionListener { restoreParameters() }
            previewTab.addActionListener { commitTemplate() }
            applyButton.addActionListener { BrowserUtil.open(TemplateHelp.url()) }

            // These card names must match the ones passed to cardLayout.show in showLayoutCard and
            // showPreviewCard.
            cardPanel.add(controller, LAYOUT_TAB)
            cardPanel.add(mappingTable, PREVIEW_TAB)

            // Starts on the layout card, which also leaves the Template menu disabled.
            showLayoutCard()
            buildMenus()

            val centerPanel = JPanel(BorderLayout()).apply {
                add(JPanel(FlowLayout(FlowLayout.LEFT)).apply {
                    add(layoutTab)
                    add(previewTab)
                }, BorderLayout.CENTER)

                add(
                    JPanel(FlowLayout(FlowLayout.RIGHT)).apply {
                        add(iconButton.jButton)
                        add(applyButton)
                    },
                    BorderLayout.EAST
                )
            }

            val panel = this
            panel.layout = BorderLayout()
            panel.add(cardPanel, BorderLayout.CENTER)
            panel.add(centerPanel, BorderLayout.NORTH)
            // Clearing opacity on the whole tree lets the parent's background show through every
            // sub-panel.
            UtSwing.setOpaqueRecursively(panel, false)
        }
    }

    companion object {

        /**
         * The same strings label the menu items and select the branch in handleCommand.
         */
        val UNDO_COMMAND: String = "CMD_UNDO"
        val REDO_COMMAND: String = "CMD_REDO"
        private val LAYOUT_TAB: String = "TAB_LAYOUT"
        private val PREVIEW_TAB: String = "TAB_PREVIEW"

        //////////////////////////////////////////////////////////////////////
        // Property
        //////////////////////////////////////////////////////////////////////

        var templateFile: File? = null

        /**
         * Companion properties are shared across all controller instances in the process.
         */
        var template: ModelTemplate? = null

        //////////////////////////////////////////////////////////////////////
        // Components
        //////////////////////////////////////////////////////////////////////

        val PLAY_ICON: CIcon = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/Play_24x24_Default.png"))

        val STOP_ICON: CIcon = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/Stop_24x24_Default.png"))

        private val SETTINGS_ICON: CIcon = HiDPIUtils.createIcon(ResolutionImageSet("image/icons/Setting_24x24_Default.png"))

        /**
         * Unpacks the bundled template_mtn.zip resource into the given file; any error is printed,
         * not thrown.
         */
        fun extractTemplateMotions(file: File) {
            try {
                UtZip.extract(UtURL.getResource(Resources.base(), "template_mtn.zip").openStream(), file, false)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * Shows a warning only in the form animation view; without a model view, a modeling
         * document or the modeling edit mode it returns silently.
         */
        fun open(pack: CECompletePack, frame: CFrame) {
            if (pack.currentViewContext is CEViewContext_FormAnimationView) {
                UUOption.showWarningOnFrame(Messages.get("CUB3-2246"))
                return
            }

            val source = (pack.currentViewContext as? ModelViewContext)?.model?.source ?: return
            val document = pack.currentDoc as? CModelingDocument ?: return
            if (document.currentEditMode != document.editMode_modeling) {
                return
            }

            TemplateCatalog.Cache.clear()
            showCopyrightAnnounceIfNeed()

            // Only art meshes from the selection are kept: with three selected objects, two of
            // them art meshes, those two become targets; with none, every art mesh of the model
            // does.
            val selectedMeshes = document.editMode_modeling.selector.selectedObjects
                .filterIsInstance<CArtMeshSource>()
            runTemplateDialog(
                source, pack, document, frame, selectedMeshes,
                selectedMeshes.ifEmpty { source.allArtMeshes }
            )
        }

        private fun showCopyrightAnnounceIfNeed() {
            val message = Messages.get("CUB3-3919")
            val title = Messages.get("CUB3-3920")
            // The fixed key makes this notice appear only once.
            UUOption.showNoticeOnce(message, title, "_TempalteUI_Main_showCopyRightAnnounceIfNeed", true)
        }

        private fun runTemplateDialog(
            source: CModelSource,
            pack: CECompletePack,
            document: CModelingDocument,
            frame: CFrame,
            selectedMeshes: List<CArtMeshSource>,
            targetMeshes: List<CArtMeshSource>
        ) {
            val textureManager = source.textureManager
            textureManager.isTextureInputModelImageMode == false
            // Texture input is switched to model image before the session is built from the
            // source.
            textureManager.changeModelTextureInput_toModelImage()

            // The session identifies target meshes by their guids, not by object references.
            val session = TemplateSession(source, targetMeshes.map { it.guid })
            if (TemplateApplyController(session).showDialog(frame)) {
                // The edit is opened here and closed in endEdit below, so mapping entries and
                // merge settings are read at the moment the dialog closes.
                // The destination meshes the template gave no mesh to are left as they are.
                val result = session.destination().merge(
                    document.editMode_modeling.beginEdit("apply template exe"),
                    session.pairSet.unpairedDestinations,
                    TemplateMergeSetting.getInstance()
                )

                // Reselect the meshes that were selected before, found by id in the result
                val selectedIds = selectedMeshes.map { it.id }
                // With selected ids a and b but only a in the result, only a is reselected; ids
                // absent from the result are dropped.
                val resultMeshes = result.allArtMeshes.filter { selectedIds.contains(it.id) }
                // Clearing first means the new selection replaces the old one instead of adding to
                // it.
                document.editMode_modeling.selector.clearSelection()
                document.editMode_modeling.selector.setSelection(resultMeshes.map { it.selection })

                // Inside endEdit the result is set up, verified and its instances updated before
                // the pack's selection, palettes, parameters, inspector, canvas and 3D rotation
                // are refreshed in that order.
                document.editMode_modeling.endEdit {
                    result.setup()
                    result.verify(true)
                    result.updateModelInstances()
                    pack.updateManager.updateSelectionBySelectorSelected(updateInspector = false)
                    pack.updatePartPalette()
                    pack.updateDeformerPalette()
                    pack.updateParameter(true)
                    pack.updateInspector()
                    pack.repaintCanvas()
                    Rotate3dUpdater.update()
                }
            }
        }
    }
}
