/*
 * Links one model to the scene track that animates its forms: updateSceneLink stores the track and
 * its scene document, and the other members read through that link, falling back to null, false, 0
 * or true while it is unset. Keyform lookup and undo grouping act only while the track's model
 * document is in its modeling edit mode, and keyframe creation only while a form animation set
 * exists. beginUndoableEdit opens a group undo on the scene edit mode and endUndoableEdit ends
 * that edit. The companion keeps preview settings stored through UUConfig and a pending-preview
 * flag shared by all handlers.
 */
package com.telvifen.cubism.doc.animation.formAnimation

import com.telvifen.cubism.doc.animation.CSceneDocument
import com.telvifen.cubism.doc.animation.CSceneEditMode
import com.telvifen.cubism.doc.animation.movie.track.CMvTrack_Live2DModel_Source
import com.telvifen.cubism.doc.model.ACForm
import com.telvifen.cubism.doc.model.CModel
import com.telvifen.cubism.doc.modeling.CModelingDocument
import com.telvifen.cubism.doc.modeling.CModelingEditMode_Main
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineState
import com.telvifen.inspector.HideInInspector
import com.telvifen.serialize.NotSerializableClass
import com.telvifen.type.CParameterControllableGuid
import com.telvifen.type.Guid
import com.telvifen.undo.CUndoManager
import com.telvifen.undo.GroupUndo
import com.telvifen.util.DebugUtil
import com.telvifen.util.Profiler
import com.telvifen.util.UUConfig
import com.telvifen.util.log.AppLogger
import jp.lanlanex.ui.event.UiEvent

/**
 * モデルと、シーン(CMvTrack_Live2DModel_Source)を橋渡し
 */
@NotSerializableClass
class FormAnimationHandler(val model: CModel) {
    private val modelingDocument: CModelingDocument by lazy {
        model.source.document!!
    }

    /** フォームアニメの編集対象となるシーン */ @HideInInspector var linkedSceneDocument: CSceneDocument? = null
        private set
    /** 編集対象のトラック (linkedSceneDocument に含まれるトラック) */ @HideInInspector var linkedModelTrack: CMvTrack_Live2DModel_Source? = null
        private set

    val formAnimationSet: FormAnimationSet?
        get() = linkedModelTrack?.formAnimationSet


    /**
     * False when no track is linked or its model has no document; true only when that document's
     * current edit mode is its modeling mode.
     */
    fun isModelingEditMode(): Boolean {
        return linkedModelTrack?.let { modelTrack ->
           modelTrack.model.document?.let { it._curEditMode == it.editMode_modeling }
        } ?: false
    }

    /** 編集対象のトラック (リンクされていなければ null) */
    fun getCurrentSource(): CMvTrack_Live2DModel_Source? = linkedModelTrack
    /** シーンのトラックにつながっていて、フォームアニメを編集できるとき true */
    fun isActive(): Boolean = linkedSceneDocument != null && formAnimationSet != null

    /** 現在フレーム位置 */
    fun getCurrentFramePos(): FramePos {
        // The end of the timeline selection serves as the current frame; 0 when any step of the
        // chain is null.
        return linkedSceneDocument?.sceneSource?.timelineInfo?.selectionEnd ?: 0
    }

    /** ローカルフォームアニメにするかどうか */
    fun isLocalFormAnimation(): Boolean {
        // Defaults to local (true) when no track or form edit effect is available.
        return linkedModelTrack?.formEditEffect?.isLocalFormAnimation() ?: true
    }


    /** フォームアニメ用 UndoManager */
    fun getUndoManager(): CUndoManager? {
        return linkedSceneDocument?.undoManager
    }

    /**
     * 編集対象のトラックとドキュメントへの参照を更新
     */
    fun updateSceneLink(track: CMvTrack_Live2DModel_Source) {
        Profiler.begin("update scene link")
        linkedModelTrack = track
        // The document comes from the track's own scene source, so both references describe the
        // same scene.
        linkedSceneDocument = track.sceneSource.document
        Profiler.end("update scene link", 1L)
    }
    

    /** 編集可能なキーフォームを取得 */
    fun getEditableKeyform(guid: Guid): ACForm? {
        // Only parameter-controllable guids have keyforms; any other guid is logged and yields
        // null.
        if (guid !is CParameterControllableGuid) {
            AppLogger.error("not supported : " + guid.javaClass.simpleName + " / " + guid)
            return null
        }
        // Outside modeling mode this gives null; inside it the keyform is taken from the local or
        // global form set chosen by isLocalFormAnimation.
        return if (isModelingEditMode()) {
            model.formAnimationHandler.formAnimationSet?.getEditableKeyformAt(guid,
                    isLocal = isLocalFormAnimation())
        }
        else null
    }

