/*
 * Lists the model parameters that physics writes to, lets the user choose some of them in a modal
 * dialog, and on confirm records simulated physics values for those parameters into the chosen
 * track's keyframe curves. show() picks the track and stores it, its track source and its model
 * source in object-level lateinit fields. loadTableData, the overlap checks, bakeAnimation and
 * bakeFrames all read those fields, so show must run before any of them. The table rows live in
 * one flat list that both the dialog table and bakeAnimation read. bakeAnimation runs bakeFrames
 * twice, replaying the track frame by frame through CPhysicsController.simulate, and can then thin
 * out the resulting curves.
 */
package com.telvifen.cubism.appCtrlImpl.ui.animationPhysicsBaking

import app.text.Messages
import com.telvifen.cubism.CEAppCtrl
import com.telvifen.cubism.doc.IDocument
import com.telvifen.cubism.doc.animation.CSceneDocument
import com.telvifen.cubism.doc.animation.CSceneEditMode
import com.telvifen.cubism.doc.animation.CSceneSource
import com.telvifen.cubism.doc.animation.movie.effect.CMvEffect_Live2DParameter
import com.telvifen.cubism.doc.animation.movie.effect.attr.CMvAttrF
import com.telvifen.cubism.doc.animation.movie.effect.attr.value.CMutableSequence
import com.telvifen.cubism.doc.animation.movie.track.ICMvTrack_Source
import com.telvifen.cubism.doc.animation.movie.track.ICubismModelCarrierTrack
import com.telvifen.cubism.doc.animation.paramCtrl.CalcGroupInfo
import com.telvifen.cubism.doc.animation.paramCtrl.paramCtrlGroup.ParamCtrlGroup
import com.telvifen.cubism.doc.animation.paramCtrl.paramCtrlMarker.AParamCtrlMarkerSource
import com.telvifen.cubism.doc.animation.paramCtrl.scene.IParamCtrlTrackSourceProvider
import com.telvifen.cubism.doc.animation.paramCtrl.track.IParamCtrlSupportedTrackSource
import com.telvifen.cubism.doc.gameData.physics.CPhysicsController
import com.telvifen.cubism.doc.gameData.physics.IPhysicsEvaluator
import com.telvifen.cubism.doc.gameData.physics.PhysicsEvaluator
import com.telvifen.cubism.doc.model.CModel
import com.telvifen.cubism.doc.model.CModelSource
import com.telvifen.cubism.doc.model.id.CParameterId
import com.telvifen.cubism.doc.model.param.CParameterSourceSet
import com.telvifen.cubism.help.HelpLinks
import com.telvifen.cubism.setting.AppSetting
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineSelection
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineState
import com.telvifen.type.CArrayList
import com.telvifen.type.CInsets
import com.telvifen.type.CParameterGuid
import com.telvifen.type.cArrayListOf
import com.telvifen.ui.container.CHBox
import com.telvifen.ui.container.CScrollPane
import com.telvifen.ui.container.CSpacer
import com.telvifen.ui.container.CVBox
import com.telvifen.ui.container.layout.FillPolicy
import com.telvifen.ui.control.CButton
import com.telvifen.ui.control.CButtonGroup
import com.telvifen.ui.control.CCheckBox
import com.telvifen.ui.control.CLabel
import com.telvifen.ui.control.CRadioButton
import com.telvifen.ui.control.CSimpleTableModel
import com.telvifen.ui.control.CTable
import com.telvifen.ui.window.BoundsKeyManager
import com.telvifen.ui.window.WindowShowHelper
import com.telvifen.ui.window.OkCancelDialog
import com.telvifen.util.GuiUtils
import com.telvifen.util.UUOption
import com.telvifen.util.async.ActionCallback
import com.telvifen.util.SwingTaskRunner
import com.telvifen.core.CopyParam
import jp.lanlanex.framework.exception.CancelledException

import java.awt.event.ActionEvent
import java.awt.event.KeyEvent
import javax.swing.AbstractAction
import javax.swing.BorderFactory
import javax.swing.JComponent
import javax.swing.JTable
import javax.swing.KeyStroke

/**
 * アニメーションに物理演算の結果をベイクするダイアログ
 */
