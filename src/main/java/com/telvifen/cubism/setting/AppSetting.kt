/*
 * Holds the editor's adjustable settings as one singleton tree, with nested objects and classes
 * grouping options by area: drawing, tools, deformers, animation, GUI, files and so on. Most
 * options read a stored value from UUConfig, with a fallback default, when their holder is built,
 * and their setters write new values back so they persist between runs. Other options keep no
 * field and delegate directly to static state in renderers, profilers or history classes. Each
 * group that implements ICTreeAccessible returns itself from its TreeAccess, and the inspector
 * annotations give each field its label, range, order or hidden state. Some setters also push the
 * change into the live UI through the nullable appCtrl, and only store the value while it is null.
 */
package com.telvifen.cubism.setting

import app.text.Messages
import com.telvifen.build.BuildFlags
import com.telvifen.cubism.CEAppCtrl
import com.telvifen.cubism.CECubismEditorApp
import com.telvifen.cubism.doc.animation.CSceneDocument
import com.telvifen.cubism.doc.model.deformer.rotation.RotationDeformer_DrawBone
import com.telvifen.cubism.doc.model.deformer.rotation.RotationDeformer_DrawNormal
import com.telvifen.cubism.doc.model.deformer.warp.WarpDeformer_Draw
import com.telvifen.cubism.doc.model.drawable.artMesh.DrawEntity_ArtMesh_Selection
import com.telvifen.cubism.doc.model.drawable.artMesh.DrawEntity_EditableMesh
import com.telvifen.cubism.doc.model.drawable.artMesh.subdivision.SubDivisionDef
import com.telvifen.cubism.doc.model.drawable.artPath.DrawEntity_ArtPath_Selection
import com.telvifen.cubism.doc.model.extension.warpBezier.WarpEditType
import com.telvifen.cubism.util.FileHistory
import com.telvifen.cubism.util.InhouseLicense
import com.telvifen.cubism.view.ModelUpdater
import com.telvifen.cubism.view.context.CEViewContext
import com.telvifen.cubism.view.context.CEViewContext_SceneView
import com.telvifen.cubism.view.context.boundingBox.ACBoundingBox
import com.telvifen.cubism.view.palette.project.InternalCtrl_ProjectPalette
import com.telvifen.cubism.view.palette.scene.parameterBookmark.adapters.CustomListKeyObject
import com.telvifen.cubism.view.palette.scene.parameterBookmark.parameterBookmarkContext
import com.telvifen.cubism.view.palette.tool.toolMode.ABrushSettingDefault
import com.telvifen.cubism.view.palette.tool.toolMode.BrushPresets
import com.telvifen.cubism.view.palette.tool.toolMode.BrushShapeType
import com.telvifen.cubism.view.palette.tool.toolMode.IBrushSetting
import com.telvifen.cubism.view.palette.tool.toolMode.deformBrush.DeformBrushSetting
import com.telvifen.cubism.view.palette.tool.toolMode.deformBrush.ExpansionBrushSetting
import com.telvifen.cubism.view.palette.tool.toolMode.deformBrush.ReshapeWarpDeformerBrushSetting
import com.telvifen.graphics.CImage
import com.telvifen.graphics.HiDPIUtils
import com.telvifen.graphics3d.component.GLineRenderer
import com.telvifen.graphics3d.material.GMaterial
import com.telvifen.graphics3d.rendering.RenderSystem
import com.telvifen.graphics3d.sceneGraph.GCanvasEntity
import com.telvifen.graphics3d.shader.GShader
import com.telvifen.graphics3d.type.GMatrix44
import com.telvifen.graphics3d.type.GVector3
import com.telvifen.graphics3d.type.GVector4
import com.telvifen.graphics3d.type.Matrix44Ex
import com.telvifen.graphics3d.view.glWrapper.GLJPanelWrapper
import com.telvifen.graphics3d.view.glWrapper.GlMode
import com.telvifen.inspector.BooleanDef
import com.telvifen.inspector.EnumDef
import com.telvifen.inspector.FloatArrayDef
import com.telvifen.inspector.FloatDef
import com.telvifen.inspector.HideInInspector
import com.telvifen.inspector.InspectableClass
import com.telvifen.inspector.InspectorStyle
import com.telvifen.inspector.IntArrayDef
import com.telvifen.inspector.IntDef
import com.telvifen.inspector.ObjectDef
import com.telvifen.inspector.inspectorTree.ICTreeAccessible
import com.telvifen.inspector.inspectorTree.ListTreeAccess
import com.telvifen.inspector.inspectorTree.TreeSelector
import com.telvifen.inspector.inspectorTree.TreeAccess
import com.telvifen.serialize.DontObfuscate
import com.telvifen.type.CColor
import com.telvifen.type.FilledIcon
import com.telvifen.ui.event.CAction
import com.telvifen.util.DebugUtil
import com.telvifen.util.MathUtil
import com.telvifen.util.UUConfig
import unnamed.FloatScaler

/**
 * Root singleton. Its property initializers run once, on first access to AppSetting, and construct
 * every nested group in declaration order. Each group reads its stored values from UUConfig at
 * that moment, so later edits to the config store are not seen by fields that were already loaded.
 */
object AppSetting : ICTreeAccessible {
    /**
     * Held in memory only. Nothing in this object reads it from or writes it to UUConfig, so it
     * starts at Beginner on every run until other code assigns it.
     */
    var userMode: UserMode = UserMode.Beginner

    val isUserMode_beginner: Boolean get() = userMode == UserMode.Beginner
    /**
     * The three checks below compare against UserMode's ordering with an inclusive >=. A mode
     * ordered after Expert therefore also passes isUserMode_expertOrHigher. Only
     * isUserMode_beginner tests for one exact mode.
     */
    val isUserMode_expertOrHigher: Boolean get() = userMode >= UserMode.Expert
    val isUserMode_userDebugOrHigher: Boolean get() = userMode >= UserMode.UserDebug
    val isUserMode_developer: Boolean get() = userMode >= UserMode.Developer


    /**
     * Starts null. Setters further down that refresh menus, canvases or bookmark labels reach the
     * UI only through ?. chains on this property. While it is unset, they store and persist the
     * value and skip the UI update.
     */
    var appCtrl: CEAppCtrl? = null


    /**
     * The order values rank the groups for the inspector. Several groups share 300, so their
     * relative order among themselves depends on how the inspector resolves ties.
     */
    @ObjectDef(order = 100)
    val draw = DrawSetting()

    /**
     * Unlike most neighbouring groups, this one has no ObjectDef annotation. It refers to the
     * ArtMesh singleton rather than to a new instance.
     */
    val artMesh = ArtMesh

    /**
     * Declared as var with the Deformer object's own type. The only value it can hold is that
     * singleton.
     */
    @ObjectDef(order = 110)
    var deformer: Deformer = Deformer

    @ObjectDef(order = 150)
    val animation = AnimationSetting()

    @ObjectDef(order = 200)
    val tool = ToolSetting()

    @ObjectDef(order = 300)
    val glue = GlueSetting()

    @ObjectDef(order = 300)
    val artPath = ArtPathSetting()

    /**
     * PasteSetting, ParamSetting and FileSetting do not implement ICTreeAccessible. They are still
     * annotated here like the tree-accessible groups.
     */
    @ObjectDef(order = 300)
    val parts = PasteSetting

    @ObjectDef(order = 300)
    val param = ParamSetting

    @ObjectDef(order = 350)
    val gui = GuiSetting()

    @ObjectDef(order = 351)
    val canvas = CanvasSetting()

    /** OpenGL設定 */
    @ObjectDef(order = 352)
    val gl = OpenGLSetting()

    @ObjectDef(order = 400)
    val file = FileSetting

    @ObjectDef(order = 500)
    val psdImportSetting = PsdImportSetting()

    @ObjectDef(order = 800)
    val developer = DeveloperSetting

    @ObjectDef(order = 900)
    val globalPerformanceSetting = GlobalPerformanceSetting()

    /**
     * The root node of the settings tree. getAccessObject hands back the AppSetting singleton
     * itself, so anything that walks the tree from here starts at this object's annotated
     * properties.
     */
    override val treeAccess: TreeAccess = object : TreeAccess(Messages.identity("エディタ設定")) {
        override fun getAccessObject(): Any {
            return this@AppSetting
        }
    }

    /**
     * Developer and debug switches, plus a few colours. Several entries are marked debugOnly. The
     * three colour properties persist themselves as strings under their own keys, and the rest are
     * either in-memory values or views onto static flags elsewhere.
     */
    object DeveloperSetting : ICTreeAccessible {

        val shimazakiSelection = TestShimazakiSetting

        @ObjectDef(order = 250)
        val test = TestSetting()

        @BooleanDef(debugOnly = true, order = 200)
        var useObfusctate = true

        @HideInInspector
        val profilerSetting = ProfilerSetting

        @BooleanDef(name = "##CUB3-0434", debugOnly = true, order = 300)
        var enableSGDraw = true

        /**
         * Has no backing field. Every read and write goes straight to GLJPanelWrapper, so the
         * value is shared with anything else using that wrapper and is not persisted here.
         */
        @EnumDef(name = "GL Debug", debugOnly = true, order = 301)
        var glMode: GlMode
            get() = GLJPanelWrapper.getGlMode()
            set(v) {
                GLJPanelWrapper.setGlMode(v)
            }


        @BooleanDef(name = "High Light Outside of Parent Deformer ")
        var highLightOutsideOfParentDeformer = false

        @BooleanDef(name = "Show Child Under Warp Deformer Ctrl-Mode")
        var showChildUnderWarpDeformerCtrlMode = true


        /**
         * Public constant, so other code can read or write the same stored child colour under an
         * identical key.
         */
        const val KEY_VIEW_DEFORMER_CHILD_COLOR = "ViewDeformerChildColor"

        /**
         * The starting value is the stored string passed through CColor.parse. When parse yields
         * null, the explicit CColor(1, 0, 0, 0.6) is used instead. The setter stores
         * color.toString(), which is parsed again on the next start.
         */
        @ObjectDef(name = "Color of Child Deformer Under Ctrl-Mode")
        var childColorUnderWarpDeformerCtrlMode: CColor =
                CColor.parse(UUConfig.get(KEY_VIEW_DEFORMER_CHILD_COLOR, "##99FF0000")) ?: CColor(1.0f, 0.0f, 0.0f, 0.6f)
            set(color) {
                field = color
                UUConfig.set(KEY_VIEW_DEFORMER_CHILD_COLOR, color.toString())
            }

        /** ユーザー指定の回転デフォーマの色 */
        private const val KEY_VIEW_ROTATION_DEFORMER_COLOR = "ViewRotationDeformerColor"

        /**
         * Same pattern as the child colour. The stored string is parsed, and a null result falls
         * back to a colour built from the same default string, so a blank or unparsable entry
         * still produces a colour.
         */
        @ObjectDef(name = "##CUB3-3094")
        var rotationDeformerUserColor: CColor =
                CColor.parse(UUConfig.get(KEY_VIEW_ROTATION_DEFORMER_COLOR, "#FF0000")) ?: CColor("#FF0000")
            set(color) {
                field = color
                UUConfig.set(KEY_VIEW_ROTATION_DEFORMER_COLOR, color.toString())
            }

        private const val KEY_VIEW_GRID_COLOR = "ViewGridColor"

        /**
         * The setter writes toString() of the new colour under KEY_VIEW_GRID_COLOR. That text is
         * what CColor.parse sees on the next construction.
         */
        @ObjectDef(name = "##CUB3-2102")
        var gridSelectColor: CColor = CColor.parse(UUConfig.get(KEY_VIEW_GRID_COLOR, "#808080")) ?: CColor("#808080")
            set(color) {
                field = color
                UUConfig.set(KEY_VIEW_GRID_COLOR, color.toString())
            }

        @BooleanDef(name = "High Light Deformer Child ")
        var highLightDeformerChild = false

        override val treeAccess: TreeAccess = object : TreeAccess(Messages.identity("開発設定(Test)")) {
            override fun getAccessObject(): Any {
                return this@DeveloperSetting
            }
        }


