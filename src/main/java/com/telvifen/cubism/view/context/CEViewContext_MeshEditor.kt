/*
 * Sets up a view context for editing the art meshes of a modeling document. The constructor sizes
 * the camera's document area, sets view margins for the OK and Cancel buttons, attaches a parent
 * entity for mesh entities to the scene graph, registers camera and mesh-editor actions, and adds
 * the buttons. internal_setEditMode keeps the mode in editMode_meshEdit only when it is a
 * CModelingEditMode_MeshEditor and enables or disables both buttons to match. Input goes through
 * decideAction to the action manager and then triggers a repaint, while each render pass calls
 * updateScene to redraw mesh selections. The flag debug_actionInitialized lives in the companion
 * object, so clearing it through __rebelReload or reinitAction affects every instance.
 */
package com.telvifen.cubism.view.context

import app.text.Messages
import com.telvifen.cubism.ActionIds
import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.cubism.doc.model.drawable.artMesh.CArtMeshSource
import com.telvifen.cubism.doc.model.drawable.artMesh.DrawEntity_EditableMesh
import com.telvifen.cubism.doc.model.extension.textureInput.CTextureInputExtension
import com.telvifen.cubism.doc.modeling.CModelingDocument
import com.telvifen.cubism.doc.modeling.CModelingEditMode_MeshEditor
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.cubism.view.context.action.action_meshEditor.MeshEditorActions
import com.telvifen.cubism.view.context.action.camera.ArcAroundActionGroup
import com.telvifen.cubism.view.context.action.camera.CameraActions
import com.telvifen.cubism.view.context.action.camera.RotateActionGroup
import com.telvifen.cubism.view.context.action.camera.ScaleActionGroup
import com.telvifen.cubism.view.context.action.camera.WheelActions
import com.telvifen.cubism.view.context.actionManager.ActionContext
import com.telvifen.cubism.view.context.actionManager.ActionPack
import com.telvifen.cubism.view.context.guiEntity.GButtonEntity
import com.telvifen.doc.IEditMode
import com.telvifen.graphics3d.RenderContext
import com.telvifen.graphics3d.editableMesh.GEditableMesh2
import com.telvifen.graphics3d.entity.Entities
import com.telvifen.graphics3d.entity.GEntity
import com.telvifen.graphics3d.geometry.GImageEntity
import com.telvifen.graphics3d.type.GRectF
import com.telvifen.inspector.BooleanDef
import com.telvifen.inspector.HideInInspector
import com.telvifen.inspector.inspectorTree.ListTreeAccess
import com.telvifen.inspector.inspectorTree.TreeSelector
import com.telvifen.type.CArrayList
import com.telvifen.type.CInsets
import com.telvifen.type.CPoint
import com.telvifen.type.CSize
import com.telvifen.ui.event.CInputEvent
import com.telvifen.ui.menu.CMenu
import com.telvifen.ui.menu.CMenuItem
import com.telvifen.ui.menu.CSeparatorMenuItem
import com.telvifen.ui.menu.ContextMenu
import com.telvifen.util.DebugUtil
import com.telvifen.util.FontFactory
import com.telvifen.util.ResourceUtils
import com.telvifen.util.log.AppLogger

class CEViewContext_MeshEditor : CEViewContext {

    /**
     * Kotlin runs the property initializers after the super call and before this body, so
     * parentOfMeshes_entity, btnOk and btnCancel already exist here; the 1000x1000 size holds
     * until setup resets it to the model canvas pixel size.
     */
    constructor(doc: CModelingDocument, completePack: CECompletePack) : super(doc, completePack) {

        //-- カメラの最大・最小の設定 --
        setDocumentSize(CSize(1000, 1000))


        // ツールボタンのマージン設定
        cameraManager.setViewMarginPxOnComponent(CInsets(130, 100, 100, 100))


        //-- SceneGraph初期化 --
        Entities.add(sceneGraph.canvasEntity.getChildren(), parentOfMeshes_entity)


        // doc is an override with no initializer, so it must be assigned here; contextName and
        // both button handlers read it.
        this.doc = doc

        initAction()

        initGui()
    }


    @HideInInspector
    override var doc: CModelingDocument

    /**
     * Written only by internal_setEditMode, and null whenever the current edit mode is not a
     * mesh-editor mode.
     */
    var editMode_meshEdit: CModelingEditMode_MeshEditor? = null

