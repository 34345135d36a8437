/*
 * Gives a scene-view action the movie tracks it works on: the selected track instances, the visual
 * ones among them, every track in the scene tree, and the tracks found under the event's canvas
 * point. Each list is built lazily on first read and then kept, so it reflects the selection and
 * scene at that moment and not later changes. The hit lists come from hitObjects, which walks
 * allTracks; the selected and unselected variants only filter it through the selector. Undo
 * grouping is wrapped so that the timeline state records UNDO_BEGIN when a group opens and
 * UNDO_END after the wrapped function runs.
 */
package com.telvifen.cubism.view.context.actionManager

import com.telvifen.cubism.doc.animation.CSceneDocument
import com.telvifen.cubism.doc.animation.CSceneEditMode
import com.telvifen.cubism.doc.animation.CSceneInstance
import com.telvifen.cubism.doc.animation.CSceneSource
import com.telvifen.cubism.doc.animation.CTrackSelector
import com.telvifen.cubism.doc.animation.movie.core.FramePos
import com.telvifen.cubism.doc.animation.movie.track.CMvTrack_Group_Instance
import com.telvifen.cubism.doc.animation.movie.track.CMvTrack_GuideImage_Instance
import com.telvifen.cubism.doc.animation.movie.track.CMvTrack_Image_Instance
import com.telvifen.cubism.doc.animation.movie.track.CMvTrack_JavaSoundTrack_Instance
import com.telvifen.cubism.doc.animation.movie.track.CMvTrack_Live2DModel_Instance
import com.telvifen.cubism.doc.animation.movie.track.CMvTrack_Moc3_Instance
import com.telvifen.cubism.doc.animation.movie.track.CMvTrack_Scene_Instance
import com.telvifen.cubism.doc.animation.movie.track.ICMvTrack_Instance
import com.telvifen.cubism.pack.CECompletePack
import com.telvifen.cubism.view.context.CEViewContext_SceneView
import com.telvifen.cubism.view.palette.timeline.Utils.TimelineState
import com.telvifen.cubism.view.palette.timeline.Utils.UndoAction
import com.telvifen.graphics3d.type.transform
import com.telvifen.inspector.HideInInspector
import com.telvifen.type.CPoint
import com.telvifen.ui.event.CInputEvent
import com.telvifen.undo.GroupUndo
import com.telvifen.util.listOrNullIfEmpty
import com.telvifen.util.log.LogHelper
import jp.lanlanex.ui.event.UiEvent
import org.apache.logging.log4j.Level

