package com.telvifen.cubism.doc.animation

import com.telvifen.cubism.doc.animation.movie.core.FramePos
import com.telvifen.cubism.doc.animation.movie.track.CMvTrack_Group_Instance
import com.telvifen.cubism.doc.animation.movie.track.CMvTrack_Group_Source
import com.telvifen.cubism.doc.animation.movie.track.ICMvTrack_Instance
import com.telvifen.cubism.doc.animation.movie.track.TrackReference
import com.telvifen.cubism.doc.animation.paramCtrl.scene.IParamCtrlTrackSourceProvider
import com.telvifen.cubism.doc.animation.paramCtrl.scene.IParamCtrlSceneInstance
import com.telvifen.cubism.doc.animation.paramCtrl.track.ParamCtrlTrackInstance
import com.telvifen.cubism.view.context.CEViewContext
import com.telvifen.graphics3d.entity.GEntity
import com.telvifen.type.CTrackGuid

/**
 * A scene shown on a canvas: the entity tree of its tracks (under [rootTrack]) at
 * [currentTime]. [update] brings the entities to a frame.
 */
class CSceneInstance(val source: CSceneSource) : GEntity(source.sceneName), IParamCtrlSceneInstance {

    /** The frame shown. */
    @get:JvmName("currentTimeValue")
    val currentTime: FramePos = FramePos(0)

    /**
     * The mutable frame object itself is returned, not a snapshot, so it follows later updates.
     * The property getter is renamed to currentTimeValue because its JVM name would otherwise
     * clash with this method.
     */
    override fun getCurrentTime(): FramePos = currentTime

    lateinit var rootTrack: CMvTrack_Group_Instance
        private set

    init {
        // The instance is built before it registers, so the document only ever sees instances
        // whose rootTrack is set.
        resetInstance_testImpl()
        // A scene that is not open has no document. Its instance is then never registered and is
        // not rebuilt by resetAllViewContext.
        source.document?.registerInstance(this)
    }

    /** Makes the entities of every track again from the scene. */
    fun resetInstance_testImpl() {
        // On the first call rootTrack is not initialized yet. On later calls the old root entity
        // is removed, so only one root entity is ever a child.
        if (this::rootTrack.isInitialized) children.remove(rootTrack.transformEntity1)
        // A source without a root track gets a new empty root, with a new guid on each call, that
        // is not stored in the source.
        val root = source.rootTrack ?: CMvTrack_Group_Source(source, "Root", CTrackGuid(), false)
        rootTrack = root.createInstance()
        children.add(rootTrack.transformEntity1)
    }

    /** Shows [frame] (through [trackRef]) and updates every track entity to it. */
    fun update(canvasView: CEViewContext?, frame: Int, trackRef: TrackReference = TrackReference.direct) {
        // The frame is changed in place, so anyone holding currentTime sees the new frame.
        currentTime.framePos = frame
        rootTrack.updateTrackInstance_testImpl(canvasView, currentTime, trackRef)
    }

    /** Every track entity of the scene, depth first. */
    val allTrackInstances: List<ICMvTrack_Instance>
        get() = buildList { collect(this, rootTrack) }

    /**
     * Each parent comes before its children. The group passed in is not added itself.
     */
    private fun collect(list: MutableList<ICMvTrack_Instance>, group: CMvTrack_Group_Instance) {
        for (child in group.getTrackChildren()) {
            list.add(child)
            if (child is CMvTrack_Group_Instance) collect(list, child)
        }
    }

    /** The entity of track [guid], or null. */
    fun getTrackInstance(guid: CTrackGuid): ICMvTrack_Instance? =
        if (rootTrack.guid == guid) rootTrack else allTrackInstances.firstOrNull { it.guid == guid }

    /**
     * Null when no track has the guid, or when its entity is not a ParamCtrlTrackInstance.
     */
    override fun getParamCtrlTrackInstance(trackGuid: CTrackGuid): ParamCtrlTrackInstance? =
        getTrackInstance(trackGuid) as? ParamCtrlTrackInstance

    override val sourceProvider: IParamCtrlTrackSourceProvider
        get() = source

    /** Brings every track entity to the current frame again, as seen through [trackReference]. */
    override fun updateAllParamCtrlReference(sceneNumber: Int, trackReference: TrackReference) {
        // The frame is not changed, and no canvas view is passed.
        rootTrack.updateTrackInstance_testImpl(null, currentTime, trackReference)
    }
}