    fun getEditDataList(): List<CModelingEditMode_MeshEditor.EditData>? {
        // The non-null assertion throws NullPointerException if this is called while no
        // mesh-editor mode is set.
        return this.editMode_meshEdit!!.editDataList
    }
    /**
     * メッシュを親とするentity
     */
    val parentOfMeshes_entity: GEntity = GEntity("MeshEdit Entity")
    /**
     * Iterated by updateSelectionDraw on every render and cleared by setup.
     */
    val imageAndMeshEntities = CArrayList<ImageAndMeshEntity>()

    /**
     * Reads and writes the shared companion flag; setting it to false makes the next
     * developer-mode updateScene clear and re-register all actions.
     */
    @BooleanDef(name = "#-#Actionの再構築", debugOnly = true)
    var reinitAction: Boolean
        get() = debug_actionInitialized
        set(v) {
            debug_actionInitialized = v
        }

    /**
     * Adds the image entity and then the selection entity as its own children, in that order, so
     * both sit under this one scene-graph node.
     */
    class ImageAndMeshEntity(name: String, val artMeshSource: CArtMeshSource, val editingMesh: GEditableMesh2, val imageEntity: GImageEntity, val meshSelectionEntity: DrawEntity_EditableMesh)
        : GEntity(name) {

        init {
            Entities.add(children, imageEntity)
            Entities.add(children, meshSelectionEntity)
        }
    }


    //-- edit members --
    val btnOk = GButtonEntity("OK", FontFactory.instance.dialogFont(18), GRectF(10f, 100f, 80f, 24f))
    val btnCancel = GButtonEntity("Cancel", FontFactory.instance.dialogFont(18), GRectF(10f, 126f, 80f, 24f))

    /**
     * Uses the document file's name without extension when the document has a file, otherwise the
     * model name.
     */
    override val contextName: String
        get() {
            val file = doc.file
            return if (file != null) {
                file.nameWithoutExtension
            } else {
                doc.modelName
            }

        }

    /**
     * Both handlers end the mesh edit mode through completePack with this doc; OK passes true as
     * the second argument and Cancel passes false, and both pass true as the third.
     */
    fun initGui() {
        val objectsOnComponent = sceneGraph.objectsOnComponent

        Entities.add(objectsOnComponent.children, btnOk)
        Entities.add(objectsOnComponent.children, btnCancel)


        btnCancel.setOnAction { entity ->

            AppLogger.instance.info("Cancel")
            // TODO 編集元に変更破棄を指示する適切なユースケースを実装する
            completePack.endMeshEditMode__testImpl(doc, false, true)
        }
        btnOk.setOnAction { entity ->
            AppLogger.instance.info("OK!")
            // TODO 編集元にメッシュの変更を指示する適切なユースケースを実装する
            completePack.endMeshEditMode__testImpl(doc, true, true)
        }
    }


    /**
     * Registers six action sets in this order; after clearActions it can run again to rebuild
     * them, and it sets the shared flag so updateScene does not repeat the rebuild.
     */
    internal fun initAction() {
        actionManager.plusAssign(CameraActions)
        actionManager.plusAssign(WheelActions)
        actionManager.plusAssign(RotateActionGroup)
        actionManager.plusAssign(ScaleActionGroup)
        actionManager.plusAssign(ArcAroundActionGroup)
        actionManager.plusAssign(MeshEditorActions)

        debug_actionInitialized = true
    }

    /**
     * A null event is replaced by CInputEvent.dummy so the ActionPack always gets an event, while
     * a null point is passed on unchanged.
     */
    override fun createActionPack(event: CInputEvent?, point: CPoint?): ActionPack {
        return ActionPack(completePack, this, event ?: CInputEvent.dummy, point)
    }

    /**
     * Only when a mesh-editor mode has a current model is that model made the current instance of
     * its source; otherwise nothing happens.
     */
    override fun activateView() {
        editMode_meshEdit?.getCurrentModel()?.let { model ->
            model.source.setCurrentInstance(model)
        }
    }

    override fun deactivateView() {}


    override fun internal_setEditMode(mode: IEditMode, tag: ViewContextTag?) {

        // The base class records every mode, including ones the cast below rejects.
        setCurrentEditMode(mode)
        editMode_meshEdit = mode as? CModelingEditMode_MeshEditor
        if (editMode_meshEdit != null) {
            btnOk.setButtonEnabled(true)
            btnCancel.setButtonEnabled(true)
        } else {
            btnOk.setButtonEnabled(false)
            btnCancel.setButtonEnabled(false)
        }
    }