object AnimationPhysicsBaking {
    /**
     * Set only in show(); reading any of these three before show has found a track throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var trackSource: ICMvTrack_Source
    private lateinit var modelSource: CModelSource
    private lateinit var currentTrack: ICubismModelCarrierTrack

    //region 表用
    private val columnNames: ArrayList<String> =
        arrayListOf<String>(
            "",
            Messages.translate("CUBI-0753"),
            "ID"
        )
    /**
     * One class per entry of columnNames, in the same order; the first column is Boolean because
     * each row starts with its selection flag.
     */
    private val columnTypes: ArrayList<Class<*>> =
        arrayListOf<Class<*>>(
            Boolean::class.java!!,
            String::class.java,
            String::class.java
        )
    /**
     * Row-major storage with three consecutive cells per row: selection flag, display name,
     * CParameterId. The flag of row i is at i*3 and its id is at i*3+2. For example, two rows take
     * six entries, with flags at 0 and 3. setAllSelected and bakeAnimation step through this list
     * by columnNames.size.
     */
    private val tableData: ArrayList<Any> = ArrayList<Any>()
    //endregion

    //region RadioButton用
    private val radioButtonGroup: CButtonGroup = CButtonGroup()
    /**
     * Selected means the curves are thinned out after baking; radioUseCustom keeps every baked
     * point. Both live on the object, so the choice persists between openings of the dialog.
     */
    private val radioUseDefault: CRadioButton = CRadioButton(Messages.translate("CUB3-1562"))
    private val radioUseCustom: CRadioButton = CRadioButton(Messages.translate("CUB3-1563"))
    //endregion

    /**
     * 制作オプション: 新規シーンを作成するかどうか
     */
    private val duplicateSceneCheckBox: CCheckBox = CCheckBox(Messages.translate("CUB3-1564"))

    /**
     * FPS選択
     */
    private val fpsButtonGroup: CButtonGroup = CButtonGroup()
    /**
     * Decides the physics step rate: physicsFpsRadio uses the FPS from the model's physics
     * settings, and movieFpsRadio uses the scene's movie FPS.
     */
    private val physicsFpsRadio: CRadioButton = CRadioButton()
    private val movieFpsRadio: CRadioButton = CRadioButton()

    /**
     * Runs once, when the object is first used, so thinning is the default for the first dialog.
     */
    init {
        radioUseDefault.isSelected = true
    }

