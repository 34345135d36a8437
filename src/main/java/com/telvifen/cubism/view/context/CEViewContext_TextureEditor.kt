/*
 * Lays out everything a modeling document's texture manager holds (raw images, model image groups,
 * texture atlases and textures) as one scrollable canvas of framed images with clickable title
 * buttons. The constructor attaches four parent entities under the scene graph's canvas entity,
 * wraps the inherited inspector tree access and registers the camera and view action groups.
 * setup() clears those parents and rebuilds their children from the document. Each section moves
 * shared left/top cursors and grows one shared GRectF, so every section starts below the previous
 * one and the final bounds give documentSize. Input reaches the action manager as ActionPack
 * objects, and in developer mode updateScene re-registers the actions after the shared debug flag
 * is cleared.
 */
package com.telvifen.cubism.view.context

import com.telvifen.cubism.doc.model.texture.CTextureImage
import com.telvifen.cubism.doc.model.texture.ImageEntityFactory
import com.telvifen.cubism.doc.model.texture.modelImage.CModelImage
import com.telvifen.cubism.doc.model.texture.textureAtlas.CTextureAtlas
import com.telvifen.cubism.doc.modeling.CModelingDocument
import com.telvifen.cubism.doc.modeling.CModelingEditMode_TextureEditor
import com.telvifen.cubism.doc.modeling.editor.Editor_Texture
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.cubism.view.context.action.ViewActions
import com.telvifen.cubism.view.context.action.camera.ArcAroundActionGroup
import com.telvifen.cubism.view.context.action.camera.CameraActions
import com.telvifen.cubism.view.context.action.camera.RotateActionGroup
import com.telvifen.cubism.view.context.action.camera.ScaleActionGroup
import com.telvifen.cubism.view.context.action.camera.WheelActions
import com.telvifen.cubism.view.context.actionManager.ActionContext
import com.telvifen.cubism.view.context.actionManager.ActionPack
import com.telvifen.cubism.view.context.guiEntity.GButtonEntity
import com.telvifen.doc.IEditMode
import com.telvifen.graphics.HiDPIUtils
import com.telvifen.graphics.ResolutionImageSet
import com.telvifen.graphics3d.RenderContext
import com.telvifen.graphics3d.geometry.GBoxLineEntity
import com.telvifen.graphics3d.geometry.GImageEntity
import com.telvifen.graphics3d.geometry.GTextEntity
import com.telvifen.graphics3d.entity.GEntity
import com.telvifen.graphics3d.texture.GTexture2D
import com.telvifen.graphics3d.type.GRectF
import com.telvifen.inspector.BooleanDef
import com.telvifen.inspector.HideInInspector
import com.telvifen.inspector.InspectableClass
import com.telvifen.inspector.inspectorTree.ListTreeAccess
import com.telvifen.inspector.inspectorTree.TreeSelector
import com.telvifen.type.CArrayList
import com.telvifen.type.CColor
import com.telvifen.type.CFont
import com.telvifen.type.CInsets
import com.telvifen.type.CPoint
import com.telvifen.type.CSize
import com.telvifen.ui.FlatLaF.FlatLaFCommon
import com.telvifen.ui.event.CInputEvent
import com.telvifen.ui.menu.ContextMenu
import com.telvifen.ui.window.BoundsKeyManager
import com.telvifen.util.DebugUtil
import com.telvifen.util.FontFactory
import com.telvifen.util.ResourceUtils
import com.telvifen.util.UUOption
import com.telvifen.util.log.AppLogger
import app.text.Messages

/**
 * The doc argument goes to CEViewContext and is also assigned to the lateinit override below in
 * init, which is what contextName and setup read.
 */