        /**
         * Every property in this group is a live view onto static flags in ModelUpdater,
         * CEViewContext or RenderSystem. Nothing is stored or persisted here, so toggling one
         * immediately changes the behaviour of that class for all callers.
         */
        object ProfilerSetting : ICTreeAccessible {

            override val treeAccess: TreeAccess = object : TreeAccess() {
                override fun getAccessObject(): Any {
                    return this@ProfilerSetting
                }
            }

            var profileModelUpdate: Boolean
                get() = ModelUpdater.getIsPerfLogEnable()
                set(v) {
                    ModelUpdater.setIsPerfLogEnable(v)
                }


            var profileViewContext: Boolean
                get() = CEViewContext.isProfileEnabled()
                set(v) {
                    CEViewContext.setProfileEnabled(v)
                }


            var profileRenderSystem: Boolean
                get() = RenderSystem.getIsProfiling()
                set(v) {
                    RenderSystem.setIsProfiling(v)
                }


            /**
             * Although labelled as a parameter-update optimization, this property reads and writes
             * ModelUpdater's keyform grid check flag.
             */
            @BooleanDef(name = "##CUB3-0436", order = 201)
            var optimizeUpdateParameter: Boolean
                get() = ModelUpdater.getIsUseKeyformGridCheck()
                set(f) {
                    ModelUpdater.setIsUseKeyformGridCheck(f)
                }

            /**
             * Maps directly to RenderSystem's clipping flag. Turning it off affects every render
             * that consults that flag, not only one view.
             */
            @BooleanDef(name = "##CUB3-0437", order = 202)
            var useClippingMask: Boolean
                get() = RenderSystem.getIsUseClipping()
                set(v) {
                    RenderSystem.setIsUseClipping(v)
                }
        }  // ProfilerSetting


        /**
         * A group with no settings of its own. It only exposes itself through TreeAccess.
         */
        object JoeSetting : ICTreeAccessible {

            override val treeAccess: TreeAccess = object : TreeAccess() {
                override fun getAccessObject(): Any {
                    return this@JoeSetting
                }
            }
        } // JoeSetting


        /**
         * Exposes itself through TreeAccess and owns one CAction, created when this object is
         * first accessed.
         */
        object SatokSetting : ICTreeAccessible {

            override val treeAccess: TreeAccess = object : TreeAccess() {
                override fun getAccessObject(): Any {
                    return this@SatokSetting
                }
            }

            val dumpDrawOrders = CAction(Messages.identity("描画順ダンプ")).apply {
                setOnAction { }
            }
        } // SatokSetting


        /**
         * Groups experimental rendering values: a colour holder, an image holder and a
         * directional-light description whose shader material is built lazily. Only the light
         * description and image holder are left visible to the inspector.
         */
        object TestShimazakiSetting : ICTreeAccessible {

            class PrimitiveBaseColor : ICTreeAccessible {
                @ObjectDef(order = 100)
                var primitiveObjColor: CColor = CColor(54, 72, 255)

                var こ_ん_に_ち_は: String = "hello"

                override val treeAccess: TreeAccess = object : TreeAccess() {
                    override fun getAccessObject(): Any {
                        return this@PrimitiveBaseColor
                    }
                }
            }

            @HideInInspector
            val primitiveBaseColor = PrimitiveBaseColor()

            class ImageHolder : ICTreeAccessible {

                // The image is created once, when this holder is constructed, and the same
                // instance is returned on every read.
                val image = CImage.createDefault()

                override val treeAccess: TreeAccess = object : TreeAccess() {
                    override fun getAccessObject(): Any {
                        return this@ImageHolder
                    }
                }
            }


            /**
             * User-facing light angles and intensity feed two derived vectors, _lightIntensity and
             * lightPosition. The setters keep those vectors in step, and the lazily built material
             * binds them on first access.
             */
            class DirectionalLightInShader : ICTreeAccessible {

                @ObjectDef(order = 50)
                var lightColor: CColor = CColor(204, 204, 204) // at 0.8 level.

                /**
                 * The setter copies the new scalar into all four components of _lightIntensity.
                 * For example, assigning 20 makes the vector (20, 20, 20, 20).
                 */
                @FloatDef(order = 51)
                var lightIntensity: Float = 50.0f
                    set(f) {
                        field = f
                        updateLightIntensity()
                    }

                /**
                 * Its initial components must match lightIntensity's default of 50. Property
                 * initializers do not run the custom setter, so updateLightIntensity is never
                 * called for the starting value.
                 */
                @HideInInspector
                var _lightIntensity = GVector4(50f, 50f, 50f, 50f)

                /**
                 * Writes into the existing vector with set instead of assigning a new one. Any
                 * holder of the _lightIntensity reference keeps the same object.
                 */
                fun updateLightIntensity() {
                    _lightIntensity.set(GVector4(lightIntensity, lightIntensity, lightIntensity, lightIntensity))
                }

                /**
                 * Angles are in degrees and are converted with DEG_TO_RAD when the direction is
                 * rebuilt. Each of the three setters recomputes lightPosition right after storing
                 * its value.
                 */
                @FloatDef(order = 101)
                var lightEulerX: Float = 0f
                    set(f) {
                        field = f
                        updateLightPostion()
                    }

                @FloatDef(order = 102)
                var lightEulerY: Float = 90.0f
                    set(f) {
                        field = f
                        updateLightPostion()
                    }

                @FloatDef(order = 103)
                var lightEulerZ: Float = 0f
                    set(f) {
                        field = f
                        updateLightPostion()
                    }

                /**
                 * Declared val and only ever updated in place. Until updateLightPostion first
                 * runs, through an angle assignment or material creation, it holds whatever
                 * GVector4() starts with.
                 */
                @ObjectDef(order = 100)
                val lightPosition: GVector4 = GVector4()

                // Z・Y・Xの順にオイラー角で回転させた正規化方向をライト位置とする
                fun updateLightPostion() {
                    // The light's base direction is the +Z unit vector. With all three angles at 0
                    // the rotation is the identity, and lightPosition becomes (0, 0, 1) widened to
                    // four components.
                    val lightDir = GVector3(0f, 0f, 1f)
                    val mat = GMatrix44.createRotationZ(lightEulerZ * MathUtil.DEG_TO_RAD)
                    mat.rotateY(lightEulerY * MathUtil.DEG_TO_RAD)
                    mat.rotateX(lightEulerX * MathUtil.DEG_TO_RAD)

                    // The rotated direction is normalized, widened with toVector4 and then copied
                    // into the existing lightPosition object.
                    lightPosition.set(Matrix44Ex.transform(mat, lightDir).normalize_new().toVector4())
                }

                /**
                 * Read in pairs, per colNames X and Y. The eight values are the four corners
                 * (0,0), (1,0), (0,1) and (1,1) of a unit square.
                 */
                @FloatArrayDef(colNames = ["X", "Y"], order = 240)
                var positions: FloatArray = floatArrayOf(
                        0.0f, 0.0f, 1.0f, 0.0f,
                        0.0f, 1.0f, 1.0f, 1.0f
                )


                /**
                 * Read in triples that index the positions above. The triangles 0-1-2 and 1-3-2
                 * share the edge from corner 1 to corner 2 and together cover the whole square.
                 */
                @IntArrayDef(colNames = ["x", "y", "z"], order = 241)
                var indices = intArrayOf(
                        0, 1, 2,
                        1, 3, 2
                )

                /**
                 * Built on first access only. It calls updateLightPostion before binding the light
                 * position so that the vector reflects the current angles. lightColor is passed as
                 * it stands at that moment.
                 */
                @ObjectDef(order = 250)
                val objInShaderDirectionalLightMaterial: GMaterial by lazy {
                    GMaterial("Canvas objInShaderDirectionalLight").apply {
                        setShader(CESystemRes.basicShader())
                        setColor("lightColor", lightColor)
                        setVector4("lightIntensity", _lightIntensity)
                        updateLightPostion()
                        setVector4("lightPosition", developer.shimazakiSelection.directionalLightInShader.lightPosition)
                    }
                }

                override val treeAccess: TreeAccess = object : TreeAccess() {
                    override fun getAccessObject(): Any {
                        return this@DirectionalLightInShader
                    }
                }
            }

            val directionalLightInShader = DirectionalLightInShader()

            val imageHolder = ImageHolder()

            override val treeAccess: TreeAccess = object : TreeAccess(Messages.identity("テスト太郎設定(Test)")) {
                override fun getAccessObject(): Any {
                    return this@TestShimazakiSetting
                }
            }

        } // TestShimazakiSetting

    } // DeveloperSetting

    /**
     * 各種ツール設定
     */
    class ToolSetting : ICTreeAccessible {
        /**
         * Held in memory and not persisted. The 1 to 100 px range exists only in the annotation;
         * the property has no setter that clamps.
         */
        @FloatDef(min = 1.0f, max = 100.0f, decimalPlace = 1, name = "##CUB3-0441", description = "##CUB3-0442", suffix = "px", order = 100)
        var pointEditRangePx = 12.0f

        @FloatDef(min = 1.0f, max = 100.0f, decimalPlace = 1, name = "##CUB3-0441", description = "##CUB3-0443", suffix = "px", order = 100)
        var hitTestRangePx = 15.0f

        /**
         * Read once from MeshEditorDefaults.pointEditRangePxKey when ToolSetting is built, with 15
         * px when nothing is stored. Assignments to this property are not written back here.
         */
        @FloatDef(min = 1.0f, max = 100.0f, decimalPlace = 1, name = "##CUB3-0444", description = "##CUB3-0442", suffix = "px", order = 110)
        var pointEditRangePx_forMeshEditor: Float =
            UUConfig.get(MeshEditorDefaults.pointEditRangePxKey, MeshEditorDefaults.defaultPointEditRangePx)


        /** undoの最大回数 */
        @IntDef(name = "##CUB3-0445", order = 200)
        val maxUndo: Int = 400

        /**
         * These sub-groups are hidden from this node. Each one loads and persists its own values
         * independently of ToolSetting.
         */
        @HideInInspector
        val brushSelectionSetting = BrushSelectionSetting()

        @HideInInspector
        val controllerSetting = ControllerSetting()

        /**
         * This is a separate ArtPathSetting instance from AppSetting.artPath. Both instances'
         * brush groups read and write the same UUConfig keys, but each keeps its own field after
         * construction, so a change made through one is not seen by the other's field.
         */
        @HideInInspector
        val artPathSetting = ArtPathSetting()

        @HideInInspector
        val strokeSetting = StrokeSetting()

        @HideInInspector
        val onionskinSetting = OnionskinSetting()

        @HideInInspector
        val deformBrushSetting = DeformBrushSetting()

        @HideInInspector
        val reshapeWarpDeformerBrushSetting = ReshapeWarpDeformerBrushSetting()

        @HideInInspector
        val expansionBrushSetting = ExpansionBrushSetting()


        @HideInInspector
        val motionPathSetting: MotionPathCommonSetting = MotionPathCommonSetting()

        @HideInInspector
        val paramCtrlSetting: ParamCtrlSetting = ParamCtrlSetting()

        @HideInInspector
        val meshEditorEraserSetting = MeshEditorEraserSetting()


        override val treeAccess: TreeAccess = object : TreeAccess(Messages.translate("CUB3-0446")) {
            override fun getAccessObject(): Any {
                return this@ToolSetting
            }
        }

        /**
         * メッシュエディタのデフォルト値設定
         */
        object MeshEditorDefaults {
            /**
             * Fallback when the key below has no stored value. A first run therefore starts the
             * mesh editor's point edit range at 15 px.
             */
            val defaultPointEditRangePx = 15f
            /**
             * The full stored key. Changing this text would leave previously saved values unread.
             */
            val pointEditRangePxKey = "com.telvifen.cubism.setting.AppSetting.pointEditRangePx_forMeshEditor"
        }
    }


    /**
     * ArtPath設定
     */
    class ArtPathSetting : ICTreeAccessible {