    /**
     * Resizes the document area to the canvas pixels and drops the previous mesh children and list
     * before walking editDataList; with an empty list only these resets happen.
     */
    fun setup(modelSource: CModelSource, editDataList: List<CModelingEditMode_MeshEditor.EditData>) {
        setDocumentSize(CSize(modelSource.canvas.pixelWidth, modelSource.canvas.pixelHeight))

        parentOfMeshes_entity.getChildren().removeAll()
        imageAndMeshEntities.clear()
        var meshInIDocumentCoord = GRectF()

        for (editData in editDataList) {

            val artMeshSource = editData.artMeshSource
            val editableMesh = editData.editableMesh

            // -- テクスチャの取得 --
            val currentTextureInputData = artMeshSource.extensions.filterIsInstance<CTextureInputExtension>().firstOrNull()!!.currentTextureInputData!!
            throw UnsupportedOperationException("not implemented : ")
        }
    }


    override fun decideAction(actionContext: ActionContext, finish: Boolean) {
        // Any context that is not an ActionPack throws IllegalStateException naming its class.
        val aActionPack = actionContext as? ActionPack ?: throw IllegalStateException("Type mismatch" + actionContext::class.java)

        actionManager.decideAction(aActionPack, finish)

        // Repaints after every decision, whether or not finish is set.
        completePack.repaintCanvas()
    }

    @HideInInspector
    override val lastActionPack: ActionPack
        get() = _lastActionPack!! as ActionPack

    /**
     * 描画処理のために呼ばれる
     *
     * @param renderContext
     */
    override fun updateScene(renderContext: RenderContext) {
        val currentMillis = ResourceUtils.instance.currentNanoTime()
        val totalTime = (ResourceUtils.instance.elapsedMillis() / 1000.0).toFloat()

        // Runs on every render pass, before the developer-mode check.
        updateSelectionDraw()

        // debug
        if (DebugUtil.developerMode) {
            // Since the flag is shared, only the first instance rendered after a reset rebuilds
            // its actions, because initAction sets the flag back to true for all instances.
            if (!debug_actionInitialized) {
                AppLogger.instance.info("re init actions")
                actionManager.clearActions()
                initAction()
            }
        }
    }


    /**
     * Does nothing unless the developer setting enables mesh selection drawing.
     */
    private fun updateSelectionDraw() {
        if (!developSetting.isMeshSelectionDrawEnabled()) {
            return
        }


        val imgEntity = parentOfMeshes_entity.traverseAll().filterIsInstance<ImageAndMeshEntity>().firstOrNull()

        run {
            // 全メッシュ通しての描画インデックス
            var drawIndex = 0
            // Every edit data entry is drawn through each entity's selection entity, and drawIndex
            // keeps counting across entities: two entities with three entries each get indices 0
            // to 5.
            for (imageEntity in imageAndMeshEntities) {
                val entity = imageEntity.meshSelectionEntity

                val editDataList = editMode_meshEdit?.editDataList
                if (editDataList == null) {
                    // With no mesh-editor mode, each entity is drawn disabled and its edit data is
                    // skipped.
                    entity.updateAsDisabled()
                    continue // TODO 無効状態を表現する適切な方法を考える
                }

                for (editData in editDataList) {
                    // The assertion throws NullPointerException if an entry has no editable mesh.
                    val editingMesh = editData.editableMesh!!

                    val style = (if (editMode_meshEdit != null) {
                        DrawEntity_EditableMesh.activeStyle()
                    } else {
                        DrawEntity_EditableMesh.inactiveStyle()
                    })

                    entity.update(lastActionPack, editData.artMeshSource, editingMesh, editingMesh.getSelection(), style, drawIndex++)
                }
            }
        }
    }

    override fun updateBoundingBox() {
    }