class CEViewContext_TextureEditor(doc : CModelingDocument, completePack : CECompletePack) : CEViewContext(doc, completePack)
{
	companion object
	{
		// Lives in the companion, so every instance shares it: initAction sets it to true, and
		// clearing it through __rebelReload or the inspector toggle makes updateScene rebuild the
		// actions.
		var debug_actionInitialized : Boolean = false

		/** 全体共通の色 */
		private val color_border : CColor = CColor(FlatLaFCommon.theme.border())
		// These colors are read from the FlatLaF theme once, when the companion is initialized.
		private val color_highlight : CColor = CColor(FlatLaFCommon.theme.highlight())
		private val color_orange : CColor = CColor(FlatLaFCommon.theme.orange())
		private val color_black : CColor = CColor(FlatLaFCommon.theme.black())

		/** アイコン */
		val icon_zoom_plus = HiDPIUtils.createIcon(ResolutionImageSet(
			"image/icons/ZoomPlus_24x24_Default.png"))
		val icon_zoom_minus = HiDPIUtils.createIcon(ResolutionImageSet(
			"image/icons/ZoomMinus_24x24_Default.png"))
		val icon_camera_overall = HiDPIUtils.createIcon(ResolutionImageSet(
			"image/icons/FitToScreen_24x24_Default.png"))
		val icon_center_canvas = HiDPIUtils.createIcon(ResolutionImageSet(
			"image/icons/CenterCanvas_24x24_Default.png"))
		val icon_camera_11 = HiDPIUtils.createIcon(ResolutionImageSet(
			"image/icons/OneByOneScreen_24x24_Default.png"))


		/**
		 * デバック項目の機能を初期化する
		 */
		@JvmStatic
		fun __rebelReload()
		{
			// Only clears the flag; the rebuild happens on the next updateScene that runs in
			// developer mode.
			debug_actionInitialized = false
		}
	}


	/**
	 * Assigned in init; reading it before that assignment throws
	 * UninitializedPropertyAccessException.
	 */
	@HideInInspector
	override lateinit var doc : CModelingDocument

	override val contextName : String
		get()
		{
			// Uses the saved file's base name when there is a file (a file named sample.model
			// gives "sample") and falls back to modelName when file is null.
			return doc.file?.nameWithoutExtension ?: doc.modelName
		}

	/**
	 * Holds the mode only when it is a texture editor mode; internal_setEditMode leaves it null
	 * for any other mode.
	 */
	var editMode_textureEditor : CModelingEditMode_TextureEditor? = null


	// Entity
	val parentOfRawImages_entity = GEntity("RawImages Entity")
	/**
	 * These parents are attached once in init; setup only replaces their children, so the parents
	 * themselves stay in the scene graph.
	 */
	val parentOfModelImages_entity = GEntity("ModelImage Entity")
	val parentOfAtlas_entity = GEntity("Atlas Entity")
	val parentOfTexture_entity = GEntity("Textures Entity")

	/**
	 * Declared without an initializer and assigned exactly once in init.
	 */
	override val treeAccess : ListTreeAccess

	/** デバック用： アクションの再構築 */
	@BooleanDef(name = "#-#Actionの再構築", debugOnly = true)
	var reinitAction : Boolean
		get() = debug_actionInitialized
		set(v)
		{
			// Writes the shared companion flag, so toggling it on one context affects every
			// instance.
			debug_actionInitialized = v
		}


	init {
		// This is only the starting size; setup replaces it with the canvas size and then with the
		// laid-out bounds.
		this.documentSize = CSize(1000, 1000)
		this.cameraManager.setViewMarginPxOnComponent(CInsets(50, 20, 20, 20))

		val root = this.sceneGraph.canvasEntity.children
		root.add(this.parentOfRawImages_entity)
		root.add(this.parentOfModelImages_entity)
		root.add(this.parentOfAtlas_entity)
		root.add(this.parentOfTexture_entity)

		// Inspector初期化
		this.treeAccess = object : ListTreeAccess(this@CEViewContext_TextureEditor) {
			// super@ reaches the parent's treeAccess, not this override, so text and menus behave
			// as in CEViewContext.
			override fun getText(f: TreeSelector): String {
				return super@CEViewContext_TextureEditor.treeAccess.getText(f)
			}

			override fun getChildren(f: TreeSelector): List<Any> {
				val children = CArrayList<Any>()
				children.addAllNotNull(null)
				// The !! throws if the inherited access returns null, and any null entries are
				// filtered out before they are returned.
				children.addAll(super@CEViewContext_TextureEditor.treeAccess.getChildren(f)!!.filterNotNull())
				return children
			}

			override fun canShowMenu(
				k: ContextMenu,
				f: TreeSelector
			): Boolean {
				return super@CEViewContext_TextureEditor.treeAccess.canShowMenu(k, f)
			}
		}

		// Must run before anything reads doc; it comes after treeAccess is built and before the
		// actions are registered.
		this.doc = doc

		//: アクションの用意
		initAction()

		//: GUIを定義
		initGui()
	}