    /**
     * Chooses the track as follows. If the timeline holds exactly one model-carrier track, that
     * track is used. With zero or several such tracks, the first selected item of the scene edit
     * mode is used, but only if it is a model-carrier track. The `!!` and the cast throw if the
     * current edit mode is null or is not a CSceneEditMode.
     */
    fun show(appCtrl: CEAppCtrl) {
        // アニメーションの取得
        val track: ICubismModelCarrierTrack? =
            TimelineState.getTimeline().getAllTracks().filterIsInstance<ICubismModelCarrierTrack>().singleOrNull()
                ?: (appCtrl.currentEditMode!! as CSceneEditMode)
                    .selector
                    .selected
                    .firstOrNull()
                    ?.track
                    ?.let { it as? ICubismModelCarrierTrack }
        // With no usable track this returns before the lateinit fields are reassigned, so they
        // keep any values from an earlier call.
        if (track == null) {
            UUOption.showInformation(Messages.translate("CUB3-1231"))
            return
        }
        // These must be set before loadTableData and the overlap checks below, which read them.
        currentTrack = track
        trackSource = currentTrack.trackSource
        modelSource = currentTrack.modelSource

        // 物理演算と連携しているパラメータ一覧を取得
        loadTableData()
        // An empty table means no model parameter is a physics output destination. In that case a
        // hint with the physics help link is shown and no dialog opens.
        if (tableData.isEmpty()) {
            val title: String = Messages.translate("CUB3-1565")
            val description: String =
                String.format(
                    Messages.translate("CUB3-4356"),
                    HelpLinks.Physics.getLink()
                )

            UUOption.showHint(
                "${title}${description}",
                Messages.translate("CUBI-0003"),
                "HintLipSyncSetting",
                false,
                false
            )
            return
        }

        // 接触対応の対象パラメータと物理演算の入力パラメータが重複する場合は警告する
        if (AppSetting.animation.isShowParamCtrlTargetTracking &&
            hasParamCtrlTracking() &&
            hasPhysicsParameterOverlap()
        ) {
            // This warning does not block anything; the dialog still opens after the hint.
            val message = Messages.translate("CUB3-4182") + "\n" + Messages.translate("CUB3-4183")
            UUOption.showHint(
                message,
                Messages.translate("CUBI-1137"),
                "com.telvifen.cubism.appCtrlImpl.ui.animationPhysicsBaking.AnimationPhysicsBakingDialog.HintParamCtrlExists",
                false
            )
        }

        // ダイアログの作成
        val dialog = OkCancelDialog(Messages.translate("CUB3-1566"))
        dialog.dialog.isModal = true

        // 全体
        val vBoxRoot: CVBox = CVBox()
        vBoxRoot.setPrefHeight(500)

        // 表の説明テキスト
        val label1: CLabel = CLabel(Messages.translate("CUB3-1567"))
        label1.jLabel.border = BorderFactory.createEmptyBorder(15, 15, 10, 0)
        with(vBoxRoot) { +label1 }

        // 表
        val table: CTable = CTable()
        val simpleTableModel: CSimpleTableModel = CSimpleTableModel(tableData, columnNames, columnTypes)
        // Only column 0, the selection flag, stays editable; the name and ID columns are
        // read-only.
        simpleTableModel.setUnEditabledColumns(arrayOf(1, 2))
        table.dataModel = simpleTableModel
        table.setAutoResizeMode(CTable.TableResizeMode.ResizeModeConstants.AUTO_RESIZE_ALL_COLUMNS)
        table.jTable.tableHeader.reorderingAllowed = false
        table.jTable.columnModel.getColumn(0).preferredWidth = 30
        table.jTable.columnModel.getColumn(1).preferredWidth = 170
        table.jTable.columnModel.getColumn(2).preferredWidth = 170
        table.jTable.columnModel.columnMargin = 5
        // Keeps Enter from triggering the table's own Enter action while focus is inside the
        // table.
        bindEnterKey(table.jTable)

        val sp: CScrollPane = CScrollPane(table)
        sp.margin = CInsets(5, 10, 5, 10)
        vBoxRoot.setVgrow(sp, FillPolicy.ALWAYS)
        with(vBoxRoot) { +sp }

        // 全選択ボタン、選択解除ボタン
        val hBox1: CHBox = CHBox()
        hBox1.setPrefWidth(200)
        hBox1.setPrefHeight(20)
        with(hBox1) { +CSpacer().also { it.setPrefWidth(10) } }
        // 全て選択
        with(hBox1) {
            +CButton(Messages.translate("CUBI-1554")).apply {
                // Rewrites the flags directly in the shared tableData list that the table model
                // was built on, then revalidates the table.
                addOnAction { setAllSelected(true); table.revalidate() }
            }
        }
        with(hBox1) { +CSpacer().also { it.setPrefWidth(10) } }
        // 選択解除
        with(hBox1) {
            +CButton(Messages.translate("CUBI-1555")).apply {
                addOnAction { setAllSelected(false); table.revalidate() }
            }
        }
        with(vBoxRoot) { +hBox1 }

        // ラジオボタン説明テキスト
        val labelSetting: CLabel = CLabel(Messages.translate("CUB3-1568"))
        labelSetting.jLabel.border = BorderFactory.createEmptyBorder(10, 15, 10, 0)
        with(vBoxRoot) { +labelSetting }

        // 選択時はベイク後にカーブを間引く ラジオボタン
        radioUseDefault.setButtonGroup(radioButtonGroup)
        radioUseDefault.jRadioButton.border = BorderFactory.createEmptyBorder(0, 30, 10, 0)
        with(vBoxRoot) { +radioUseDefault }
        // 選択時はカーブを間引かない ラジオボタン
        radioUseCustom.setButtonGroup(radioButtonGroup)
        radioUseCustom.jRadioButton.border = BorderFactory.createEmptyBorder(0, 30, 10, 0)
        with(vBoxRoot) { +radioUseCustom }

        with(vBoxRoot) { +CSpacer() }

        //region FPS選択UI
        // FPSラジオボタン説明テキスト
        with(vBoxRoot) {
            +CLabel(Messages.translate("CUB3-3101")).apply {
                this.jLabel.border = BorderFactory.createEmptyBorder(10, 15, 10, 0)
            }
        }

        // Physics内のsettingsにFPSが無いか
        val isPhysicsFpsNull = modelSource.physicsSettingsSourceSet.settingFPS == null

        with(vBoxRoot) {
            +physicsFpsRadio.apply {
                this.setButtonGroup(fpsButtonGroup)

                // physicsの物理設定がFPSを含んでいなければグレーアウト
                this.isEnabled = !isPhysicsFpsNull
                this.isSelected = !isPhysicsFpsNull
                if (isPhysicsFpsNull) {
                    toolTipText = Messages.translate("CUB3-3440")
                }

                // With no physics FPS the label shows "-" in place of a number.
                val physicsFPS = modelSource.physicsSettingsSourceSet.settingFPS?.toString() ?: "-"
                this.text = String.format(Messages.translate("CUB3-3103"), physicsFPS)
                this.jRadioButton.border = BorderFactory.createEmptyBorder(0, 30, 10, 0)
            }
        }

        with(vBoxRoot) {
            +movieFpsRadio.apply {
                this.setButtonGroup(fpsButtonGroup)
                this.isSelected = isPhysicsFpsNull

                this.text = String.format(
                    Messages.translate("CUB3-3104"),
                    trackSource.sceneSource.movieInfo.fpsInt
                )
                this.jRadioButton.border = BorderFactory.createEmptyBorder(0, 30, 10, 0)
            }
        }
        //endregion

        // チェックボックス
        duplicateSceneCheckBox.jCheckBox.border = BorderFactory.createEmptyBorder(5, 15, 10, 0)
        with(vBoxRoot) { +duplicateSceneCheckBox }

        dialog.setContent(vBoxRoot)
        // OK時にベイクを実行し、キャンセルや失敗の場合は元に戻す
        dialog.setOnConfirm {
            // The track source stays selected while baking and is cleared afterwards.
            TimelineSelection.select(trackSource)
            // bakeAnimation's exceptions are caught inside the background task and turned into
            // these flags. CancelledException comes from the callback checks in bakeFrames; any
            // other exception counts as an error.
            var isCancelled = false
            var hasError = false
            SwingTaskRunner.runInBackground { callback ->
                try {
                    bakeAnimation(appCtrl, callback)
                } catch (e: CancelledException) {
                    isCancelled = true
                } catch (e: Exception) {
                    hasError = true
                }
            }
            TimelineSelection.clear()
            if (isCancelled || hasError) {
                // Reverting the undo manager undoes the partial changes bakeAnimation made before
                // it stopped.
                TimelineState.getAppCtrl().currentDoc?.undoManager?.revert()
            }
            TimelineState.refresh()
            // Only one message is shown, with error taking priority over cancel and cancel over
            // success.
            if (hasError) {
                UUOption.showInformation(Messages.translate("CUB3-2768"))
            } else if (isCancelled) {
                UUOption.showInformation(Messages.translate("CUB3-2769"))
            } else {
                UUOption.showInformation(Messages.translate("CUB3-1569"))
            }
        }

        dialog.pack()
        GuiUtils.show(dialog)
        // The dialog is placed using bounds stored under its own BoundsKey.
        WindowShowHelper.showAtBounds(dialog, BoundsKeyManager.BoundsKey.AnimationPhysicsBakingDialog)
    }