        /**
         * Computed once, when the companion is initialized, by scaling 2.0 through FloatScaler.
         */
        companion object {
            val editWithStep: Float = FloatScaler.scale(2.0f)

            /** デフォルトの描画不透明度 */
            val DEFAULT_BRUSH_LEVEL_OPACITY: Float = 0.1f

            /** デフォルトの描画線幅 */
            val DEFAULT_BRUSH_LEVEL_WIDTH: Float = 0.01f

        }

        /**
         * Refers to the same SelectionSetting as StrokeSetting.selection, so changes through
         * either path affect both.
         */
        @ObjectDef(order = 100)
        val selection = DrawEntity_ArtPath_Selection.SelectionSetting

        @ObjectDef(order = 200)
        val brushSetting_adjustOpacity = BrushSetting_AdjustOpacity()

        @ObjectDef(order = 201)
        val brushSetting_adjustWidth = BrushSetting_AdjustWidth()

        /**
         * Opacity-adjust brush. Size and level start from their keys under
         * ...BrushSetting_AdjustOpacity, and each setter clamps before storing and persisting.
         */
        class BrushSetting_AdjustOpacity : ABrushSettingDefault(), ICTreeAccessible {

            @FloatDef(order = 100)
            override var brushSize: Float = UUConfig.get("AppSetting.tool.ArtPathSetting.BrushSetting_AdjustOpacity.selectSize", 100.0f)
                set(f) {
                    // clampSize, inherited from ABrushSettingDefault, runs first. Both the field
                    // and the stored value hold the clamped size, not the raw input.
                    field = clampSize(f)
                    UUConfig.set("AppSetting.tool.ArtPathSetting.BrushSetting_AdjustOpacity.selectSize", field)
                }

            @FloatDef(order = 110)
            override var brushLevel: Float = UUConfig.get("AppSetting.tool.ArtPathSetting.BrushSetting_AdjustOpacity.brushlevel",
                    ArtPathSetting.DEFAULT_BRUSH_LEVEL_OPACITY)
                set(f) {
                    // Limited to 0..1 before saving. For example, 1.4 becomes 1.0 and -0.2 becomes
                    // 0.0, and that coerced number is what UUConfig receives.
                    field = f.coerceIn(0.0f, 1.0f)
                    UUConfig.set("AppSetting.tool.ArtPathSetting.BrushSetting_AdjustOpacity.brushlevel", field)
                }

            // Not persisted. It returns to false every time this group is constructed.
            @BooleanDef(order = 120)
            var resizeByPressure: Boolean = false

            override val treeAccess: TreeAccess = object : TreeAccess(Messages.translate("CUB3-0448")) {
                override fun getAccessObject(): Any {
                    return this@BrushSetting_AdjustOpacity
                }
            }

        }// BrushSetting_AdjustOpacity

        /**
         * Mirrors the opacity brush but uses its own keys, and its level defaults to
         * DEFAULT_BRUSH_LEVEL_WIDTH (0.01) instead of 0.1.
         */
        class BrushSetting_AdjustWidth : ABrushSettingDefault(), ICTreeAccessible {

            @FloatDef(order = 100)
            override var brushSize: Float = UUConfig.get("AppSetting.tool.ArtPathSetting.BrushSetting_AdjustWidth.selectSize", 100.0f)
                set(f) {
                    field = clampSize(f)
                    UUConfig.set("AppSetting.tool.ArtPathSetting.BrushSetting_AdjustWidth.selectSize", field)
                }

            @FloatDef(order = 110)
            override var brushLevel: Float = UUConfig.get("AppSetting.tool.ArtPathSetting.BrushSetting_AdjustWidth.brushlevel",
                    ArtPathSetting.DEFAULT_BRUSH_LEVEL_WIDTH)
                set(f) {
                    field = f.coerceIn(0.0f, 1.0f)
                    UUConfig.set("AppSetting.tool.ArtPathSetting.BrushSetting_AdjustWidth.brushlevel", field)
                }

            @BooleanDef(order = 120)
            var resizeByPressure = false

            override val treeAccess: TreeAccess = object : TreeAccess(Messages.translate("CUB3-0448")) {
                override fun getAccessObject(): Any {
                    return this@BrushSetting_AdjustWidth
                }
            }

        }// BrushSetting_AdjustWidth

        override val treeAccess: TreeAccess = object : TreeAccess(Messages.translate("CUB3-0448")) {
            override fun getAccessObject(): Any {
                return this@ArtPathSetting
            }
        }

    }//ArtPathSetting


    /**
     * ストローク作成設定
     */
    class StrokeSetting : ICTreeAccessible {
        /**
         * Defaults shared by Setting_Create's initializers and by the UUConfig fallbacks in this
         * class's init block.
         */
        companion object {
            /** デフォルト間隔 */
            val DEFAULT_INTERVAL_SIZE: Float = 10.0f

            /** コーナーのデフォルトオーバーライドフラグ */
            val DEFAULT_IS_OVERRIDE_CORNER: Boolean = true

            /** デフォルトコーナー閾値 */
            val DEFAULT_CORNER_LIMIT: Float = 120.0f

            /** デフォルト自動終了フラグ */
            val DEFAULT_IS_AUTO_CLOSE: Boolean = true

            /** デフォルト描画ArtPath選択フラグ */
            val DEFAULT_IS_SELECT_DRAWING_ARTPATH: Boolean = true

            /** ストロークのオーバーライド設定のデフォルト値 */
            object StrokeOverrideDefaults {
                /** 線幅の筆圧補正のデフォルト値 */
                val defaultWidthPressureEnabled: Boolean = true

                /** 不透明度の筆圧補正のデフォルト値 */
                val defaultOpacityPressureEnabled: Boolean = true

                /** 線幅のデフォルト値 */
                val defaultWidthLevel: Float = 30.0f

                /** 不透明度のデフォルト値 */
                val defaultOpacityLevel: Float = 100.0f
            }
        }

        /**
         * Shared shape of the width and opacity overrides: a pressure toggle plus a numeric level
         * that scaleByLevel turns into the value actually used.
         */
        interface StrokeProperty {
            /** 筆圧補正を行うかどうかのフラグ */
            var pressureEnabled: Boolean

            /** 数値指定 */
            var level: Float
        }// StrokeProperty


        /**
         * Each setter writes to UUConfig immediately under ...Create.widthEnabledPressure or
         * ...Create.widthLevel. The init block of StrokeSetting relies on these setters when it
         * loads.
         */
        class WidthProperty : StrokeProperty {

            override var pressureEnabled: Boolean = StrokeOverrideDefaults.defaultWidthPressureEnabled
                set(f) {
                    field = f
                    UUConfig.set("AppSetting.tool.StrokeSetting.Create.widthEnabledPressure", field)
                }

            override var level: Float = StrokeOverrideDefaults.defaultWidthLevel
                set(f) {
                    field = f
                    UUConfig.set("AppSetting.tool.StrokeSetting.Create.widthLevel", level)
                }

            /**
             * 数値指定と筆圧補正による線幅の調整
             *
             * @param pressureRatio 筆圧数値
             */
            fun scaleByLevel(pressureRatio: Float): Float {
                // With pressure enabled, the level is multiplied by the ratio before FloatScaler:
                // level 30 and ratio 0.5 pass 15 to scale. With pressure disabled, 30 is passed
                // whatever the ratio.
                return FloatScaler.scale(
                        if (pressureEnabled) {
                            pressureRatio * level
                        } else {
                            level
                        }
                )
            }
        }// WidthProperty

        /**
         * Same pattern as WidthProperty under the opacity keys, but scaleByLevel turns the level
         * into a fraction instead of scaling it.
         */
        class OpacityProperty : StrokeProperty {


            override var pressureEnabled: Boolean = StrokeOverrideDefaults.defaultOpacityPressureEnabled
                set(f) {
                    field = f
                    UUConfig.set("AppSetting.tool.StrokeSetting.Create.opacityEnabledPressure", field)
                }

            override var level: Float = StrokeOverrideDefaults.defaultOpacityLevel
                set(f) {
                    field = f
                    UUConfig.set("AppSetting.tool.StrokeSetting.Create.opacityLevel", level)
                }

            /**
             * 数値指定（百分率）と筆圧補正による不透明度の調整
             *
             * @param pressureRatio 筆圧数値
             */
            fun scaleByLevel(pressureRatio: Float): Float {
                // The level is truncated to an Int, then divided by 100. For example, level 100 at
                // ratio 0.5 gives 0.5, and level 55.7 with pressure off gives 55 / 100 = 0.55. The
                // result is not clamped here.
                return if (pressureEnabled) { pressureRatio * level.toInt() / 100.0f } else { level.toInt() / 100.0f }
            }


        }// OpacityProperty

        /**
         * The same SelectionSetting reference as ArtPathSetting.selection, so both groups share
         * one selection configuration.
         */
        @ObjectDef(order = 100)
        val selection = DrawEntity_ArtPath_Selection.SelectionSetting

        @ObjectDef(order = 100)
        val setting_create = Setting_Create()

        /**
         * Must stay below setting_create's declaration, because Kotlin runs initializers and init
         * blocks in textual order. Each assignment goes through a setter, so every value just
         * loaded is also written straight back to UUConfig.
         */
        init {
            setting_create.apply {
                intervalSize = UUConfig.get("AppSetting.tool.StrokeSetting.Create.intervalSize", DEFAULT_INTERVAL_SIZE)
                overrideStrokeProperty_Width.pressureEnabled = UUConfig.get("AppSetting.tool.StrokeSetting.Create.widthEnabledPressure",
                        StrokeOverrideDefaults.defaultWidthPressureEnabled)
                overrideStrokeProperty_Width.level = UUConfig.get("AppSetting.tool.StrokeSetting.Create.widthLevel",
                        StrokeOverrideDefaults.defaultWidthLevel)
                overrideStrokeProperty_Opacity.pressureEnabled = UUConfig.get("AppSetting.tool.StrokeSetting.Create.opacityEnabledPressure",
                        StrokeOverrideDefaults.defaultOpacityPressureEnabled)
                overrideStrokeProperty_Opacity.level = UUConfig.get("AppSetting.tool.StrokeSetting.Create.opacityLevel",
                        StrokeOverrideDefaults.defaultOpacityLevel)
            }
        }

        override val treeAccess: TreeAccess = object : TreeAccess(Messages.translate("CUB3-2866")) {
            override fun getAccessObject(): Any {
                return this@StrokeSetting
            }
        }

        /**
         * ストローク作成設定
         */
        class Setting_Create : ICTreeAccessible {

            /**
             * Persisted on each assignment. The 0 to 100 range is declared only in the annotation;
             * the setter does not enforce it.
             */
            @FloatDef(min = 0.0f, max = 100.0f, order = 100)
            var intervalSize: Float = StrokeSetting.DEFAULT_INTERVAL_SIZE
                set(f) {
                    field = f
                    UUConfig.set("AppSetting.tool.StrokeSetting.Create.intervalSize", field)
                }

            /**
             * These flags and the corner limit are fixed vals copied from the companion defaults.
             * They are hidden and cannot be changed through this object.
             */
            @HideInInspector
            val isOverrideCorner: Boolean = StrokeSetting.DEFAULT_IS_OVERRIDE_CORNER

            @HideInInspector
            val cornerLimit: Float = StrokeSetting.DEFAULT_CORNER_LIMIT

            @HideInInspector
            val isAutoClose: Boolean = StrokeSetting.DEFAULT_IS_AUTO_CLOSE

            /**
             * Replacing this instance persists nothing by itself. Only the setters inside
             * WidthProperty and OpacityProperty write to UUConfig.
             */
            @ObjectDef(order = 510)
            var overrideStrokeProperty_Width = WidthProperty()

            @ObjectDef(order = 511)
            var overrideStrokeProperty_Opacity = OpacityProperty()

            @HideInInspector
            val isSelectDrawingArtPath: Boolean = StrokeSetting.DEFAULT_IS_SELECT_DRAWING_ARTPATH


            override val treeAccess: TreeAccess = object : TreeAccess(Messages.translate("CUB3-2866")) {
                override fun getAccessObject(): Any {
                    return this@Setting_Create
                }
            }
        } //Setting_Create

    }//StrokeSetting