	fun initGui()
	{

	}

	// アクションの用意
	internal fun initAction() {
		// The same instance singletons are added on each call; updateScene calls clearActions
		// before calling this again.
		actionManager += CameraActions.instance
		actionManager += WheelActions.instance
		actionManager += RotateActionGroup.instance
		actionManager += ScaleActionGroup.instance
		actionManager += ArcAroundActionGroup.instance
		actionManager += ViewActions.instance

		//: アクションのデバック用の用意
		debug_actionInitialized = true
	}

	override fun createActionPack(event: CInputEvent?, start: CPoint?): ActionPack {
		// A null event falls back to CInputEvent.dummy, so the pack never holds a null event.
		return ActionPack(this.completePack, this, event ?: CInputEvent.dummy, start)
	}


	override fun activateView() {

	}

	override fun deactivateView() {

	}

	override fun internal_setEditMode(m: IEditMode, tag: ViewContextTag?) {

		// The cast with as? never throws, because a non-texture mode just yields null.
		currentEditMode = m

		// TextureEditorを保持
		editMode_textureEditor = m as? CModelingEditMode_TextureEditor
	}

	fun setup()
	{
		val canvas = doc.modelSource
		// Every model image group frame uses this canvas size. documentSize is overwritten at the
		// end with the box size plus 2*(margin+offset)=800 on each axis, so a 3000x2000 box gives
		// 3800x2800.
		val canvasSize = CSize(canvas.canvas.pixelWidth, canvas.canvas.pixelHeight)

		// メインキャンバスサイズ
		this.documentSize = canvasSize

		// Layout spacing values: the first item starts at margin+offset = 400 on both axes, and
		// items in a row are gapX = 200 apart.
		val margin : Float = 200f
		val offset : Float = 200f
		val gapX : Float = 200f
		val titleOffsetY = 100f

		val font_h1 = FontFactory.dialogFont(64)
		val font_h2 = FontFactory.dialogFont(48)
		FontFactory.dialogFont(32)


		// Shared cursors that every section reads and advances; each section resets left and moves
		// top past the space already used.
		var left = 0f
		var top = 0f

		left = margin + offset
		top = margin + offset

		// 全体の範囲
		val box = GRectF()

		// 描画objsをクリア
		parentOfRawImages_entity.children.removeAll()
		// Clearing first lets setup run again (for example after an atlas is added) without
		// duplicating entities.
		parentOfModelImages_entity.children.removeAll()
		parentOfAtlas_entity.children.removeAll()
		parentOfTexture_entity.children.removeAll()

		// RawImage
		if (!canvas.textureManager.rawImages.isEmpty())
		{

			// Raw images go in a single row at the same top with no wrapping, unlike the later
			// sections.
			canvas.textureManager.rawImages.forEach { rawImage ->

				val image = rawImage.image
				val x = left
				val y = top

				// box accumulates every frame through buildRect and feeds the next section's top
				// and the final documentSize.
				val bounds = GRectF(x, y, image.width.F, image.height.F)
				box.buildRect(bounds)

				val imageEntity = ImageEntityFactory.create(image)
				imageEntity.transform.position.set(x, y, 0.0f)
				parentOfRawImages_entity.children.add(imageEntity)

				// 外枠
				parentOfRawImages_entity.children.add(GBoxLineEntity("Bounds Line", bounds, 0.0F, 1.0F, color_border))

				// 名前と大きさ表示
				parentOfRawImages_entity.children.add(createButton("${image.name}  ( ${image.width} x ${image.height}px )", font_h2, x, y - 2, true).apply {
					onAction = {
						AppLogger.info("hello")
					}
				})

				// The cursor advances by the image width plus the gap, so a 512-wide image at left
				// 400 moves the next one to 1112.
				left += image.width + gapX
			}

			// 外枠
			var rectBox = box.expand_new(offset)
			// The section frame is the union box grown by offset; its title button sits just above
			// the frame's corner.
			parentOfRawImages_entity.children.add(GBoxLineEntity("Bounds Line", rectBox, 0.0F, 1.0F, color_black))
			// Raw画像表示
			parentOfRawImages_entity.children.add(createButton(Messages.translate("CUB3-0598"), font_h1, rectBox.x, rectBox.y - 2, true).apply {
				onAction = {
					AppLogger.info("hello")
				}
			})

			left = margin + offset
			// The next section starts below the content so far; a box height of 1024 gives top =
			// 1024 + 400 + 600 + 100 = 2124.
			top = box.height.I + margin * 2 + offset * 3 + titleOffsetY
		}

		// CModelImage
		val box2 = GRectF()

		if (!canvas.textureManager.modelImageGroups.isEmpty())
		{

			// Every fourth group (index 4, 8, ...) starts a new row at left 400 and 400 below
			// box.maxY.
			canvas.textureManager.modelImageGroups.forEachIndexed { iGroup, group ->
				// 画像が多い場合は次段へ表示
				if (iGroup > 0 && iGroup % 4 == 0)
				{
					left = margin + offset
					top = box.maxY.I + margin * 2
				}

				val x = left
				val y = top

				// Group frames take the canvas size rather than any image size, so all groups are
				// the same size.
				val bounds = GRectF(x, y, canvasSize.width.F, canvasSize.height.F)
				box.buildRect(bounds)
				// box2 covers only this section for its outer frame, while box keeps growing over
				// every section.
				box2.buildRect(bounds)

				val dz = FloatArray(5)
				val spacing = 10f

				// The list is reversed, so with 3 images the last one gets z 0 and the first gets
				// z 20, spaced 10 apart.
				group.modelImages.reversed().forEachIndexed { i, modelImage ->
					// スタックして表示。数に応じて奥行きを変える
					parentOfModelImages_entity.children.add(createModelImageEntity(x, y, i * spacing, modelImage))
				}

				// 外枠
				parentOfModelImages_entity.children.add(GBoxLineEntity("Bounds Line", bounds, 0.0F, 1.0F, color_border))

				// 詳細表示
				val groupName = "[" + iGroup + "] " + group.groupName
				parentOfModelImages_entity.children.add(createButton(groupName, font_h2, x, y - 2, true).apply {
					onAction = {
						AppLogger.info("hello")
					}
				})

				// Advances by the canvas width plus the 200 gap.
				left += bounds.width + gapX
			}

			// 外枠
			var rectBox = box2.expand_new(offset)
			parentOfAtlas_entity.children.add(GBoxLineEntity("Bounds Line", rectBox, 0.0F, 1.0F, color_black))
			// タイトル表示
			parentOfRawImages_entity.children.add(createButton(Messages.translate("CUB3-0244"), font_h1, rectBox.x, rectBox.y - 2, true).apply {
				onAction = {
					AppLogger.info("hello")
				}
			})

			left = margin + offset
			top = box.height.I + margin * 2 + offset * 3 + titleOffsetY
		}

		// CTextureAtlas
		if (!canvas.textureManager.textureAtlases.isEmpty())
		{
			val box3 = GRectF()
			// Seeding both boxes with a 200x200 rect at the cursor anchors the section frame at
			// the current position.
			val initRect = GRectF(left, top, 200f, 200f)
			box.buildRect(initRect)
			box3.buildRect(initRect)

			canvas.textureManager.textureAtlases.forEachIndexed { i, atlas ->
				// 画像が多い場合は次段へ表示
				if (i > 0 && i % 4 == 0)
				{
					left = margin + offset
					top = box.maxY.I + margin * 2
				}

				val x = left
				val y = top

				// Each frame uses the atlas's own width and height; wrapping after every fourth
				// atlas works as in the group section.
				val bounds = GRectF(x, y, atlas.width.F, atlas.height.F)
				box.buildRect(bounds)
				box3.buildRect(bounds)

				// アトラス表示
				parentOfAtlas_entity.children.add(createTextureAtlasEntity(x, y, 0.0f, atlas))

				// 外枠
				parentOfAtlas_entity.children.add(GBoxLineEntity("Bounds Line", bounds, 0.0F, 1.0F, color_border))

				// 名前と大きさ表示
				parentOfAtlas_entity.children.add(createButton("[$i] ${atlas.name} ( ${atlas.width} x ${atlas.height}px )", font_h2, x, y - 2, true).apply {
					onAction = {
						AppLogger.info("hello")
					}
				})

				left += atlas.width + gapX
			}

			// 外枠
			val rectBox3 = box3.expand_new(offset + titleOffsetY, offset, offset, offset)
			// The first expand_new argument adds titleOffsetY, giving 300 on that side and 200 on
			// the other three, to leave room for the title.
			parentOfAtlas_entity.children.add(GBoxLineEntity("Bounds Line", rectBox3, 0.0F, 1.0F, color_black))
			// タイトル表示
			val titleButton = createButton(Messages.translate("CUB3-0599"), font_h1, rectBox3.x, rectBox3.y - 2, true).apply {
				onAction = {
					AppLogger.info("hello")
				}
			}
			// Added before the add button because that button is placed at titleButton.bounds.maxX
			// + 40.
			parentOfAtlas_entity.children.add(titleButton)
			// テクスチャアトラスの追加
			parentOfAtlas_entity.children.add(createButton(Messages.translate("CUB3-0600"), font_h2, titleButton.bounds.maxX + 40, rectBox3.y - 10, true).apply {
				// Shows the atlas option dialog; only when it returns true is the atlas added with
				// no auto insert, and then setup rebuilds the whole layout so the new atlas
				// appears.
				onAction = {
					val setting = Editor_Texture.TextureAtlasSetting.create(canvas)
					if (UUOption.showOptionDialog(Messages.translate("CUB3-0601"), setting, width = 400,
							boundsKey = BoundsKeyManager.Key.CEViewContext_TextureEditor))
					{
						Editor_Texture.addTextureAtlas(canvas, setting.textureName, setting.widthType.size,
							setting.heightType.size, Editor_Texture.TextureAtlasAutoInsertType.NONE)
						this@CEViewContext_TextureEditor.setup()
					}
				}
				// Set inside apply after createButton, so it replaces the highlight background
				// that createButton gives.
				normalBackgroundColor = color_orange
			})

			left = margin + offset
			// Moves the cursor below all content for the texture section, using the same formula
			// as the earlier sections.
			top = box.height.I + margin * 2 + offset * 3 + titleOffsetY
		}

		// Texture
		if (!canvas.textureManager.textureList.children.isEmpty())
		{
			// Seeds the section box at the cursor, the same way as the atlas section.
			val box3 = GRectF()
			val initRect = GRectF(left, top, 200f, 200f)
			box.buildRect(initRect)
			box3.buildRect(initRect)

			// Textures come from textureList.children and are placed, framed, labelled and wrapped
			// like the atlases.
			canvas.textureManager.textureList.children.forEachIndexed { i, texture ->
				// 画像が多い場合は次段へ表示
				if (i > 0 && i % 4 == 0)
				{
					left = margin + offset
					top = box.maxY.I + margin * 2
				}

				val x = left
				val y = top

				val bounds = GRectF(x, y, texture.width.F, texture.height.F)
				box.buildRect(bounds)
				box3.buildRect(bounds)

				// 画像表示
				parentOfTexture_entity.children.add(createImageEntity(x, y, texture))

				// 外枠
				parentOfTexture_entity.children.add(GBoxLineEntity("Bounds Line", bounds, 0.0F, 1.0F, color_border))

				// 名前と大きさ表示
				parentOfTexture_entity.children.add(createButton("[$i] ${texture.textureName} ( ${texture.width} x ${texture.height}px )", font_h2, x, y - 2, true).apply {
					onAction = {
						AppLogger.info("hello")
					}
				})

				left += texture.width + gapX
			}

			// 外枠
			val rectBox3 = box3.expand_new(offset + titleOffsetY, offset, offset, offset)

			// Frame around the texture section, enlarged on the title side like the atlas frame.
			parentOfTexture_entity.children.add(
				GBoxLineEntity("Bounds Line", rectBox3, 0f, 1f, color_black))
			// 画像表示タイトル
			parentOfTexture_entity.children.add(createButton(Messages.translate("CUB3-0602"), font_h1, rectBox3.x, rectBox3.y - 2, true).apply {
				onAction = {
					AppLogger.info("hello")
				}
			})
		}

		// セットおわり
		documentSize = CSize(box.width.I + margin.I * 2 + offset.I * 2, box.height.I + margin.I * 2 + offset.I * 2)
	}