    /**
     * ベイク元のモデルに接触対応が含まれているかどうか返す
     */
    private fun hasParamCtrlTracking(): Boolean {
        // Checks each calculation group in scene order. It returns false as soon as a group cannot
        // be resolved or has a null marker list, and true at the first group that holds a linked
        // marker.
        for (calcGroupInfo in trackSource.sceneSource.paramCtrlCalculationOrderSet.calcGroupInfoList) {
            val paramCtrlGroup: ParamCtrlGroup =
                calcGroupInfo.getParamCtrlGroupFromScene(trackSource.sceneSource as IParamCtrlTrackSourceProvider)
                    ?: return false
            val paramCtrlMarkers: List<AParamCtrlMarkerSource> = paramCtrlGroup.paramCtrlMarkerList ?: return false

            if (hasLinkedMarker(paramCtrlMarkers)) {
                return true
            }
        }

        return false
    }

    /**
     * 連結先のマーカーが存在するかどうか返す
     */
    private fun hasLinkedMarker(paramCtrlMarkers: List<AParamCtrlMarkerSource>): Boolean {
        // A marker counts as linked when all of these hold: it has a target assessor, the
        // assessor's target track exists in the scene, that track has a group set, and the set
        // contains the target marker GUID. A marker that fails any step is skipped.
        for (paramCtrlMarker: AParamCtrlMarkerSource in paramCtrlMarkers) {
            val paramCtrlTargetAssessor = paramCtrlMarker.paramCtrlTargetAssessor ?: continue

            val targetTrackSource: IParamCtrlSupportedTrackSource =
                trackSource.sceneSource.getParamCtrlTrackSource(paramCtrlTargetAssessor.targetTrackGuid) ?: continue
            val targetParamCtrlGroupSet = targetTrackSource.paramCtrlGrpSet ?: continue
            targetParamCtrlGroupSet
                .getParamCtrlMarker(paramCtrlTargetAssessor.targetParamCtrlMarkerGuid)
                ?.let {
                    return true
                }
        }

        return false
    }