class MovieTrackActionManager(
    pack: CECompletePack,
    view: CEViewContext_SceneView,
    inputEvent: CInputEvent,
    point: CPoint?,
) : ActionContext(pack, view, inputEvent, point) {
    @HideInInspector
    override fun getDoc(): CSceneDocument = viewContext.doc

    @HideInInspector
    val viewSceneSource: CSceneSource
        get() = viewContext.sceneSource

    @HideInInspector
    val scene: CSceneInstance
        get() = viewContext.sceneInstance


    /** シーンの編集モード  */
    private val sceneEditMode: CSceneEditMode = doc.sceneEditMode


    /**
     * Returns the edit mode read once from the document at construction, so a later change of
     * doc.sceneEditMode is not seen here.
     */
    override fun getEditMode(): CSceneEditMode = sceneEditMode


    @HideInInspector
    override fun getViewContext(): CEViewContext_SceneView = super.getViewContext()!! as CEViewContext_SceneView


    @HideInInspector
    override fun getSelector(): CTrackSelector = editMode.selector

    val currentTime2: FramePos
        get() = viewContext.sceneInstance.currentTime

    private val selectedInstances: Lazy<List<ICMvTrack_Instance>> =
        lazy {
            buildList {
                // Keeps selection order; a selected guid with no track instance in the scene is
                // skipped rather than failing.
                for (selection in editMode.selector) {
                    view.sceneInstance.getTrackInstance(selection.guid)?.let {
                        add(it)
                    }
                }
            }
        }

    private val visualTracks: Lazy<List<ICMvTrack_Instance>> =
        lazy { selectedInstances.value.filter { it.source.isVisualTrack } }
    private val soundTracks: Lazy<List<ICMvTrack_Instance>> =
        lazy { selectedInstances.value.filter { it.source.isSoundTrack } }

    /**
     * The canvas point is lifted to 3D with z = 0 and mapped into each track's own space. A track
     * with no canvasToTrackMatrix never counts as hit.
     */
    private val hitObjects: Lazy<List<ICMvTrack_Instance>?> =
        lazy {
            val pos = canvasPosition().toVector3(0f)
            val list =
                allTracks.value.filter {
                    val point3 = it.canvasToTrackMatrix?.transform(pos)

                    when {
                        // Live2D and Moc3 models use their own hit tests; image, guide image and
                        // scene tracks test their bounds at the timeline's current frame, not at
                        // currentTime2.
                        point3 != null -> when (it) {
                            is CMvTrack_Live2DModel_Instance -> it.hitTest(point3.toVector2(), hitTestParam())
                            is CMvTrack_Moc3_Instance -> it.hitTest(point3.toVector2())
                            is CMvTrack_GuideImage_Instance,
                            is CMvTrack_Image_Instance,
                            is CMvTrack_Scene_Instance,
                            -> it.source.getBounds(FramePos(TimelineState.instance.currentFrame())).contains(point3.toVector2())

                            else -> when (it) {
                                is CMvTrack_JavaSoundTrack_Instance
                                    , is CMvTrack_Group_Instance -> false

                                else -> {
                                    // Track types not handled above are logged as errors and
                                    // treated as a miss, so adding a new track type needs a branch
                                    // here.
                                    LogHelper.instance.log("not supported yet: $it ", Level.ERROR)
                                    false
                                }
                            }
                        }

                        else -> false
                    }
                }

            list.listOrNullIfEmpty()
        }

    private val hitObjectsInSelectedObjects: Lazy<List<ICMvTrack_Instance>?> =
        lazy { hitObjects.value?.filter { editMode.selector.isSelected(it.source.guid) }?.listOrNullIfEmpty() }
    @HideInInspector
    private val hitObjectsInUnselectedObjects: Lazy<List<ICMvTrack_Instance>?> =
        lazy { hitObjects.value?.filter { !editMode.selector.isSelected(it.source.guid) }?.listOrNullIfEmpty() }


    /**
     * 再帰的にグループの子を展開して返します
     */
    private val allTracks = lazy {
        // The root group itself is not in the list, only its descendants.
        buildList { collectTracks(this, view.sceneInstance.rootTrack) }
    }


    private fun collectTracks(
        list: MutableList<ICMvTrack_Instance>,
        instance: CMvTrack_Group_Instance,
    ) {
        // Depth-first and pre-order: a group comes before its children. For root → [G(A, B), C],
        // the list is [G, A, B, C].
        for (child in instance.getTrackChildren()) {
            list.add(child)

            if (child is CMvTrack_Group_Instance) {
                collectTracks(list, child)
            }
        }
    }


    override fun beginUndoGroup(name: String): GroupUndo {
        // UNDO_BEGIN is recorded before the base class opens the group, so the timeline marker
        // comes first.
        TimelineState.instance.record(UndoAction.UNDO_BEGIN)
        return super.beginUndoGroup(name)
    }

    override fun executeWithUndo(
        undoable: Boolean,
        merge: Boolean,
        function: ((UiEvent?) -> Unit)?,
    ) {
        // UNDO_END is recorded inside the body handed to the base class, after the caller's
        // function and even when that function is null. If the function throws, the marker is not
        // recorded.
        super.executeWithUndo(undoable, merge) {
            function?.invoke(it)

            TimelineState.instance.record(UndoAction.UNDO_END)
        }
    }

    fun getSelectedInstances(): List<ICMvTrack_Instance> = selectedInstances.value
    fun getVisualTracks(): List<ICMvTrack_Instance> = visualTracks.value
    @HideInInspector
    fun getHitObjects(): List<ICMvTrack_Instance>? = hitObjects.value
    @HideInInspector
    fun getHitObjectsInSelectedObjects(): List<ICMvTrack_Instance>? = hitObjectsInSelectedObjects.value

    fun getAllTracks(): List<ICMvTrack_Instance> = allTracks.value
}