	private fun createImageEntity(posX : Float, posY : Float, tex : CTextureImage): MyImageEntity
	{

		// Placement comes from regionImg alone, a rect at (posX, posY) sized to the texture; no
		// transform position is set.
		return MyImageEntity(entityName = tex.textureName, tex = tex.gTexture2d,
			regionImg = GRectF(posX,posY,tex.width.F,tex.height.F))
	}

	private fun createModelImageEntity(x : Float, y : Float, z : Float, mi : CModelImage): GEntity
	{
		// Passes z through, which the model image stacking uses as depth.
		return CModelImage.createEntity(mi, x, y, z)
	}

	private fun createTextureAtlasEntity(x : Float, y : Float, z : Float, texAtlas : CTextureAtlas): GEntity
	{
		// A wrapper entity at (x, y, z) holds one child per model image, and each child carries
		// that image's atlas-local position, Z rotation and scale.
		val entityTextureAtlas = GEntity("(textureAtlasWrapper1)")
		entityTextureAtlas.transform.position.setX(x)
		entityTextureAtlas.transform.position.setY(y)
		entityTextureAtlas.transform.position.setZ(z)

		texAtlas.modelImages.forEach { modelImage2 ->
			val mi = modelImage2.modelImage
			val entityTextureAtlas_childrenList = entityTextureAtlas.children

			// アトラス内のローカル変換
			val entityModelImage = GEntity("textureAtlasWrapper2)")
			val model2ATlasLocal = modelImage2.calcModelImageLocalToAtlasTransform().toGTransform2()

			entityModelImage.transform.position.setX(model2ATlasLocal.position.x)
			entityModelImage.transform.position.setY(model2ATlasLocal.position.y)
			entityModelImage.transform.eulerAngles.setZ(model2ATlasLocal.eulerAngle)
			entityModelImage.transform.scale.setX(model2ATlasLocal.scale.x)
			entityModelImage.transform.scale.setY(model2ATlasLocal.scale.y)

			// The !! throws if a model image in the atlas has no GL texture yet.
			val modelTex = mi.getGlTexture()!!
			val entityModelImage_childrenList = entityModelImage.children
			entityModelImage_childrenList.add(MyTextureAtlasEntity(entityName = mi.name, tex = modelTex,
				invertH = false, regionImg = GRectF(0f,0f,modelTex.width.F,modelTex.height.F)))
			entityTextureAtlas_childrenList.add(entityModelImage)
		}
		return  entityTextureAtlas
	}