    /**
     * Parameter controller display flags. Each flag starts from its own key, defaulting to true,
     * and each setter writes the stored value before updating the field.
     */
    @InspectableClass
    class ParamCtrlSetting : ICTreeAccessible {

        @BooleanDef(name = "##CUB3-0745", order = 100)
        var isShowMarkerName: Boolean = UUConfig.get("AppSetting.tool.ParamCtrl.showMarkerName", true)
            set(v) {
                UUConfig.set("AppSetting.tool.ParamCtrl.showMarkerName", v)
                field = v
            }

        @BooleanDef(name = "##CUB3-4089", order = 101)
        var isShowMarkerTargetLink: Boolean = UUConfig.get("AppSetting.tool.ParamCtrl.showMarkerTargetLink", true)
            set(v) {
                UUConfig.set("AppSetting.tool.ParamCtrl.showMarkerTargetLink", v)
                field = v
            }

        @BooleanDef(name = "##CUB3-4090", order = 102)
        var isShowMoveArea: Boolean = UUConfig.get("AppSetting.tool.ParamCtrl.showMoveArea", true)
            set(v) {
                UUConfig.set("AppSetting.tool.ParamCtrl.showMoveArea", v)
                field = v
            }

        @BooleanDef(name = "##CUB3-4091", order = 103)
        var isShowWhenPlayScene: Boolean = UUConfig.get("AppSetting.tool.ParamCtrl.showWhenPlayScene", true)
            set(v) {
                UUConfig.set("AppSetting.tool.ParamCtrl.showWhenPlayScene", v)
                field = v
            }

        @BooleanDef(name = "##CUB3-4092", order = 104)
        var isShowWhenHideTrack: Boolean = UUConfig.get("AppSetting.tool.ParamCtrl.showWhenHideTrack", true)
            set(v) {
                UUConfig.set("AppSetting.tool.ParamCtrl.showWhenHideTrack", v)
                field = v
            }


        /**
         * The annotation hides the treeAccess property itself from inspection. The node still
         * reports this instance as its access object.
         */
        @HideInInspector
        override val treeAccess: TreeAccess = object : TreeAccess(Messages.identity("パラメータコントローラ設定")) {
            override fun getAccessObject(): Any {
                return this@ParamCtrlSetting
            }
        }

    }



    /**
     * コントローラの設定
     */
    class ControllerSetting : ICTreeAccessible {

        /** Point(ウェイト/頂点)の通常時の色 */
        @ObjectDef(order = 201)
        var pointColorNormal: CColor = CColor(0xFF00FF00L)

        /** Pointの選択時の色 */
        @ObjectDef(order = 202)
        var pointColorSelected: CColor = CColor(0xFFFF0000L)

        /**
         * The colour properties here are in-memory defaults created per instance and are not
         * persisted.
         */
        @ObjectDef(order = 203)
        var circleColor: CColor = CColor(0xFFFFFF00L)

        @ObjectDef(order = 204)
        var circleColor1: CColor = CColor(0x80FF0000L)

        @ObjectDef(order = 205)
        var circleColor2: CColor = CColor(0x400000FF)

        /** ControllerCircleの点と点をつなぐ線の色(1)(マゼンタ) */
        @ObjectDef(order = 206)
        var lineStippleColor1: CColor = CColor.magenta()

        /** ControllerCircleの点と点をつなぐ線の色(2)(白) */
        @ObjectDef(order = 207)
        var lineStippleColor2: CColor = CColor.white()

        /** ControllerPointの表示半径 */
        @FloatDef(order = 220)
        var pointSizePixel: Float = 5.0f


        /** コントローラーの線幅 */
        @FloatDef(order = 220)
        var lineWidthPixel: Float = 3.0f


        /**
         * ControllerPointの当たり判定の距離の倍率
         */
        @FloatDef(min = 1.0f, max = 100.0f, description = "##CUB3-0447", order = 300)
        var ctrlPointEditRangeScale = 2f

        /**
         * Derived on every read, so it always follows ctrlPointEditRangeScale. For example, a
         * scale of 2 gives 4.
         */
        @HideInInspector
        val ctrlPointEditRangeScaleSq: Float
            get() = ctrlPointEditRangeScale * ctrlPointEditRangeScale

        override val treeAccess: TreeAccess = object : TreeAccess(Messages.translate("CUB3-0448")) {
            override fun getAccessObject(): Any {
                return this@ControllerSetting
            }
        }

    }//ControllerSetting


    /**
     * ブラシ選択設定
     */
    class BrushSelectionSetting : IBrushSetting, ICTreeAccessible {

        /**
         * The enum is stored and loaded directly through UUConfig under ViewBrushShapeType, with
         * CIRCLE when nothing is stored.
         */
        @EnumDef(order = 100)
        override var brushShapeType: BrushShapeType = UUConfig.get("ViewBrushShapeType", BrushShapeType.CIRCLE)
            set(i) {
                field = i
                UUConfig.set("ViewBrushShapeType", field)
            }

        @FloatDef(order = 110)
        override var brushRotate: Float = UUConfig.get("ViewBrushRotate", 0.0f)
            set(f) {
                // clampRotate, clampSize, clampHardness and clampLevel come from the IBrushSetting
                // side. The clamped value is the one kept and saved.
                field = clampRotate(f)
                UUConfig.set("ViewBrushRotate", field)
            }

        @FloatDef(order = 120)
        override var brushSize: Float = UUConfig.get("ViewBrushSelectionSize", 100.0f)
            set(f) {
                field = clampSize(f)
                UUConfig.set("ViewBrushSelectionSize", field)
            }

        @FloatDef(order = 130)
        override var brushHardness: Float = UUConfig.get("ViewBrushHardness", 0.3f)
            set(f) {
                field = clampHardness(f)
                UUConfig.set("ViewBrushHardness", field)
            }

        @FloatDef(order = 130)
        override var brushLevel: Float = UUConfig.get("ViewBrushLevel", 0.112f)
            set(f) {
                field = clampLevel(f)
                UUConfig.set("ViewBrushLevel", field)
            }

        /**
         * Not persisted. It resets to false whenever this group is constructed.
         */
        @BooleanDef(order = 140)
        override var isChangeBrushSizeByPressure: Boolean = false

        /**
         * Stored as text. If parsing the stored string yields null, BrushPresets.Defaults.color is
         * used instead.
         */
        @ObjectDef(order = 150)
        override var selectionColor: CColor = CColor.parse(UUConfig.get("ViewBrushSelectionColor", "#80ff0000")) ?: BrushPresets.Defaults.color
            set(c) {
                field = c
                UUConfig.set("ViewBrushSelectionColor", field.toString())
            }


        override val treeAccess: TreeAccess = object : TreeAccess(Messages.translate("CUBI-0431")) {
            override fun getAccessObject(): Any {
                return this@BrushSelectionSetting
            }
        }

    }// BrushSelectionSetting


    /** メッシュエディタの消しゴム設定 */
    class MeshEditorEraserSetting : ABrushSettingDefault(), ICTreeAccessible {

        /**
         * Only brushSize is overridden and persisted, under MeshEditorEraserSize. Every other
         * brush value comes from ABrushSettingDefault.
         */
        @FloatDef(order = 100)
        override var brushSize: Float = UUConfig.get("MeshEditorEraserSize", 100.0f)
            set(f) {
                field = clampSize(f)
                UUConfig.set("MeshEditorEraserSize", field)
            }


        override val treeAccess: TreeAccess = object : TreeAccess(Messages.translate("CUBI-0431")) {
            override fun getAccessObject(): Any { return this@MeshEditorEraserSetting }
        }
    }


    /**
     * In-memory experimental values. None of them is read from or written to UUConfig.
     */
    class TestSetting : ICTreeAccessible {

        /**
         * selectionのremapSmoothのパラメータ
         */
        @FloatDef(min = 0.0f, max = 10.0f, sliderStep = 0.01f, order = 100)
        var remapSmoothParam1: Float = 1.0f

        @BooleanDef(order = 200)
        var remapSmoothInvertDistance: Boolean = true

        @BooleanDef(name = "##CUB3-0066", order = 300)
        var changeBoundingColor: Boolean = true

        override val treeAccess: TreeAccess = object : TreeAccess(Messages.translate("CUB3-0450")) {
            override fun getAccessObject(): Any {
                return this@TestSetting
            }
        }

    }// TestSetting


    /**
     * GlueSetting
     */
    class GlueSetting : ABrushSettingDefault(), ICTreeAccessible {

        companion object {

        }

        /**
         * Level, size and hardness each pass through their inherited clamp before being stored and
         * saved under AppSetting.glue.GlueSetting keys.
         */
        @FloatDef(order = 100)
        override var brushLevel: Float = UUConfig.get("AppSetting.glue.GlueSetting.brushLevel", 1.0f)
            set(f) {
                field = clampLevel(f)
                UUConfig.set("AppSetting.glue.GlueSetting.brushLevel", field)
            }

        @FloatDef(order = 110)
        override var brushSize: Float = UUConfig.get("AppSetting.glue.GlueSetting.brushSize", 100.0f)
            set(f) {
                field = clampSize(f)
                UUConfig.set("AppSetting.glue.GlueSetting.brushSize", field)
            }

        @FloatDef(order = 120)
        override var brushHardness: Float = UUConfig.get("AppSetting.glue.GlueSetting.brushHardness", 0.3f)
            set(f) {
                field = clampHardness(f)
                UUConfig.set("AppSetting.glue.GlueSetting.brushHardness", field)
            }

        /** 不透明度（0-1）*/
        @FloatDef(order = 130)
        var weightOpacity: Float = UUConfig.get("AppSetting.glue.GlueSetting.weightOpacity", 0.3f)
            set(f) {
                // Coerced into 0..1 before saving. For example, 1.5 is stored as 1.0.
                field = f.coerceIn(0.0f, 1.0f)
                UUConfig.set("AppSetting.glue.GlueSetting.weightOpacity", field)
            }

        /**
         * 糊付け時に補完していく秒数
         */
        @FloatDef(order = 200)
        var glueAnimationSec: Float = 0.3f

        override val treeAccess: TreeAccess = object : TreeAccess(Messages.translate("CUB3-0451")) {
            override fun getAccessObject(): Any {
                return this@GlueSetting
            }
        }

    }// GlueSetting



    /**
     * GuiSetting
     */
    class GuiSetting : ICTreeAccessible {

        /**
         * The config keys are private, so only GuiSetting reads or writes them. The public
         * ENABLE_PUBLISH_SHOW_FPS constant is visible to other code.
         */
        companion object {
            const val ENABLE_PUBLISH_SHOW_FPS = true

            private const val CONFIG_ICONBACKGROUNDCOLOR = "AppSetting.GuiSetting.iconBackgroundColor"
            private const val CONFIG_UI_SCALE_DISABLED = "AppSetting.GuiSetting.uiScaleDisabled"
            private const val CONFIG_SHOW_FPS = "AppSetting.GuiSetting.showFPS"
            private const val CONFIG_FPS_DISPLAY_TYPE = "AppSettingGuidSetting.fpsDisplayType"
            private const val CONFIG_STRETCH_FILTER = "AppSetting.GuiSetting.stretchFilter"
        }

        enum class FpsDisplayType {
            NUMERIC,
            GRAPH
        }

        /**
         * With nothing stored, the default is true only when the forced debug flag or the in-house
         * license is set.
         */
        @BooleanDef(name = "#-#FPS表示", order = 120)
        var isFPSDisplay: Boolean = UUConfig.get(CONFIG_SHOW_FPS, DebugUtil.getForcedFlag() || InhouseLicense.isInhouseLicensed)
            get() {
                // Returns false only when the forced flag, the in-house license and
                // ENABLE_PUBLISH_SHOW_FPS are all false. While that constant is true, this getter
                // always returns the field.
                if (!DebugUtil.getForcedFlag() && !InhouseLicense.isInhouseLicensed && !ENABLE_PUBLISH_SHOW_FPS) {
                    return false
                }
                return field
            }
            set(v) {
                // UUConfig is written only when the value changes, but the field is assigned every
                // time.
                if (v != field) {
                    UUConfig.set(CONFIG_SHOW_FPS, v)
                }
                field = v
            }