    /**
     * 物理演算の対象パラメータと接触対象のパラメータに重複があるかを真偽値で返す
     */
    fun hasPhysicsParameterOverlap(): Boolean {
        // 物理演算の入力パラメータ
        val guids: List<CParameterGuid> =
            modelSource.getAllPhysicsSettings()
                .flatMap { it.inputs }
                .mapNotNull { it.source }
                .distinct()

        // Physics inputs are stored as parameter GUIDs while parameter-control groups list
        // CParameterIds, so the GUIDs are mapped to IDs before the two are compared.
        val parameterIDs = CParameterSourceSet.getAllParameterSources(modelSource)
            .filter { guids.contains(it.guid) }
            .map { it.id }

        // 接触対象のパラメータ
        val controlParamIDList: ArrayList<CParameterId> = ArrayList()
        // Collects the control parameters of every group that can be resolved from the scene;
        // groups that resolve to null add nothing.
        for (calcGroupInfo: CalcGroupInfo in trackSource.sceneSource.paramCtrlCalculationOrderSet.calcGroupInfoList) {
            calcGroupInfo
                .getParamCtrlGroupFromScene(trackSource.sceneSource as IParamCtrlTrackSourceProvider)
                ?.controlParamList
                ?.let { controlParamIDList.addAll(it) }
        }
        val distinctIds = controlParamIDList.distinct()
        // With either list empty there can be no overlap, so this returns false without comparing.
        if (distinctIds.isEmpty() || parameterIDs.isEmpty()) return false

        for (parameterId: CParameterId in parameterIDs) {
            if (distinctIds.contains(parameterId)) return true
        }
        return false
    }

    /**
     * 表の値の選択状態を一括変更
     */
    private fun setAllSelected(value: Boolean) {
        // Visits indices 0, 3, 6, … so only the Boolean flag cell of each row is overwritten.
        for (row in tableData.indices.step(columnNames.size)) {
            tableData[row] = value
        }
    }

    /**
     * Rebuilds the rows from scratch. A parameter gets a row when its GUID is an output
     * destination of any physics setting, and rows follow the order of getAllParameters. A
     * destination shared by several settings yields a single row because of distinct(). A null
     * name is shown as an empty string.
     */
    private fun loadTableData() {
        tableData.clear()

        val physicsGuids =
            modelSource.getAllPhysicsSettings()
                .flatMap { physicsSettings -> physicsSettings.outputs.map { it.destination } }
                .distinct()

        // テーブルに値をセットする
        for (param in modelSource.getAllParameters()) {
            if (physicsGuids.contains(param.guid)) {
                tableData.add(true)
                tableData.add(param.getName() ?: "")
                tableData.add(param.id)
            }
        }
    }