	fun createButton(text: String, font: CFont, posX: Float, posY: Float, leftBottom: Boolean): GButtonEntity
	{
		// 名前表示
		val textSize = font.calcBounds(text).expand_new(20f, 20f)
		textSize.x = posX
		// With leftBottom the rect ends at posY, so a label 80 high passed y 398 gets y 318 and
		// sits just above a frame's top edge.
		textSize.y = if (leftBottom) posY - textSize.height else posY
		return GButtonEntity(text, font, textSize, CInsets(20, 20), false).apply {
			lineColor = color_black
			normalBackgroundColor = color_highlight
		}
	}

	private fun createText(str : String, height : Int, x : Float, y : Float): GTextEntity
	{

		var entityText = GTextEntity(str, FontFactory.dialogFont(height)).apply {
			// The position is set first and then the Y scale of -1 mirrors the text vertically.
			transform.position.set(x, y, 0f)

			// 上下反転
			transform.scale.set(1.0f, -1.0f, 1.0f)
		}
		return entityText
	}


	override fun decideAction(ctx: ActionContext, flag: Boolean) {
		// Only ActionPack contexts are accepted; anything else throws, naming its class.
		if (ctx !is ActionPack) throw IllegalStateException("Type mismatch${ctx.javaClass}")

		// 確定
		actionManager.decideAction(ctx, flag)

		// Repaints after every decision so the result appears at once.
		completePack.repaintCanvas()
	}