    /**
     * The actionContext argument is not used; the menu is built from lastActionPack, which is
     * prepared for the popup first.
     */
    override fun popupContextMenu(actionContext: ActionContext) {
        val aActionPack = lastActionPack
        aActionPack.prepareForPopup()

        val menu = ContextMenu()
        run {
            menu.appendItem(CMenu(Messages.instance.translate("CUB3-0568")))
            run {
                val it = CMenuItem(Messages.instance.translate("CUBI-0401"))
                it.setShortcut("Ctrl+D")
                menu.appendItem(it)
            }
            // Submenu of three subdivision commands, each sent to completePack as an action id
            // when chosen.
            run {
                val it = CMenu(Messages.instance.translate("CUBI-0382"))
                run {
                    val item = CMenuItem(Messages.instance.translate("CUBI-0382")) { event -> completePack.actionPerformed(ActionIds.instance.subdivideMeshInto4()) }

                    with(it) { +item }
                }
                run {
                    val item = CMenuItem(Messages.instance.translate("CUBI-0384")) { event -> completePack.actionPerformed(ActionIds.instance.subdivideMeshInto9()) }

                    with(it) { +item }
                }
                run {
                    val item = CMenuItem(Messages.instance.translate("CUBI-0383")) { event -> completePack.actionPerformed(ActionIds.instance.subdivideMeshInto16()) }

                    with(it) { +item }
                }
                menu.appendItem(it)
            }
            // Submenu of three mesh reflection commands, sent the same way.
            run {
                val it = CMenu(Messages.instance.translate("CUBI-0548"))
                run {
                    val item = CMenuItem(Messages.instance.translate("CUBI-0385")) { event -> completePack.actionPerformed(ActionIds.instance.reflectMeshHorizontally()) }

                    with(it) { +item }
                }
                run {
                    val item = CMenuItem(Messages.instance.translate("CUBI-0387")) { event -> completePack.actionPerformed(ActionIds.instance.reflectMeshBothWays()) }

                    with(it) { +item }
                }
                run {
                    val item = CMenuItem(Messages.instance.translate("CUBI-0386")) { event -> completePack.actionPerformed(ActionIds.instance.reflectMeshVertically()) }

                    with(it) { +item }
                }
                menu.appendItem(it)
            }
            menu.appendItem(CMenu(Messages.instance.translate("CUB3-0360")))
            menu.appendItem(CMenuItem(Messages.instance.translate("CUBI-0409")))
            menu.appendItem(CSeparatorMenuItem())
            // View commands that fit the canvas to the window or focus on the selection.
            run {
                menu.appendItem(CMenuItem(Messages.instance.translate("CUB3-0565")) { event -> completePack.actionPerformed(ActionIds.instance.canvasFitToWindow()) })
            }
            run {
                menu.appendItem(CMenuItem(Messages.instance.translate("CUB3-0566")) { event -> completePack.actionPerformed(ActionIds.instance.canvasFocusSelection()) })
            }

            menu.appendItem(CSeparatorMenuItem())

            // Commands that hide, lock or show parts depending on the selection, followed by
            // delete.
            run {
                menu.appendItem(CMenuItem(Messages.instance.translate("CUBI-0369")) { event -> completePack.actionPerformed(ActionIds.instance.hideNotSelectedParts()) })
            }
            run {
                menu.appendItem(CMenuItem(Messages.instance.translate("CUBI-0370")) { event -> completePack.actionPerformed(ActionIds.instance.lockNotSelectedParts()) })
            }
            run {
                menu.appendItem(CMenuItem(Messages.instance.translate("CUBI-0371")) { event -> completePack.actionPerformed(ActionIds.instance.showOnlySelectedParts()) })
            }
            menu.appendItem(CMenuItem(Messages.instance.translate("CUBI-0135")) { event -> completePack.actionPerformed(ActionIds.instance.deleteCommandId()) })
            menu.appendItem(CSeparatorMenuItem())
            menu.appendItem(CMenuItem(Messages.instance.translate("CUBI-0328")))
            menu.appendItem(CMenu(Messages.instance.translate("CUBI-0526")))
        }

        // Shown at the mouse event's local position on the canvas widget, or at 0,0 when there is
        // no mouse event.
        menu.show(aActionPack.canvasView().widget(), aActionPack.mouseEvent()?.localX ?: 0, aActionPack.mouseEvent()?.localY ?: 0)
    }

    /**
     * Uses the superclass tree access for text and menus and copies its children with nulls
     * removed.
     */
    override val treeAccess: ListTreeAccess = object : ListTreeAccess(this) {

        override fun getText(selector: TreeSelector): String {
            return super@CEViewContext_MeshEditor.treeAccess.getText(selector)
        }

        override fun getChildren(selector: TreeSelector): List<Any?> {
            val children = CArrayList<Any>()

            // nullは無視されるため何も追加されない
            children.addAllNotNull(null)

            // The assertion throws NullPointerException if the superclass returns null children.
            val superChildren = super@CEViewContext_MeshEditor.treeAccess.getChildren(selector)!!
            children.addAll(superChildren.filterNotNull())

            return children
        }

        override fun canShowMenu(menu: ContextMenu, selector: TreeSelector): Boolean {
            return super@CEViewContext_MeshEditor.treeAccess.canShowMenu(menu, selector)
        }
    }

    companion object {
        /**
         * Shared by every instance and false at class load, so the first developer-mode render
         * after load also rebuilds actions unless a constructor's initAction has already set it.
         */
        private var debug_actionInitialized: Boolean = false

        fun setActionInitialized(v: Boolean) {
            debug_actionInitialized = v
        }

        /**
         * アクションの再初期化
         */
        @JvmStatic
        fun __rebelReload() {
            // Clears the shared flag so the next developer-mode render rebuilds actions;
            // @JvmStatic lets Java call it as a static method.
            setActionInitialized(false)
        }
    }
}