        /**
         * Defaults to GRAPH when nothing is stored. It persists only on change, like isFPSDisplay.
         */
        @EnumDef(name = "#-#FPS表示タイプ", order = 121)
        var fpsDisplayType: FpsDisplayType = UUConfig.get(CONFIG_FPS_DISPLAY_TYPE, FpsDisplayType.GRAPH)
            set(v) {
                if (v != field) {
                    UUConfig.set(CONFIG_FPS_DISPLAY_TYPE, v)
                }
                field = v
            }

        @HideInInspector
        var inspector = InspectorSetting()

        @HideInInspector
        var tab = TabSetting()

        @HideInInspector
        var warning = Warning()

        /**
         * A separate OpenGLSetting instance from AppSetting.gl. Both read the same key for
         * useGLTextureBarrier at construction and keep separate fields afterwards, while
         * maxLineWidth is shared through GLineRenderer.
         */
        @HideInInspector
        val openGL = OpenGLSetting()

        /**
         * Returns ACBoundingBox.BoundingBoxSetting on every read. No reference is held in this
         * class.
         */
        val boundingBoxSetting: ACBoundingBox.BoundingBoxSetting
            get() = ACBoundingBox.BoundingBoxSetting

        /**
         * The stored number is read as Number, widened to Long and wrapped in CColor. The result
         * is pushed to FilledIcon during construction, so icons use it from the start.
         */
        @ObjectDef(name = "#-#Icon background color", order = 130)
        var iconBackgroundColor: CColor = run {
            try {
                val result = CColor(UUConfig.get<Number>(CONFIG_ICONBACKGROUNDCOLOR, 0).toLong())
                FilledIcon.setBackgroundColor(result.jColor)
                result
            } catch (t: Throwable) {
                // Any Throwable while reading or converting the stored value lands here. CColor(0)
                // is used and is still handed to FilledIcon, so the icon background is always set.
                val ret = CColor(0)
                FilledIcon.setBackgroundColor(ret.jColor)
                ret
            }
        }
            set(v) {
                // Equal values are ignored entirely. When the value changes, the argb of the new
                // colour is stored and its jColor is pushed to FilledIcon.
                if (v != field) {
                    field = v
                    UUConfig.set(CONFIG_ICONBACKGROUNDCOLOR, v.argb)
                    FilledIcon.setBackgroundColor(v.jColor)
                }
            }


        @ObjectDef(name = "#-#UI Scale disabled", order = 140)
        var isUIScaleDisabled: Boolean = UUConfig.get(CONFIG_UI_SCALE_DISABLED, false)
            set(v) {
                field = v
                UUConfig.set(CONFIG_UI_SCALE_DISABLED, v)
            }


        /**
         * Must be assigned before first use. Reading it earlier throws
         * UninitializedPropertyAccessException.
         */
        lateinit var project: InternalCtrl_ProjectPalette.ProjectTreeSetting

        var instanceSuffix = ""

        /**
         * The also block pushes the stored or default mode into HiDPIUtils.RenderHintSettings at
         * construction, so rendering hints match the setting before any assignment.
         */
        @ObjectDef(name = "#-# HiDPI image-icon stretch filter", order = 150)
        var stretchFilter: HiDPIUtils.StretchFilterMode =
                UUConfig.get<HiDPIUtils.StretchFilterMode>(CONFIG_STRETCH_FILTER, HiDPIUtils.StretchFilterMode.getDefault()).also {
                    HiDPIUtils.RenderHintSettings.stretchFilterMode = it
                }
            set(v) {
                // Saved only when the mode changes, but HiDPIUtils is updated on every assignment,
                // including assignment of the current value.
                if (field != v) {
                    field = v
                    UUConfig.set(CONFIG_STRETCH_FILTER, v)
                }
                HiDPIUtils.RenderHintSettings.stretchFilterMode = v
            }


        val partTree = PartTreeSetting()


        override val treeAccess: TreeAccess = object : TreeAccess(Messages.identity("GUI設定")) {
            override fun getAccessObject(): Any {
                return this@GuiSetting
            }
        }


    }// GuiSetting


    /**
     * OpenGL設定
     */
    @InspectableClass
    class OpenGLSetting : ICTreeAccessible {

        /**
         * Private, so only this class reads or writes the texture barrier key.
         */
        private companion object {
            // TextureBarrierを使うかどうか
            const val CONFIG_USE_GL_TEXTURE_BARRIER = "AppSetting.OpenGLSetting.useGLTextureBarrier"
        }

        /** 線幅の設定 **/
        @FloatDef(min = 0.0001f, max = 10.0f, name = "#-#Lineの最大幅")
        var maxLineWidth: Float
            get() = GLineRenderer.getMaxLineWidth()
            set(f) {
                // Delegates to GLineRenderer's static limit. The value is shared by every
                // OpenGLSetting instance and is not persisted here.
                GLineRenderer.setMaxLineWidth(f)
            }


        /** GLTextureBarrierを使うかどうか **/
        @BooleanDef(name = "#-#Use TextureBarrier")
        var useGLTextureBarrier: Boolean = UUConfig.get(CONFIG_USE_GL_TEXTURE_BARRIER, true)
            set(b) {
                // Each instance keeps its own field but writes the same key, so the last
                // assignment through any instance is the one saved.
                field = b
                UUConfig.set(CONFIG_USE_GL_TEXTURE_BARRIER, b)
            }

        override val treeAccess: TreeAccess = object : TreeAccess() {
            override fun getAccessObject(): Any {
                return this@OpenGLSetting
            }
        }

    }//OpenGLSetting


    /** キャンバス設定 */
    @InspectableClass
    class CanvasSetting : ICTreeAccessible {

        /** 選択状態の非表示のフラグ */
        @HideInInspector
        var hideSelectedState = false
            set(b) {
                field = b
                // Keeps the menu item's check mark in step with the flag. If appCtrl or any link
                // in the chain is null, only the field changes.
                val cb = appCtrl?.mainFrameCtrl?.viewCtrl?.hideSelectedStateMenuItem()
                cb?.setSelected(AppSetting.canvas.hideSelectedState)
            }

        private val KEY_DRAW_ORDER_RULER_EDITABLE = "AppSetting.CanvasSetting.drawOrderRulerEditable"

        @HideInInspector
        var isDrawRulerEditable: Boolean = UUConfig.get(KEY_DRAW_ORDER_RULER_EDITABLE, true)
            set(value) {
                field = value
                UUConfig.set(KEY_DRAW_ORDER_RULER_EDITABLE, value)
            }


        /**
         * キャンバス上でオブジェクトをホバーしたときにポップアップ表示
         * するかどうかのフラグ.
         */
        val KEY_SHOW_POPUP_HOVERING_OBJECT = "cemainframectrl.MenuBar.Menu.Setting.showPopupHoveringObject"

        /**
         * The setter saves the new value first and then notifies onChangedEnable with it.
         */
        @HideInInspector
        var isShowPopupHoveringObject: Boolean = UUConfig.get(KEY_SHOW_POPUP_HOVERING_OBJECT, true)
            set(v) {
                field = v
                UUConfig.set(KEY_SHOW_POPUP_HOVERING_OBJECT, v)
                onChangedEnable?.invoke(v)
            }

        /**
         * A single listener slot. Assigning a new function replaces the previous one, and null
         * means no one is notified.
         */
        var onChangedEnable: ((Boolean) -> Unit)? = null

        /** The user's mouse operations on a view (buttons, wheel, the keys held) are shown over its bottom. */
        @HideInInspector
        var isShowUserOperation: Boolean = UUConfig.get("cemainframectrl.MenuBar.Menu.Display.showUserOperation", false)
            set(v) {
                field = v
                UUConfig.set("cemainframectrl.MenuBar.Menu.Display.showUserOperation", v)
            }

        /**
         * These three properties keep no field and read or write GCanvasEntity's static values
         * directly. They are not persisted by this class.
         */
        @FloatDef(min = 0.0f, max = 1.0f, sliderStep = 0.01f, name = "##CUB3-1235", order = 101)
        var checkColorDiff: Float
            get() = GCanvasEntity.getCheckColorDiff()
            set(f) {
                GCanvasEntity.setCheckColorDiff(f)
            }

        @FloatDef(name = "##CUB3-1236", order = 102)
        var transparentCheckSize: Float
            get() = GCanvasEntity.getTransparentCheckSize()
            set(f) {
                GCanvasEntity.setTransparentCheckSize(f)
            }

        @ObjectDef(name = "##CUB3-0826", order = 103)
        var opaqueColor: CColor
            get() = GCanvasEntity.getOpaqueColor()
            set(c) {
                GCanvasEntity.setOpaqueColor(c)
            }


        override val treeAccess: TreeAccess = object : TreeAccess(Messages.identity("キャンバス設定")) {
            override fun getAccessObject(): Any {
                return this@CanvasSetting
            }
        }

    }

    class InspectorSetting : ICTreeAccessible {

        /**
         *  キーが存在しない場合にtrueを返すことで互換性の問題を回避する
         *  true: InspectorLock有効(デフォルト)
         */
        private val KEY_DISABLE_INSPECTOR_LOCK = "cemainframectrl.MenuBar.Menu.Setting.disableInspectorLock"
        var enableInspectorLocking: Boolean = UUConfig.get(KEY_DISABLE_INSPECTOR_LOCK, true)
            set(v) {
                field = v
                UUConfig.set(KEY_DISABLE_INSPECTOR_LOCK, v)
            }

        /**
        Inspectorのフォルダのラベルの幅。デバッグ用。
         */
        var labelWidth: Int
            get() { return InspectorStyle.maxLabelWidth }
            set(v) {
                InspectorStyle.maxLabelWidth = v
                // Updates the static InspectorStyle.maxLabelWidth first. Then, only if an app
                // controller exists, the inspector cache is cleared before the inspector and tool
                // palette are updated, so the updates start from an empty cache.
                CECubismEditorApp.getAppCtrl()?.let { app ->
                    app.completePack.updateManager.clearInspectorCache_forDebug()
                    app.completePack.updateInspector()
                    app.completePack.updateToolPalette()
                }

            }


        override val treeAccess: TreeAccess = object : TreeAccess(Messages.identity("インスペクタ設定")) {
            override fun getAccessObject(): Any {
                return this@InspectorSetting
            }
        }

    }


    class PartTreeSetting : ICTreeAccessible {
        /**
         * パーツツリーに表示されるblend modeのアルファ値表示のON OFF
         */
        private val KEY_IS_ALPHA_BLEND_STATUS_SHOWN = "AppSetting.PartTreeSetting.isAlphaBlendStatus"
        /**
         * Defaults to true when nothing is stored. The setter persists each change under
         * KEY_IS_ALPHA_BLEND_STATUS_SHOWN.
         */
        var isAlphaBlendStatus: Boolean = UUConfig.get(KEY_IS_ALPHA_BLEND_STATUS_SHOWN, true)
            set(alphaStatus) {
                field = alphaStatus
                UUConfig.set(KEY_IS_ALPHA_BLEND_STATUS_SHOWN, alphaStatus)
            }


        override val treeAccess: TreeAccess = object : TreeAccess(Messages.identity("パーツツリー設定")) {
            override fun getAccessObject(): Any {
                return this@PartTreeSetting
            }
        }

    }

    class TabSetting : ICTreeAccessible {

        /**
         *  キーが存在しない場合にtrueを返すことで互換性の問題を回避する
         *  true: タブ変更でワークスペースを変更する(デフォルト)
         */
        private val KEY_AUTO_CHANGE_WORKSPACE = "cemainframectrl.MenuBar.Menu.Setting.changeWorkspaceWhenChangedTab"
        var changeWorkspaceWhenChangedTab: Boolean = UUConfig.get(KEY_AUTO_CHANGE_WORKSPACE, true)
            set(v) {
                field = v
                UUConfig.set(KEY_AUTO_CHANGE_WORKSPACE, v)
            }


        override val treeAccess: TreeAccess = object : TreeAccess(Messages.identity("タブ設定")) {
            override fun getAccessObject(): Any {
                return this@TabSetting
            }
        }
    }