	/**
	 * The !! throws before any pack exists, and the cast throws if the stored pack is not an
	 * ActionPack.
	 */
	@HideInInspector
	override val lastActionPack: ActionPack
		get() = _lastActionPack!! as ActionPack

	override fun updateScene(context: RenderContext) {
		// 経過時間を計算
		ResourceUtils.updateTime()
		val elapsedTime = (ResourceUtils.elapsedMillis() / 1000.0).F

		// 選択範囲描画
		updateSelectionDraw()

		// initAction sets the flag back to true, so each clearing causes just one clearActions and
		// re-registration.
		if (DebugUtil.isDeveloperMode)
		{
			// !!: デバック用： 再初期化
			if (!debug_actionInitialized)
			{
				AppLogger.info("re init actions")
				actionManager.clearActions()

				// アクションの用意
				initAction()
			}
		}
	}

	/**
	 * 選択範囲描画
	 */
	private fun updateSelectionDraw() {
		//: gizmoの有効無効チェック
		if (!developSetting.gizmoEnabled) {
			return
		}

		//: グリッドがOFFの時は表示しない
		if (!appearanceSetting.grid_enabled) {
			return
		}

	}

	override fun updateBoundingBox() {

	}

	override fun popupContextMenu(actionManager : ActionContext) {
		// Ignores its parameter and uses the last stored action pack, so it throws when no pack
		// exists yet.
		lastActionPack.showMenu()

		if (DebugUtil.isDeveloperMode) {
			AppLogger.info(Messages.translate("CUB3-1042"))
		}
	}

