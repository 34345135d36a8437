package com.telvifen.cubism.doc.animation.movie.track

import com.telvifen.cubism.doc.animation.movie.core.FramePos
import com.telvifen.cubism.doc.model.CModel
import com.telvifen.cubism.doc.model.ModelingSelectionState
import com.telvifen.cubism.view.ModelUpdater
import com.telvifen.cubism.view.context.CEViewContext
import com.telvifen.cubism.view.context.CEViewContext_ModelingView
import com.telvifen.graphics3d.type.GVector2

/**
 * The entity of a model track: an animation instance of the track's model, whose parameters take
 * the values of the track at the current frame.
 */
class CMvTrack_Live2DModel_Instance(override val source: CMvTrack_Live2DModel_Source) : ICMvTrack_Instance(source.name) {

    /** The model instance shown; null while the model file cannot be read. */
    var model: CModel? = null
        private set

    /**
     * The instance is built at once, so `model` is set, or null for an unreadable file, before the
     * first update.
     */
    init {
        rebuildModel()
    }

    /** Makes the model instance again (after the model resource changed). */
    fun rebuildModel() {
        // The old instance leaves the children and is disposed before a new one is made, so a
        // rebuild never leaves two models drawn.
        model?.let {
            children.remove(it)
            it.dispose()
        }
        model = if (source.isSourceValid) {
            source.model.createModelInstance().also {
                it.modelInstanceType = CModel.ModelInstanceType.ANIMATION
                children.add(it)
            }
        } else {
            null
        }
    }

    override fun updateTrackInstance_testImpl(canvasView: CEViewContext?, framePos: FramePos, trackRef: TrackReference) {
        super.updateTrackInstance_testImpl(canvasView, framePos, trackRef)
        val current = model
        // Rebuild when there is no instance yet, or when the source now holds another model
        // object; the check is by identity, not by content.
        if (current == null || (source.isSourceValid && current.source !== source.model)) rebuildModel()
        val model = this.model ?: return
        // An override time in seconds becomes a frame with the scene fps, truncated. For example,
        // 1.5 s at 30 fps gives frame 45.
        val frame = trackRef.overrideTime()?.let { (it * source.sceneSource.movieInfo.fps).toInt() } ?: framePos.framePos
        for ((id, value) in source.calcParameterValues(frame)) {
            model.parameterSet.setValue(id, value.toFloat())
        }
        model.parameterSet.setUpdated()
        // The model takes the values and its draw order as the viewer's model does, and its
        // drawables are placed in depth by that order, as on the modeling view.
        ModelUpdater.updateAppearance(model, ModelingSelectionState(null), null)
        CEViewContext_ModelingView.LayerDepthVisualizer.placeByDrawOrder(model)
        source.update()
    }

    /** Whether [pos] (in track coordinates) lies on the model canvas. */
    fun hitTest(pos: GVector2, param: Any? = null): Boolean =
        model != null && source.getBounds(FramePos(source.sceneSource.timelineInfo.selectionEnd)).contains(pos)
}