    class Warning : ICTreeAccessible {
        /**
         * Both warnings default to true and persist under the private keys declared in the
         * companion below.
         */
        @BooleanDef
        var isVisibleMaskWarning: Boolean = UUConfig.get(KEY_IS_VISUAL_MASK_WARNING, true)
            set(f) {
                field = f
                UUConfig.set(KEY_IS_VISUAL_MASK_WARNING, f)
            }

        @BooleanDef
        var isBlendModeAppearanceWarning: Boolean = UUConfig.get(KEY_IS_BLEND_MODE_VISUALIZE_WARNING, true)
            set(f) {
                field = f
                UUConfig.set(KEY_IS_BLEND_MODE_VISUALIZE_WARNING, f)
            }

        override val treeAccess: TreeAccess = object : TreeAccess(Messages.identity("マスク警告設定")) {
            override fun getAccessObject(): Any {
                return this@Warning
            }
        }

        /**
         * The keys are const, so they are inlined at compile time and can be used by the property
         * initializers declared above this companion.
         */
        private companion object {
            const val KEY_IS_VISUAL_MASK_WARNING = "cemainframectrl.MenuBar.Menu.Setting.visibleMaskWarning"
            const val KEY_IS_BLEND_MODE_VISUALIZE_WARNING = "AppSetting.gui.warning.isBlendModeAppearanceWarning"
        }
    }


    /**
     * Not tree-accessible itself. It is reached through ArtMesh.meshEditor.
     */
    object MeshEditorSetting {

        var meshEditorStarted: Boolean = false
            private set

        /** メッシュエディタの対称編集が有効か */
        val symmetryEnabled: Boolean
            get() = com.telvifen.cubism.view.palette.tool.toolMode.meshEditor.MeshSymmetry.symmetryEnabled

        /**
         * Obtained once, on first access of this object. It keeps the same reference afterwards.
         */
        private val editableMeshSetting = DrawEntity_EditableMesh.getEditSetting()

        /** ArtMeshをDoubleClickでメッシュエディタに入るかどうか */
        @HideInInspector
        var isStartMeshEditorByDoubleClick: Boolean = UUConfig.get("AppSetting.ArtMesh.isStartMeshEditorByDoubleClick", true)
            set(d) {
                // Persisted under AppSetting.ArtMesh.isStartMeshEditorByDoubleClick on every
                // assignment.
                field = d
                UUConfig.set("AppSetting.ArtMesh.isStartMeshEditorByDoubleClick", d)
            }

    } // MeshEditorSetting


    /** Modeling設定 */
    object Modeling : ICTreeAccessible {

        /**
         * These colours are premultiplied once at construction. A value assigned later is stored
         * exactly as given.
         */
        @ObjectDef(order = 100)
        var disableColor: CColor = CColor(0.85f, 0.85f, 0.85f, 0.1f).toPremultiplied()

        @ObjectDef(order = 101)
        var disablePointColor: CColor = CColor(0.5f, 0.5f, 0.5f, 0.2f).toPremultiplied()

        @ObjectDef(order = 102)
        var noneColor: CColor = CColor(0.0f, 0.0f, 0.0f, 0.0f).toPremultiplied()

        override val treeAccess: TreeAccess = object : TreeAccess(Messages.identity("ArtMesh設定")) {
            override fun getAccessObject(): Any {
                return this@Modeling
            }
        }

    }

    /** ArtMesh設定 */
    object ArtMesh : ICTreeAccessible {

        /**
         * Groups references to other settings objects. These three carry no inspector annotations
         * here.
         */
        val selection = DrawEntity_ArtMesh_Selection.SelectionSetting

        val subdivision = SubDivisionDef.GuiSetting
        val meshEditor = MeshEditorSetting

        private const val SHOW_ART_MESH_POINT = "AppSetting.ArtMesh.showArtMeshPoint"

        /**
         * Starts from SHOW_ART_MESH_POINT, defaulting to true, and saves each change under the
         * same key.
         */
        @BooleanDef(name = "Show ArtMesh Point")
        var showArtMeshPoint: Boolean = UUConfig.get(SHOW_ART_MESH_POINT, true)
            set(value) {
                field = value
                UUConfig.set(SHOW_ART_MESH_POINT, value)
            }

        /** The index of each vertex of the selected art meshes is drawn beside it on the canvas. */
        @HideInInspector
        var drawVertexIndex: Boolean = UUConfig.get("AppSetting.ArtMesh.drawVertexIndex", false)
            set(value) {
                field = value
                UUConfig.set("AppSetting.ArtMesh.drawVertexIndex", value)
            }

        /** The id of each vertex of the selected art meshes (of their editable mesh) is drawn beside it on the canvas. */
        @HideInInspector
        var drawVertexId: Boolean = UUConfig.get("AppSetting.ArtMesh.drawVertexId", false)
            set(value) {
                field = value
                UUConfig.set("AppSetting.ArtMesh.drawVertexId", value)
            }


        /**
         * Returns the ArtMesh singleton by name, which is the same object as this@ArtMesh.
         */
        override val treeAccess: TreeAccess = object : TreeAccess(Messages.identity("ArtMesh設定")) {
            override fun getAccessObject(): Any {
                return ArtMesh
            }
        }

    }

    /**
     * Deformer settings, with rotation and warp sub-objects. Its tree node lists those two as
     * children, while the naming and palette flags below persist under their own keys.
     */
    object Deformer : ICTreeAccessible {
        @ObjectDef(name = "##CUB3-0464", order = 100)
        val rotationDeformer = RotationDeformer

        @ObjectDef(name = "##CUB3-0465", order = 200)
        val warpDeformer = WarpDeformer

        /** キー: デフォーマパレットの色を同期させるのかどうか */
        private const val KEY_SYNC_DEFORMER_PALETTE_COLOR = "cemainframectrl.MenuBar.Menu.Setting.syncDeformerPaletteColor"

        private const val KEY_SHOW_PART_NAME_OF_DEFOMER = "AppSetting.Inspector.showPartNameOfDeformer"

        private const val KEY_DEFAULT_NAME_BASED_ON_SELECTED_PARTS = "AppSetting.Deformer.defaultNameBasedOnSelectedParts"

        private const val KEY_ADJUST_NAME_DEFORMER_TYPE_AVOID_DUPLICATION = "AppSetting.Deformer.adjustNameDeformerTypeAvoidDuplication"

        /**
         * Not annotated for the inspector. It defaults to true and is saved on each change.
         */
        var syncDeformerPaletteColor: Boolean = UUConfig.get(KEY_SYNC_DEFORMER_PALETTE_COLOR, true)
            set(v) {
                field = v
                UUConfig.set(KEY_SYNC_DEFORMER_PALETTE_COLOR, v)
            }

        var showPartNameOfDeformer: Boolean = UUConfig.get(KEY_SHOW_PART_NAME_OF_DEFOMER, true)
            set(v) {
                field = v
                UUConfig.set(KEY_SHOW_PART_NAME_OF_DEFOMER, v)
            }

        @BooleanDef
        var defaultNameBasedOnSelectedParts: Boolean = UUConfig.get(KEY_DEFAULT_NAME_BASED_ON_SELECTED_PARTS, false)
            set(v) {
                field = v
                UUConfig.set(KEY_DEFAULT_NAME_BASED_ON_SELECTED_PARTS, v)
            }

        @BooleanDef
        var adjustNameDeformerTypeAvoidDuplication: Boolean = UUConfig.get(KEY_ADJUST_NAME_DEFORMER_TYPE_AVOID_DUPLICATION, true)
            set(value) {
                field = value
                UUConfig.set(KEY_ADJUST_NAME_DEFORMER_TYPE_AVOID_DUPLICATION, value)
            }


        override val treeAccess: ListTreeAccess = object : ListTreeAccess() {
            override fun getAccessObject(): Any {
                return this@Deformer
            }

            // Ignores the selector and builds a new two-element list, rotation first, on every
            // call.
            override fun getChildren(selector: TreeSelector): List<*> = listOf(rotationDeformer, warpDeformer)
        }

    }//Deformer



    object RotationDeformer : ICTreeAccessible {

        private const val KEY_DEFORMER_ROTATIONDEFORMER_STEP_DEG = "AppSetting.Deformer.rotationDefomer.stepDeg"
        private const val KEY_DEFORMER_ROTATIONDEFORMER_IS_FLOORED_STEP_DEG = "AppSetting.Deformer.rotationDefomer.isFlooredStepDeg"

        /**
         * Held in memory only, starting at FORCE_BONE on each run.
         */
        @EnumDef(order = 100)
        var mode: Mode = Mode.FORCE_BONE

        @ObjectDef(name = "##CUB3-0469", order = 200)
        val bone = RotationDeformer_DrawBone.Setting

        @ObjectDef(name = "##CUB3-0470", order = 300)
        val normal = RotationDeformer_DrawNormal.Setting

        /**
         * 回転デフォーマの回転をステップごとに制約する角度
         */
        @IntDef(min = 1, max = 180, name = "##CUB3-4188", suffix = "##CUB3-0146", order = 400)
        var stepDeg: Int = UUConfig.get(KEY_DEFORMER_ROTATIONDEFORMER_STEP_DEG, 45)
            set(i) {
                // Saved as given. The 1 to 180 range exists only in the IntDef annotation, and the
                // stored default is 45.
                field = i
                UUConfig.set(KEY_DEFORMER_ROTATIONDEFORMER_STEP_DEG, field)
            }

        @BooleanDef(name = "##CUB3-4189", order = 500)
        var isFlooredStepDeg: Boolean = UUConfig.get(KEY_DEFORMER_ROTATIONDEFORMER_IS_FLOORED_STEP_DEG, false)
            set(f) {
                field = f
                UUConfig.set(KEY_DEFORMER_ROTATIONDEFORMER_IS_FLOORED_STEP_DEG, f)
            }

        override val treeAccess: TreeAccess = object : TreeAccess(Messages.identity("回転デフォーマ設定")) {
            override fun getAccessObject(): Any {
                return this@RotationDeformer
            }
        }

        /**
         * Each constant carries the text from Messages, and toString returns that text instead of
         * the constant name.
         */
        enum class Mode(private val text: String) {
            SELECTABLE(Messages.identity("個別のデフォーマ設定に従う")),
            FORCE_BONE(Messages.translate("CUB3-0467")),
            FORCE_21(Messages.translate("CUB3-0468"));

            override fun toString(): String {
                return text
            }
        }

    } // RotationDeformer



    object WarpDeformer : ICTreeAccessible {

        @ObjectDef(name = "##CUB3-0472", order = 300)
        val normal = WarpDeformer_Draw.Setting

        @EnumDef(name = "##CUB3-0473")
        var currentWarpEditType: WarpEditType = WarpEditType.KEEP_RELATION

        override val treeAccess: TreeAccess = object : TreeAccess() {
            override fun getAccessObject(): Any {
                return WarpDeformer
            }
        }
    }

    /**
     * Animation options. The playback speed and bookmark group are in-memory instances, while the
     * three flags below persist under AnimationSetting keys.
     */
    class AnimationSetting : ICTreeAccessible {

        /**
         * In memory only. It starts at 100 each run, with the -500 to 500 range declared only in
         * the annotation.
         */
        @IntDef(min = -500, max = 500, order = 100)
        var animationSpeed = 100

        @ObjectDef(order = 200)
        var parameterBookmarkSetting: ParameterBookmarkSetting = ParameterBookmarkSetting()


        /**
         * パラメータ制御ハイライトを表示するフラグ
         *
         * Key: AnimationSetting.isShowParamCtrlTargetTracking
         */
        @BooleanDef(order = 300)
        var isShowParamCtrlTargetTracking: Boolean = UUConfig.get("AnimationSetting.isShowParamCtrlTargetTracking", true)
            set(b) {
                // The stored value is written before the field is updated. The same order is used
                // by the other two flags in this group.
                UUConfig.set("AnimationSetting.isShowParamCtrlTargetTracking", b)
                field = b
            }