    /**
     * ベイク処理の本体
     *
     * @param callback 進捗表示とキャンセル判定に使う。nullの場合は使わない。
     */
    internal fun bakeAnimation(
        appCtrl: CEAppCtrl,
        callback: ActionCallback?
    ) {
        // Progress is indeterminate while inputs are gathered; it becomes determinate once the
        // frame total is known.
        callback?.setIndeterminate(true)
        callback?.setMessage(Messages.translate("CUB3-2770"))

        // テーブルからベイクするパラメーターを決める
        val bakeParamIdArray: CArrayList<CParameterId> = CArrayList()
        val bakeSequenceVec: CArrayList<CMutableSequence> = CArrayList()
        // Reads the flag at each row start and takes the CParameterId two cells later for every
        // checked row.
        for (row in tableData.indices.step(columnNames.size)) {
            if (tableData[row] as Boolean) {
                bakeParamIdArray.add(tableData[row + 2] as CParameterId)
            }
        }

        // 現在のシーンを取得
        val viewContext = appCtrl.currentViewContext
        val document: IDocument? = viewContext?.doc
        // Without a scene document nothing is baked and no change is made.
        val documentA = (document as? CSceneDocument) ?: return

        //region 新規シーン作成
        if (duplicateSceneCheckBox.isSelected) {
            // The copy is made and added before baking, so it keeps the unbaked curves. The bake
            // itself still writes into currentTrack, and the copy's name gets a "_COPY" suffix.
            val copyParam = CopyParam(CopyParam.CopyMode.DUPLICATE, false)
            val copySceneSource: CSceneSource =
                copyParam.runWithPostProcess {
                    documentA.sceneSource.deepCopy(copyParam) as CSceneSource
                } ?: return
            copySceneSource.sceneName = copySceneSource.sceneName + "_COPY"

            documentA.animationContent.addScene(copySceneSource, false)
        }
        //endregion

        val parameter = currentTrack.keyParam
        // Gathers key timings from every attribute of the track's key parameter. It returns
        // without baking if there is no key parameter or no keys at all.
        val assetFramesList =
            parameter
                ?.attrList
                ?.flatMap { it.keyFrames.toList() }
                ?: return
        if (assetFramesList.isEmpty()) return

        // Widens the track span to cover keys outside it. For example, with a track span of 10..90
        // and keys from 0 to 120, the bake covers 0..120.
        val startTiming =
            if (assetFramesList.minOrNull()!! < trackSource.start) {
                assetFramesList.minOrNull()!!
            } else {
                trackSource.start
            }
        val endTiming =
            if (assetFramesList.maxOrNull()!! > trackSource.end) {
                assetFramesList.maxOrNull()!!
            } else {
                trackSource.end
            }

        // ベイク用のモデルのインスタンスを作る
        val model: CModel = modelSource.createModelInstance()

        callback?.let {
            callback.setIndeterminate(false)
            // Counts the distinct physics output destinations, which matches the per-parameter
            // progress steps at the end of bakeFrames.
            val physicsParametersCount = modelSource.getPhysicsSettingsSourceSet().sources
                .flatMap { it.outputs }
                .mapNotNull { it.destination }
                .distinct()
                .count()
            // Sums both bake passes. Worked example: start 0, end 60, a non-looping movie and 3
            // outputs give 60 + 100 = 160, then 163, then plus (60 + 3) = 226.
            val total = (endTiming - startTiming)
                .let {
                    if (!documentA.movieInfo.isLoopMotion) {
                        it + 100 // ループ用に延長する100フレーム分
                    } else {
                        it
                    }
                }
                .let { it + physicsParametersCount * 1 }
                .let { it + (endTiming - startTiming + physicsParametersCount) }
            callback.setTotal(total, Messages.translate("CUB3-0823"), true)
        }

        // A null value makes bakeFrames fall back to the movie FPS for the physics step.
        val bakeFps = if (physicsFpsRadio.isSelected) {
            modelSource.physicsSettingsSourceSet.settingFPS
                ?.toFloat()
        } else {
            null
        }

        // ループモーションでない場合は終了後に100フレーム延長してベイクする
        bakeFrames(
            startTiming,
            endTiming,
            model,
            bakeParamIdArray,
            bakeSequenceVec,
            !documentA.movieInfo.isLoopMotion,
            callback,
            Messages.translate("CUB3-2771"),
            bakeFps
        )

        // 延長なしでベイクする
        bakeFrames(
            startTiming,
            endTiming,
            model,
            bakeParamIdArray,
            bakeSequenceVec,
            false,
            callback,
            Messages.translate("CUB3-2772"),
            bakeFps
        )

        // Both passes ran above, in order. The first adds 100 frames after the end when the movie
        // does not loop. The second repeats the range without that extension, again clearing the
        // selected curves at its start.
        callback?.endTask()

        if (radioUseDefault.isSelected) {
            // カーブの間引きの処理
            callback?.setMessage(Messages.translate("CUB3-2773"))
            // The total assumes every baked sequence has as many points as the first one.
            val totalCount = bakeSequenceVec.size * bakeSequenceVec.first().points.size
            callback?.setTotal(totalCount, Messages.translate("CUB3-2774"), true)
            callback?.setValue(0)
            for (bakeSequence in bakeSequenceVec) {
                // Each baked sequence is thinned in place, and progress is reported through the
                // same callback.
                CMutableSequence.thinOutPoints(bakeSequence, callback)
            }
            callback?.endTask()
        }
    }

