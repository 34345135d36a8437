package com.telvifen.cubism.doc.animation.movie.track

import com.telvifen.cubism.doc.animation.CSceneInstance
import com.telvifen.cubism.doc.animation.movie.core.FramePos
import com.telvifen.cubism.view.context.CEViewContext

/**
 * The entity of a scene track: an instance of the other scene, shown at the frame the track maps
 * the current frame to.
 */
class CMvTrack_Scene_Instance(override val source: CMvTrack_Scene_Source) : ICMvTrack_Instance(source.name) {

    private var inner: CSceneInstance? = null

    override fun updateTrackInstance_testImpl(canvasView: CEViewContext?, framePos: FramePos, trackRef: TrackReference) {
        super.updateTrackInstance_testImpl(canvasView, framePos, trackRef)
        val scene = source.resourceSceneSourceOrNull
        // The inner instance is rebuilt only when the shown scene changes by identity, including
        // to null, and the old one leaves the children first.
        if (inner?.source !== scene) {
            inner?.let { children.remove(it) }
            inner = scene?.let { CSceneInstance(it).also { instance -> children.add(instance) } }
        }
        val frame = framePos.framePos
        // The inner scene gets the mapped frame and the remapped seconds, which are null without a
        // remap.
        inner?.update(canvasView, source.toResourceFrame(frame), TrackReference(source, source.remappedTime(frame)))
    }
}