        /**
         * プレイバック時にパラメータの値計算結果をキャッシュするかどうか
         */
        @BooleanDef(order = 400)
        var enablePlaybackCache: Boolean = UUConfig.get("AnimationSetting.enablePlaybackCache", true)
            set(b) {
                UUConfig.set("AnimationSetting.enablePlaybackCache", b)
                field = b
            }

        /**
         * パラメータマーカーの表示フラグ。
         * Key: AnimationSetting.isShowParamCtrlMarker
         */
        @BooleanDef(order = 500)
        var isShowParamCtrlMarker: Boolean = UUConfig.get("AnimationSetting.isShowParamCtrlMarker", true)
            set(b) {
                UUConfig.set("AnimationSetting.isShowParamCtrlMarker", b)
                field = b
            }


        override val treeAccess: TreeAccess = object : TreeAccess(Messages.identity("アニメーション設定(Test)")) {
            override fun getAccessObject(): Any {
                return this@AnimationSetting
            }
        }


        /**
         * Bookmark display options. Each value is read from its companion key when the instance is
         * built, and the setters save and then refresh the view. The label type is stored by enum
         * name and restored with valueOf, so a stored name that matches no constant makes
         * construction throw IllegalArgumentException.
         */
        @DontObfuscate
        @InspectableClass
        class ParameterBookmarkSetting : ICTreeAccessible {

            /**
             * These are public constants, so other code can address the same stored values.
             */
            companion object {
                const val bookmarkLabelControlTypeUniKey = "AnimationSetting.ParameterBookmarkSetting.BookmarkLabelControlType"
                const val windowPositionRecallTypeUniKey = "AnimationSetting.ParameterBookmarkSetting.windowPositionRecallType"
                const val defaultLockPinKey              = "AnimationSetting.ParameterBookmarkSetting.defaultLockPin"
                const val labelCopyWithTrackUniKey       = "AnimationSetting.ParameterBookmarkSetting.labelCopyWithTrack"
                const val windowOpacityUniKey            = "AnimationSetting.ParameterBookmarkSetting.windowOpacity"
                const val labelOpacityUniKey             = "AnimationSetting.ParameterBookmarkSetting.labelOpacity"
                const val labelSizeEffectUniKey          = "AnimationSetting.ParameterBookmarkSetting.labelSizeEffect"
            }

            /**
             * ブックマークラベルの表示箇所
             */
            @EnumDef(name = "##CUB3-3234", description = "##CUB3-3235", order = 100)
            var bookmarkLabelControlType: BookmarkLabelControlType = BookmarkLabelControlType.valueOf(UUConfig
                        .get(bookmarkLabelControlTypeUniKey, BookmarkLabelControlType.ON_CANVAS.name))
            set(value) {
                // 変更前の表示箇所を基準に各シーンのラベル位置を更新する
                AppSetting.appCtrl?.allDocs?.filterIsInstance<CSceneDocument>()?.forEach { doc ->
                    val srcDoc = AppSetting.appCtrl?.currentViewContext?.parameterBookmarkContext()?.source?.document
                    // When the document is the source of the current view's parameter bookmark
                    // context, the current view context is used. Otherwise the first view context
                    // showing that document is used.
                    val viewContext = if (srcDoc == doc) {
                        // This branch is reached only inside the loop started by the ?. chain on
                        // appCtrl, so appCtrl was non-null when the loop began.
                        AppSetting.appCtrl!!.currentViewContext
                    } else {
                        AppSetting.appCtrl?.allViewContext?.firstOrNull { it.doc == doc }
                    }
                    // Documents without a matching view context are skipped, and their label
                    // positions are not converted.
                    if (viewContext != null) {
                        // Every key object list must be a CustomListKeyObject, or the cast throws
                        // ClassCastException. The field still holds the old display type here, and
                        // that is what the conversion reads.
                        doc.sceneSource.parameterBookmarkCarrierTrackSet.allKeyObjectList.forEach { keyObjectList ->
                            (keyObjectList as CustomListKeyObject).updateLabelPositionFromOldPosSetting(field, viewContext)
                        }
                    }
                }
                // Assigned only after every label has been converted from the old setting. Moving
                // this line above the loop would pass the new type as the old one.
                field = value
                UUConfig.set(bookmarkLabelControlTypeUniKey, value.name)

                // 再描画
                AppSetting.appCtrl?.currentViewContext?.repaintCanvas()
            }


            /**
             * ブックマークのウィンドウの場所復帰
             */
            @BooleanDef(name = "##CUB3-3236", description = "##CUB3-3237", order = 200)
            var windowPositionRecall: Boolean = UUConfig.get(windowPositionRecallTypeUniKey, true)
                set(value) {
                    field = value
                    UUConfig.set(windowPositionRecallTypeUniKey, value)
                }


            @BooleanDef(name = "##CUB3-3238", description = "##CUB3-3239", order = 300)
            var defaultLockPin: Boolean = UUConfig.get(defaultLockPinKey, false)
                set(value) {
                    field = value
                    UUConfig.set(defaultLockPinKey, value)
                }


            @BooleanDef(name = "##CUB3-3240", description = "##CUB3-3241", order = 350)
            var labelCopyWithTrack: Boolean = UUConfig.get(labelCopyWithTrackUniKey, false)
                set(value) {
                    field = value
                    UUConfig.set(labelCopyWithTrackUniKey, value)
                }


            /**
             * ブックマーク選択ウィンドウの不透明度
             */
            @IntDef(min = 20, max = 100, name = "##CUB3-3242", description = "##CUB3-3243", suffix = "%", order = 400)
            var windowOpacity: Int = UUConfig.get(windowOpacityUniKey, 90)
            set(value) {
                // Stored as given. The 20 to 100 percent range is declared only in the annotation.
                field = value
                UUConfig.set(windowOpacityUniKey, value)

                // 再描画
                AppSetting.appCtrl?.let { appctrl ->
                    appctrl.currentViewContext.let { viewContext ->
                        if (viewContext is CEViewContext_SceneView) {
                            // Only a scene view with a window manager is refreshed, by calling
                            // refresh and then apply. Other views just keep the new stored value.
                            viewContext.windowManager?.let { wManager ->
                                wManager.refresh()
                                wManager.apply()
                            }
                        }
                    }
                }
            }

            /**
             * ブックマークラベルの不透明度
             */
            @IntDef(min = 20, max = 100, name = "##CUB3-3244", description = "##CUB3-3245", suffix = "%", order = 500)
            var labelOpacity: Int = UUConfig.get(labelOpacityUniKey, 90)
            set(value) {
                // Saves the new opacity and then repaints the current canvas if an app controller
                // exists.
                field = value
                UUConfig.set(labelOpacityUniKey, field)


                // 再描画
                AppSetting.appCtrl?.currentViewContext?.let { viewContext -> viewContext.repaintCanvas() }
            }

            /**
             * ブックマークラベルのサイズ
             */
            @IntDef(min = 20, max = 300, name = "##CUB3-3246", description = "##CUB3-3247", suffix = "%", order = 600)
            var labelSizeEffect: Int = UUConfig.get(labelSizeEffectUniKey, 100)
            set(value) {
                // 100 is the default size, and the 20 to 300 range is declared only in the
                // annotation.
                field = value
                UUConfig.set(labelSizeEffectUniKey, field)


                // 再描画
                AppSetting.appCtrl?.currentViewContext?.let { viewContext -> viewContext.repaintCanvas() }
            }

            /**
             * Not persisted, so it starts at false every time.
             */
            @HideInInspector
            var hideParameterBookmarkLabel: Boolean = false

            override val treeAccess: TreeAccess = object : TreeAccess(Messages.translate("CUB3-3122")) {
                override fun getAccessObject(): Any {
                    return this@ParameterBookmarkSetting
                }
            }

            @DontObfuscate
            enum class BookmarkLabelControlType(val title: String) {

                /**
                 * Only name is saved, so renaming a constant leaves previously stored values
                 * unreadable by valueOf. toString returns the translated title.
                 */
                ON_CANVAS(Messages.translate("CUB3-3248")),
                ON_TRACK(Messages.translate("CUB3-3249")),
                ON_VIEW(Messages.translate("CUB3-3250")),
                LEFT_ALIGN(Messages.translate("CUB3-3251")),
                RIGHT_ALIGN(Messages.translate("CUB3-3252"));

                override fun toString(): String {
                    return title
                }
            }

        } //ParameterBookmarkSetting
    } // AnimationSetting


    /**
     * シーントラック設定
     */
    object SceneTrackSetting {


        /**
         * ワーク領域を適用する
         */
        var workAreaApplied = true
            set(b) {
                // Saved before the field is assigned, under SceneTrackSetting.isWorkAreaApplied.
                UUConfig.set("SceneTrackSetting.isWorkAreaApplied", b)
                field = b
            }


        /**
         * タイムリマップを有効にする
         */
        var timeRemapApplied = false
            set(c) {
                UUConfig.set("SceneTrackSetting.isTimeRemapApplied", c)
                field = c
            }

        /**
         * Runs after the declarations above, replacing their literal defaults. Because each value
         * goes through its setter, the value just loaded is written straight back to UUConfig.
         */
        init {
            this.workAreaApplied = UUConfig.get("SceneTrackSetting.isWorkAreaApplied", true)
            this.timeRemapApplied = UUConfig.get("SceneTrackSetting.isTimeRemapApplied", false)
        }

    }// SceneTrackSetting

    /**
     * ファイル設定
     */
    object FileSetting {

        /**
         * 最近使用したファイルをフルパスで表示するかどうか
         */
        var visibleRecentFileFullPath = false
            set(d) {
                // Persisted under the menu bar key, which is the same key the init block below
                // loads from.
                UUConfig.set("cemainframectrl.MenuBar.Menu.Setting.visibleRecentFileFullPath", d)
                field = d
            }

        /** 最近使ったファイルのメニューにパスも表示するか */
        fun isShowPathInRecentFiles(): Boolean = visibleRecentFileFullPath


        /**
         * 保存及び書き出し時に()付きの連番で名前を変更するかどうか
         */
        var renameWithParentheses = false
            set(b) {
                UUConfig.set("cemainframectrl.MenuBar.Menu.Setting.renameCanAndCmoWithParentheses", b)
                field = b
            }


        /**
         * Defaults to true. revealFile, isRevealAfterExport and shouldReveal all return this same
         * flag.
         */
        var menuOpenDirectory = true
            set(c) {
                UUConfig.set("cemainframectrl.MenuBar.Menu.Setting.menuOpenDirectory", c)
                field = c
            }

        /** The settings an animation is saved with. */
        fun saveOption(): com.telvifen.cubism.doc.animation.CAnimationFileContent.SaveOption =
            com.telvifen.cubism.doc.animation.CAnimationFileContent.SaveOption(renameWithParentheses)


        /**
         * Has no field. Both reads and writes go to FileHistory, as does backupCount below.
         */
        var recentFileLimit: Int
            get() = FileHistory.getRecentFileLimit()
            set(i) { FileHistory.setRecentFileLimit(i) }

        var backupCount: Int
            get() = FileHistory.getBackupCount()
            set(i) { FileHistory.setBackupCount(i) }

        /** 最近使用したファイルの一覧をメニューに表示するかどうか */
        var showRecentFileList: Boolean = UUConfig.get("AppSetting.File.showRecentFileList", true)
            set(b) {
                // Saved before assignment, under AppSetting.File.showRecentFileList.
                UUConfig.set("AppSetting.File.showRecentFileList", b)
                field = b
            }

        /** 自動保存を行うかどうか */
        var autoSaveEnabled: Boolean = UUConfig.get("AppSetting.File.autoSaveEnabled", false)
            set(b) {
                UUConfig.set("AppSetting.File.autoSaveEnabled", b)
                field = b
            }

        /** 保存するファイルを圧縮するかどうか */
        var compressFiles: Boolean = UUConfig.get("AppSetting.File.compressFiles", false)
            set(b) {
                UUConfig.set("AppSetting.File.compressFiles", b)
                field = b
            }