    /**
     * モード終了時の undo を登録する
     */
    fun beginUndoableEdit(main: CModelingEditMode_Main, name: String): GroupUndo? {
        if (model.formAnimationHandler.isModelingEditMode()) {
            return (model.formAnimationHandler.linkedSceneDocument?.currentEditMode as? CSceneEditMode)?.let { editMode ->
                // Modeling モード終了時のundo要素を作成
                val undo = editMode.beginEdit(name)
                // Adds the form set's undo for the given main mode into the group just opened by
                // beginEdit.
                undo += model.formAnimationHandler.formAnimationSet?.prepareUndo(main, isLocalFormAnimation())
                undo // 帰り値はメインのundo
            }
        }
        // Also reached when not in modeling mode; a scene edit mode that is not a CSceneEditMode
        // gives null inside the let.
        return null
    }

    /**
     * モード終了
     */
    fun endUndoableEdit(cancel: Boolean, onDone: ((UiEvent) -> Unit)?): Boolean {
        // Returns endEdit's result; false outside modeling mode or when the scene edit mode is not
        // a CSceneEditMode.
        if (model.formAnimationHandler.isModelingEditMode()) {
            return (model.formAnimationHandler.linkedSceneDocument?.currentEditMode as? CSceneEditMode)?.let { editMode ->
                if(pendingPreviewSetup) {
                    TimelineState.getTimelinePalette().setInspectorOrTimelineKey(TimelineState.getCurrentSceneInstance()!!, true)
                    pendingPreviewSetup = false
                    // On each undo or redo of the current group, attributes of both local (true)
                    // and global (false) form maps are set up again from toMap() snapshots, then
                    // form edit info is reset.
                    editMode.currentUndo?.addUndoRedoListener {
                        (TimelineState.getCurrentSceneSource()?.timelineInfo?.trackSource as? CMvTrack_Live2DModel_Source)?.let { modelTrack ->
                            // 属性を再設定し、フォーム編集情報をリセット
                            modelTrack.formAnimationSet.getFormMap(true).toMap().forEach { (_, f) -> f.setupAttr(modelTrack, true)}
                            modelTrack.formAnimationSet.getFormMap(false).toMap().forEach { (_, f) -> f.setupAttr(modelTrack, false)}
                            modelTrack.resetFormEditInfo()
                        }
                        // 再度インスペクターを設定
                        TimelineState.getTimelinePalette().setInspectorOrTimelineKey(TimelineState.getCurrentSceneInstance()!!, true)
                    }
                } else {
                    TimelineState.setNeedUpdateInspector()
                }
                // メインモードに戻る
                editMode.endEdit(cancel, onDone)
            } ?: false
        }
        return false
    }


    /**
     * 現在のFrame位置でキーフレームの作成を行う
     */
    fun createKeyFrames(guids: List<CParameterControllableGuid>) {
        val formAnimationSet = this.formAnimationSet ?: return

        guids.forEach { guid ->
            val formAnimationAttr = formAnimationSet.getFormMap(isLocalFormAnimation())[guid]
            // A guid already keyed at the current frame is skipped, so repeated calls add no
            // second keyframe there; a guid absent from the map is keyed.
            val keyFrame = formAnimationAttr?.framePosKeyformList?.find { it.framePos == getCurrentFramePos() }
            if (keyFrame == null) {
                // キーフレームがない場合は作成する
                val keyform = formAnimationSet.createKeyFrame(guid, getCurrentFramePos(), true, isLocalFormAnimation(), notify = true)

                // A failed creation is logged only in developer mode, and the loop continues with
                // the next guid.
                if (keyform == null) {
                    // 作成失敗
                    if (DebugUtil.isDeveloperMode) {
                        AppLogger.error("createKeyFrame failed")
                    }
                }
            }
        }
    }

    companion object {

        val defaultOpacity = 0.4f

        /**
         * Read from UUConfig once, with defaultOpacity as fallback; setOpacity updates both the
         * cached value and the stored config.
         */
        private var opacity =
                UUConfig.get<Float>("FormAnimation.AnimationPreview.Opacity", defaultOpacity)

        fun getOpacity() = opacity

        fun setOpacity(newValue: Float) {
            opacity = newValue
            UUConfig.set("FormAnimation.AnimationPreview.Opacity", newValue)
        }


        private val frontModelTrackKey = "FormAnimation.AnimationPreview.isFrontModelTrack"
        private val defaultFrontModelTrack = true

        /**
         * Same pattern as opacity: cached once, written through to UUConfig by setFrontModelTrack
         * under the key exposed by getFrontModelTrackKey.
         */
        private var frontModelTrack =
            UUConfig.get<Boolean>(frontModelTrackKey, defaultFrontModelTrack)

        fun getFrontModelTrackKey(): String {
            return frontModelTrackKey
        }

        fun getDefaultFrontModelTrack(): Boolean {
            return defaultFrontModelTrack
        }

        fun getFrontModelTrack(): Boolean {
            return frontModelTrack
        }

        fun setFrontModelTrack(value: Boolean) {
            frontModelTrack = value
            UUConfig.set(frontModelTrackKey, value)
        }

        /**
         * Set from outside through setPendingPreviewSetup and cleared by the next endUndoableEdit
         * that reaches a CSceneEditMode in modeling mode.
         */
        private var pendingPreviewSetup = false

        /** 次回の編集終了時にプレビューを再設定するかどうか */
        fun setPendingPreviewSetup(enabled: Boolean) {
            pendingPreviewSetup = enabled
        }
    }
}