    /**
     * First it sets the model to the start-frame state, resetting the selected parameters' curves
     * to their default value. Then, for each frame, it applies the movie's values and advances a
     * fixed-step physics clock. It records outputs of selected parameters in frames where physics
     * ran, and finally writes all recorded (frame, value) pairs into each attribute's sequence.
     */
    private fun bakeFrames(
        startTiming: Int,
        endTiming: Int,
        model: CModel,
        bakeParamIdArray: CArrayList<CParameterId>,
        bakeSequenceVec: CArrayList<CMutableSequence>,
        isLoopBake: Boolean,
        callback: ActionCallback?,
        progressMessage: String,
        bakeFps: Float?
    ) {
        // Without a key parameter there is nothing to replay or write into.
        val parameter = currentTrack.keyParam ?: return

        // ベイク開始フレームの値をモデルに設定する。ベイク対象のパラメータは初期値にしてキーを消去する
        parameter.attrList.forEach { attr ->
            callback?.let { if (it.isCancelled()) throw CancelledException() }

            val modelParameter =
                modelSource.getAllParameters()
                    .find {
                        // An attribute is matched to a model parameter when the effect ID prefix
                        // plus the parameter ID equals the attribute's ID string. Attributes
                        // without a match are skipped.
                        CMvEffect_Live2DParameter.getIdPrefix() + it.getId() == attr.getId().idString
                    }
                    ?: return@forEach

            val modelParameterId = modelParameter.getId() ?: return@forEach
            val movieParameterValue =
                ((attr as CMvAttrF).valueData!! as CMutableSequence).getDoubleValue(startTiming).toFloat()
            val cParameter = model.parameterSet[modelParameterId]
            // For a selected parameter, the model value becomes its default and the curve is
            // cleared to a single key at startTiming holding that default, so the recorded physics
            // output will replace the old curve. Any other parameter takes the movie's value at
            // startTiming.
            if (bakeParamIdArray.contains(cParameter?.id)) {
                cParameter?.value = cParameter?.getSource()?.getDefaultValue()!!
                (attr as CMvAttrF).valueData!!.clear()
                (attr as CMvAttrF).valueData!!.setDoubleValueAuto(startTiming, cParameter!!.value.toDouble())
            } else {
                cParameter?.value = movieParameterValue
            }
        }
        // セーブ
        val savedParameter = HashMap<Any, Any>()
        // This snapshot is the starting state; it is reloaded at the top of every frame and then
        // overwritten after that frame's inputs are applied.
        model.saveParameters(savedParameter)

        // The clock advances one movie frame per iteration, while physics steps at the chosen FPS.
        // Example: a 30 fps movie with 60 fps physics runs two simulate calls per frame. With a 60
        // fps movie and 30 fps physics, simulate runs only on every other frame.
        val tickTime = 1f / trackSource.sceneSource.movieInfo.fps.toFloat()
        val deltaTime = bakeFps ?: trackSource.sceneSource.movieInfo.fps.toFloat()
        val physicsTickTimeStep = 1.0f / deltaTime
        var localTime = 0.0f
        var physicsTimer = 0.0f

        val paramToFrames = HashMap<CParameterGuid, CArrayList<Pair<Int, Float>>>()

        // A loop bake runs 100 frames past endTiming.
        val loopEndFrame = if (isLoopBake) endTiming + 100 else endTiming
        callback?.setMessage(progressMessage + " : " + Messages.translate("CUB3-2775"))
        for (frame in startTiming..loopEndFrame) {
            val paramToValueMap = HashMap<CParameterId, Float>()
            val parameterSet = model.parameterSet
            // The snapshot was saved before the previous frame's simulation, so parameter values
            // changed by simulate are discarded here; parameters not driven by an attribute keep
            // their snapshot values.
            model.loadParameters(savedParameter)

            // 状態の更新
            parameter.attrList.forEach { attr ->
                callback?.let { if (it.isCancelled()) throw CancelledException() }

                val modelParameter =
                    modelSource.getAllParameters()
                        .find {
                            CMvEffect_Live2DParameter.getIdPrefix() + it.getId() == attr.getId().idString
                        }
                        ?: return@forEach

                val modelParameterId = modelParameter.getId() ?: return@forEach
                // During the extension frames the inputs are held at their startTiming values
                // rather than continuing the curve.
                if (isLoopBake && frame > endTiming) {
                    model.parameterSet[modelParameterId]?.value =
                        ((attr as CMvAttrF).valueData!! as CMutableSequence).getDoubleValue(startTiming).toFloat()
                } else {
                    model.parameterSet[modelParameterId]?.value =
                        ((attr as CMvAttrF).valueData!! as CMutableSequence).getDoubleValue(frame).toFloat()
                }
            }

            // セーブ
            model.saveParameters(savedParameter)

            // 物理演算の更新処理呼び出し
            localTime += tickTime
            var ranPhysics = false

            // A catch-up loop: physicsTimer advances in whole steps until it would pass localTime,
            // so several steps or none may run for one frame.
            while (physicsTimer + physicsTickTimeStep <= localTime) {
                ranPhysics = true
                physicsTimer += physicsTickTimeStep
                // A fresh evaluator is built for each step. Results land in paramToValueMap keyed
                // by parameter ID, and a later step in the same frame overwrites an earlier one.
                val input = PhysicsEvaluator()
                val settings = modelSource.getPhysicsSettingsSourceSet()
                val gravity = modelSource.getPhysicsSettingsSourceSet().gravity
                val wind = modelSource.getPhysicsSettingsSourceSet().wind
                CPhysicsController.simulate(
                    input as IPhysicsEvaluator,
                    settings,
                    parameterSet,
                    gravity,
                    wind,
                    physicsTickTimeStep,
                    {},
                    false,
                    paramToValueMap,
                    null
                )
            }

            // 物理演算の結果をフレームごとに記録する
            if (ranPhysics) {
                // Only frames where simulate ran get a key, and only for selected parameters that
                // have an output value.
                parameter.attrList.forEach { attr ->
                    callback?.let { if (it.isCancelled()) throw CancelledException() }

                    val modelParameter =
                        modelSource.getAllParameters()
                            .find {
                                CMvEffect_Live2DParameter.getIdPrefix() + it.getId() == attr.getId().idString
                            }
                            ?: return@forEach

                    val modelParameterId = modelParameter.getId() ?: return@forEach
                    val value: Float = paramToValueMap[modelParameterId] ?: return@forEach
                    if (!bakeParamIdArray.contains(modelParameterId)) {
                        return@forEach
                    }

                    val keys =
                        paramToFrames.getOrPut(attr.guid!! as CParameterGuid) {
                            cArrayListOf()
                        }
                    keys.add(Pair(frame, value))
                }
            }

            // One progress step per frame, including the extension frames.
            callback?.increment(1)
        }

        callback?.setMessage(progressMessage + " : " + Messages.translate("CUB3-2776"))
        // Each attribute with recorded frames gets its pairs written using its sequence's default
        // curve type. The sequence is also registered once, across both passes, for the later
        // thinning step.
        paramToFrames.forEach { entry ->
            parameter.attrList
                .filterIsInstance<CMvAttrF>()
                .forEach {
                    if (it.guid == entry.key) {
                        val baseSequence = it.valueData!!.let { it as CMutableSequence }
                        bakeSequenceVec.addIfNotExists(baseSequence)

                        val curveType = baseSequence.defaultCurveType
                        baseSequence.setDoubleValuesMapSameType(
                            entry.value as List<Any>,
                            curveType,
                            true,
                            callback
                        )
                    }
                }

            // One progress step per attribute written, matching the physics-parameter term in
            // bakeAnimation's total.
            callback?.increment(1)
        }
    }

    /**
     * ENTER押下時に何も実行しないイベントを登録
     */
    private fun bindEnterKey(jTable: JTable) {
        // The Enter key is mapped to an action that does nothing, and the binding applies while
        // any component inside the table has focus. This replaces JTable's default
        // move-to-next-row behaviour on Enter.
        jTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
            .put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "Enter")
        jTable.actionMap.put("Enter", object : AbstractAction() {
            override fun actionPerformed(ae: ActionEvent) {}
        })
    }
}