        /**
         * Loads three flags through their setters, so each loaded value is also saved again right
         * away. The literal initial values are replaced within the same construction.
         */
        init {
            this.visibleRecentFileFullPath = UUConfig.get("cemainframectrl.MenuBar.Menu.Setting.visibleRecentFileFullPath", false)
            this.renameWithParentheses = UUConfig.get("cemainframectrl.MenuBar.Menu.Setting.renameCanAndCmoWithParentheses", false)
            this.menuOpenDirectory = UUConfig.get("cemainframectrl.MenuBar.Menu.Setting.menuOpenDirectory", true)
        }

        /** 読み込み・書き出しの後に、そのファイルをファイルマネージャで示すか（[menuOpenDirectory]） */
        val revealFile: Boolean
            get() = menuOpenDirectory

        /**
         * An alias of menuOpenDirectory with no separate state.
         */
        fun isRevealAfterExport(): Boolean = menuOpenDirectory

        val shouldReveal: Boolean
            get() = menuOpenDirectory


    }//FileSetting


    /**
     * スナップショットの倍率設定
     */
    object TempSnapShotSetting {

        private val modelingScaleKey = "TempSnapShotSetting.Modeling.scale"

        /**
         * Defaults to 2 when nothing is stored. Each of the three scales is saved on every
         * assignment.
         */
        var modelingScale: Int = UUConfig.get(modelingScaleKey, 2)
            set(c) {
                field = c
                UUConfig.set(modelingScaleKey, c)
            }

        var sceneScale: Int = UUConfig.get("TempSnapShotSetting.Scene.scale", 2)
            set(d) {
                field = d
                UUConfig.set("TempSnapShotSetting.Scene.scale", d)
            }

        var formAnimationScale: Int = UUConfig.get("TempSnapShotSetting.FormAnimation.scale", 2)
            set(e) {
                field = e
                UUConfig.set("TempSnapShotSetting.FormAnimation.scale", e)
            }
    }


    /**
     * コンテキストメニューの設定
     */
    object ContextMenuSetting {

        /**
         * Defaults to true and is saved on every change under
         * ContextMenuSetting.isShowDeformerHierarchy.
         */
        var isShowDeformerHierarchy: Boolean = UUConfig.get("ContextMenuSetting.isShowDeformerHierarchy", true)
            set(b) {
                field = b
                UUConfig.set("ContextMenuSetting.isShowDeformerHierarchy", b)
            }
    }


    /** 描画設定 */
    class DrawSetting : ICTreeAccessible {

        /**
         * Taken from BuildFlags when DrawSetting is built. It is not persisted, so a later change
         * lasts only for this run.
         */
        @BooleanDef(name = "#-#デフォーマの更新を最適化", order = 1)
        var optimizeDeformer: Boolean = BuildFlags.isOptimizationEnabled()

        @BooleanDef(name = "#-#アートメッシュの更新を最適化", order = 2)
        var optimizeArtMesh: Boolean = BuildFlags.isOptimizationEnabled()


        /** 描画順番の最適化フラグ */
        @BooleanDef(name = "#-#描画順更新を最適化", order = 3)
        var optimizeDrawOrder = true

        /**
         * In memory only, starting true each run.
         */
        @BooleanDef(name = "#-#CModelの構造を最適化", order = 4)
        var optimizeHierarchy = true

        /**
         * テスト用選択設定
         */
        @HideInInspector
        val selection = TestSelectionSetting()

        /**
         * In memory only. The 0 to 20 range exists only in the annotation.
         */
        @FloatDef(min = 0.0f, max = 20.0f, order = 250)
        var viewAreaLineWidth2: Float = 3.0f

        /**
         * Created and premultiplied on first read, and then the same instance is returned.
         */
        @ObjectDef(order = 251)
        val viewAreaLineColor: CColor by lazy {
            val color = CColor(0.0f, 0.5f, 1.0f, 0.2f).toPremultiplied()
            return@lazy color
        }


        /**
         * Lazy because it reads AppSetting.draw, which is still being assigned while DrawSetting
         * is constructed. The colour captured on first read keeps being returned even if
         * notSelectedColor is reassigned later.
         */
        @ObjectDef(order = 251)
        val viewAreaLineSelectedColor: CColor by lazy {
            val color = AppSetting.draw.selection.notSelectedColor
            return@lazy color
        }


        /**
         * ボーンの線の色
         */
        @ObjectDef(order = 300)
        var boneColor: CColor = CColor.defaultBoneColor().copy()


        /**
         * Selection drawing colours, widths and shaders. All values are in memory, and the shaders
         * are fetched at construction.
         */
        class TestSelectionSetting : ICTreeAccessible {

            @ObjectDef(order = 100)
            var selectedColor: CColor = CColor(0x40400000)

            @ObjectDef(order = 101)
            var notSelectedColor: CColor = CColor(0)

            @ObjectDef(order = 200)
            var selectedLineColor: CColor = CColor(0xFFFF8000L)

            /** 頂点の色の外側 */
            @ObjectDef(order = 201)
            var outerPointColor: CColor = CColor(0xFF000000L)

            /** 頂点の色の内側 */
            @ObjectDef(order = 202)
            var innerPointColor: CColor = CColor(0xFFFFFFFFL)

            @ObjectDef(order = 203)
            var pointSelectColor: CColor = CColor(0xFFFF0000L)

            @ObjectDef(order = 204)
            var softSelectionColor: CColor = CColor(0x80FF0000L)

            /** 選択ラインの幅 */
            @FloatDef(order = 300)
            var selectedLineWidth = 1.0f

            /** 外側のPointの幅 */
            @FloatDef(order = 301)
            var outerPointWidth = 6.0f

            /** 内側のPointの幅 */
            @FloatDef(order = 302)
            var innerPointWidth = 4.0f

            /** 選択したPointの幅 */
            @FloatDef(order = 303)
            var pointSelectWidth = 4.0f


            // All three shaders are requested from CESystemRes when this group is built, so
            // building DrawSetting, and with it AppSetting, requires CESystemRes to supply them at
            // that point.
            @HideInInspector
            val objectSelectLineShader: GShader = CESystemRes.objectSelectLineShader()

            @HideInInspector
            val objectSelectPointShader: GShader = CESystemRes.objectSelectPointShader()

            @HideInInspector
            val boneShader: GShader = CESystemRes.basicShader()

            // A separate value from DrawSetting.boneColor. It comes from selectedBoneColor and is
            // a fixed val.
            @HideInInspector
            val boneColor = CColor.selectedBoneColor()


            override val treeAccess: TreeAccess = object : TreeAccess(Messages.identity("選択設定(Test)")) {
                override fun getAccessObject(): Any {
                    return this@TestSelectionSetting
                }
            }
        } // TestSelectionSetting

        override val treeAccess: TreeAccess = object : TreeAccess(Messages.identity("描画設定(Test)")) {
            override fun getAccessObject(): Any = this@DrawSetting
        }
    }

    /**
     * カット＆ペースト関連の設定
     */
    object PasteSetting {
        /**
         * Pasteした場合に名前を変更するかどうかのフラグ
         */
        var renamePastedObjectIfExists: Boolean =
                UUConfig.get<Boolean?>("cemainframectrl.MenuBar.Menu.Setting.renamePastedObjectIfExists") ?: false
            set(b) {
                // Saves the property after assigning it, which is the same value as b, under the
                // menu bar key.
                field = b
                UUConfig.set("cemainframectrl.MenuBar.Menu.Setting.renamePastedObjectIfExists", renamePastedObjectIfExists)
            }

        fun shouldRenameDuplicatedNames(): Boolean = renamePastedObjectIfExists
    }

    /**
     * Parameter関連の設定
     */
    object ParamSetting {

        /**
         * Read once. syncParametersAcrossTabs has no setter, so assignments stay in memory.
         */
        val syncParametersKey = "sync_parameters_across_tabs"

        /**
         * 異なるモデリングタブやシーンタブにおいてパラメータのタブとパレットを同期するかどうか
         */
        var syncParametersAcrossTabs: Boolean = UUConfig.get<Boolean?>(syncParametersKey) ?: false

        /**
         * Pasteした場合にパラメータの名前を変更するかどうかのフラグ
         */
        var renamePastedParameterIfExists: Boolean =
                UUConfig.get("ParamSetting.renamePastedParameterIfExists", false)
            set(b) {
                // Saves the just-assigned property under
                // ParamSetting.renamePastedParameterIfExists.
                field = b
                UUConfig.set("ParamSetting.renamePastedParameterIfExists", renamePastedParameterIfExists)
            }

        fun shouldRenameDuplicates(): Boolean = renamePastedParameterIfExists

        /**
         * The lock flag starts from this key, defaulting to false, and each change is saved under
         * it.
         */
        private const val KEY_LOCKED = "ParamSetting.locked"

        /** パラメータをロックしているか（メニューのチェックが映す設定） */
        var locked: Boolean = UUConfig.get(KEY_LOCKED, false)
            set(b) {
                field = b
                UUConfig.set(KEY_LOCKED, b)
            }

        fun isLocked(): Boolean = locked
        /** ビュー（タブ）の間でパラメータを同期するかどうか（[syncParametersAcrossTabs]） */
        fun isSyncParametersBetweenViews(): Boolean = syncParametersAcrossTabs
    }

    /**
     * PSD インポート設定
     */
    @InspectableClass
    class PsdImportSetting : ICTreeAccessible {

        /**
         * 画素余白
         */
        @FloatDef(min = 0f, max = 1000f, sliderStep = 1.0f, decimalPlace = 0, name = "##CUB3-3421", suffix = "px", order = 10)
        var margin: Float
            get() = UUConfig.get("PsdImportSetting.margin", 1f)
            set(value) {
                // No field. Every read and every write goes to UUConfig, with 1 px when nothing is
                // stored.
                UUConfig.set("PsdImportSetting.margin", value)
            }


        override val treeAccess: TreeAccess = object : TreeAccess(Messages.identity("キャンバス設定")) {
            override fun getAccessObject(): Any {
                return this@PsdImportSetting
            }
        }
    }//PsdImportSetting


    /**
     * Not tree-accessible. Its one flag is saved only when it actually changes.
     */
    @DontObfuscate
    @InspectableClass
    class GlobalPerformanceSetting {
        companion object {
            const val CONFIG_TIMER_HIGHRESOLUTIONMODE = "GlobalPerformanceSetting.timerHighResolutionMode"
        }

        @ObjectDef(name = "#-#高精度タイマーモード", order = 100)
        var timerHighResolutionMode: Boolean = UUConfig.get(CONFIG_TIMER_HIGHRESOLUTIONMODE, true)
            set(value) {
                // Writes the stored value only on a change, then always assigns the field.
                if (value != field) {
                    UUConfig.set(CONFIG_TIMER_HIGHRESOLUTIONMODE, value)
                }
                field = value
            }
    }

    object MultiPasteSetting {

        /**
         * マルチペースト時のダイアログを表示するフラグ
         */
        var displayMultiPasteShapeDialog: Boolean = UUConfig.get("PasteSetting.displayMultiPasteShapeDialog", true)
            set(b) {
                field = b
                UUConfig.set("PasteSetting.displayMultiPasteShapeDialog", b)

                // Called on every assignment, after saving, even when the value is unchanged.
                multiPasteShapeDialogListener?.invoke(b)
            }

        // displayMultiPasteShapeDialogの変更を監視する
        private var multiPasteShapeDialogListener: ((Boolean) -> Unit)? = null

        /**
         * A single slot. A new listener replaces the old one, and null stops notifications.
         */
        fun setMultiPasteShapeDialogListener(listener: ((Boolean) -> Unit)?) {
            multiPasteShapeDialogListener = listener
        }

        /** [displayMultiPasteShapeDialog] under its flag name. */
        @set:JvmName("isDisplayMultiPasteShapeDialog_")
        var isDisplayMultiPasteShapeDialog: Boolean
            get() = displayMultiPasteShapeDialog
            set(b) {
                // The setter carries a JVM name ending in an underscore because Kotlin would
                // otherwise name it setDisplayMultiPasteShapeDialog, the same signature as the
                // displayMultiPasteShapeDialog setter.
                displayMultiPasteShapeDialog = b
            }

    }
}// AppSetting