	/**
	 * Member extensions usable only inside this class; Float.I truncates toward zero (2.9 gives 2,
	 * -2.9 gives -2).
	 */
	val Float.I: Int get() = this.toInt()
	val Int.F: Float get() = this.toFloat()
	val Double.F: Float get() = this.toFloat()
	val Float.F: Float get() = this


	class MyImageEntity(entityName : String = "Image Entity", tex : GTexture2D, invertH : Boolean = false, regionImg : GRectF? = null)
		: GImageEntity(entityName, tex, invertH, regionImg)

	//: アトラス内におけるテクスチャをGImageEntityとして描画
	class MyTextureAtlasEntity(entityName : String = "TextureAtlas Entity", tex : GTexture2D, invertH : Boolean = false, regionImg : GRectF? = null)
		: GImageEntity(entityName, tex, invertH, regionImg)

	@InspectableClass
	enum class SizeType(val size: Int)
	{
		/**
		 * Powers of two from 32 to 16384, each holding its pixel size.
		 */
		S32(32),
		S64(64),
		S128(128),
		S256(256),
		S512(512),
		S1024(1024),
		S2048(2048),
		S4096(4096),
		S8192(8192),
		S16384(16384)
		;

		companion object
		{
			fun fromSize(size: Int): SizeType
			{
				// first throws NoSuchElementException when no entry matches, for example
				// fromSize(100).
				return SizeType.values().first {
					it.size == size
				}
			}
		}

		override fun toString(): String
		{
			// S512, for example, reads as "512 px".
			return "$size px"
		}
	}
}
