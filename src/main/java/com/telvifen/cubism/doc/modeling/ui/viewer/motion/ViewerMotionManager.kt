package com.telvifen.cubism.doc.modeling.ui.viewer.motion

import com.telvifen.cubism.doc.animation.movie.track.CMvTrack_Live2DModel_Source
import com.telvifen.cubism.doc.model.param.CParameterSet
import com.telvifen.cubism.doc.modeling.ui.viewer.TrackCursorSettingItemType
import com.telvifen.cubism.doc.modeling.ui.viewer.ViewerData
import com.telvifen.cubism.doc.modeling.ui.viewer.ViewerEventListener
import com.telvifen.cubism.doc.modeling.ui.viewer.ViewerUI_Main
import com.telvifen.cubism.doc.modeling.ui.viewer.motion.effects.EyeBlink
import com.telvifen.cubism.doc.modeling.ui.viewer.sceneBlending.SceneBlendingRepository
import com.telvifen.cubism.doc.modeling.ui.viewer.sceneBlending.viewerData_SceneBlending.PlaylistData
import com.telvifen.cubism.doc.model.id.StandardParameterIds
import com.telvifen.ui.control.CComboBox
import com.telvifen.type.CParameterGuid

/**
 * Moves the viewer's model on each step of the viewer: plays the selected scene, scene group or
 * pose while playback is on, blinks the eyes, and makes the parameters set for cursor tracking
 * follow the mouse dragged over the model.
 */
class ViewerMotionManager(val viewerData: ViewerData, private val main: ViewerUI_Main) : ViewerEventListener {

    /** What the manager tells its listener. */
    enum class Event {
        /** A motion started playing. */
        MotionStart,

        /** A motion played to its end and was not repeated. */
        MotionEnd
    }

    enum class PlayState {
        STOP,
        PLAY
    }

    /** The phases of a blink ([EyeBlink]). */
    enum class BlinkState {
        FIRST,
        INTERVAL,
        CLOSING,
        CLOSED,
        OPENING
    }

    /**
     * Both listeners do nothing until set.
     */
    private var onEvent: (Any) -> Unit = {}
    private var onMotionChanged: (IndexedMotion?) -> Unit = {}
    private var playListComboBox: CComboBox<PlaylistData>? = null
    private var sceneComboBox: CComboBox<ViewerUI_Main.SceneItem>? = null
    private var playState = PlayState.STOP
    private var playStart: Float? = null
    private var lastTime: Float? = null
    private val eyeBlink = EyeBlink()
    private val shuffle = Shuffle()

    fun setOnEvent(listener: (Any) -> Unit) {
        onEvent = listener
    }

    /** [listener] is told when another motion was set for playing. */
    fun setOnMotionChanged(listener: (IndexedMotion?) -> Unit) {
        onMotionChanged = listener
    }

    fun setPlayListComboBox(comboBox: CComboBox<PlaylistData>?) {
        playListComboBox = comboBox
    }

    fun setSceneComboBox(comboBox: CComboBox<ViewerUI_Main.SceneItem>?) {
        sceneComboBox = comboBox
    }

    fun sceneComboBox(): CComboBox<ViewerUI_Main.SceneItem>? = sceneComboBox

    fun shuffle(): Shuffle = shuffle

    fun setPlayState(state: PlayState) {
        playState = state
        // Clearing playStart makes the next step start the motion again and send MotionStart.
        playStart = null
    }

    /** The motion to play was set again: it starts from its beginning. */
    fun reload() {
        playStart = null
        shuffle.reset()
        onMotionChanged(viewerData.getMotion())
    }

    override fun handleEvent(viewerData: ViewerData) {
        val time = viewerData.getTime() ?: return
        // dt is 0 on the first step and never negative if the clock goes back.
        val dt = lastTime?.let { (time - it).coerceAtLeast(0f) } ?: 0f
        lastTime = time
        val parameters = viewerData.modelData.parameters

        if (viewerData.isPlaying()) {
            // Also true after reload or a repeat cleared playStart, so each restart sends
            // MotionStart.
            if (playState == PlayState.STOP || playStart == null) {
                playState = PlayState.PLAY
                playStart = time
                onEvent(Event.MotionStart)
            }
            playMotion(time - (playStart ?: time), parameters)
        } else if (playState == PlayState.PLAY) {
            playState = PlayState.STOP
        }

        if (viewerData.eyeBlinkEnabled) blink(dt, parameters)
        if (viewerData.dragFaceEnabled) followDrag(parameters)
    }

    /** Plays the selected motion at [elapsed] seconds from its start. */
    private fun playMotion(elapsed: Float, parameters: CParameterSet) {
        when (val motion = viewerData.getMotion()) {
            is MovieTrackMotion -> {
                // Frames from seconds: 2.5 s at 30 fps is frame 75. It ends once the frame reaches
                // the track's duration in frames.
                val frame = (elapsed * motion.fps).toInt()
                if (frame >= motion.duration) onMotionEnd() else applyTrack(motion.trackSource, frame, 1f, parameters)
            }
            is SceneGroupMotion -> playSceneGroup(motion, elapsed, parameters)
            is ViewerMotion -> motion.apply(viewerData, parameters)
            else -> {}
        }
    }

    /** Blends the scenes of the group by their weights, for as long as the longest of them. */
    private fun playSceneGroup(motion: SceneGroupMotion, elapsed: Float, parameters: CParameterSet) {
        val repository = SceneBlendingRepository(viewerData)
        val group = repository.sceneGroups().firstOrNull { it.guid == motion.sceneGroupGuid } ?: return
        val scenes = repository.sceneDocuments().orEmpty()
        val parts = group.list.mapNotNull { item ->
            val scene = scenes.firstOrNull { it.sceneSource.guid == item.sceneGuid } ?: return@mapNotNull null
            val track = modelTrackOf(scene.sceneSource.allTracks) ?: return@mapNotNull null
            Triple(track, scene.movieInfo, item.weight)
        }
        if (parts.isEmpty()) return
        // Longest scene in seconds. fps is at least 1 so a zero fps does not divide by zero.
        val longest = parts.maxOf { it.second.duration / it.second.fps.coerceAtLeast(1.0) }
        if (elapsed >= longest) {
            onMotionEnd()
            return
        }
        // A total weight of 0 or less sets nothing this step.
        val total = parts.sumOf { it.third.toDouble() }.toFloat().takeIf { it > 0f } ?: return
        val blended = HashMap<com.telvifen.cubism.doc.model.id.CParameterId, Float>()
        for ((track, info, weight) in parts) {
            // A scene shorter than the group holds its last frame.
            val frame = (elapsed * info.fps).toInt().coerceAtMost(info.duration - 1).coerceAtLeast(0)
            for ((id, value) in track.calcParameterValues(frame)) {
                // Weighted average: weights 1 and 3 with values 0 and 10 give 7.5.
                blended[id] = (blended[id] ?: 0f) + value.toFloat() * weight / total
            }
        }
        // Parameters in none of the scenes keep their values.
        for ((id, value) in blended) parameters.setValue(id, value)
    }

    private fun modelTrackOf(tracks: List<*>): CMvTrack_Live2DModel_Source? =
        tracks.filterIsInstance<CMvTrack_Live2DModel_Source>().firstOrNull { it.model.guid == viewerData.modelGuid }

    private fun applyTrack(track: CMvTrack_Live2DModel_Source?, frame: Int, weight: Float, parameters: CParameterSet) {
        track ?: return
        // The weight scales the value itself; it does not blend it with the current value.
        for ((id, value) in track.calcParameterValues(frame)) parameters.setValue(id, value.toFloat() * weight)
    }

    /**
     * The motion reached its end: it starts again when repeating, the next scene follows in
     * continuous play, otherwise the listener is told.
     */
    private fun onMotionEnd() {
        when {
            // Repeating restarts the same motion at the next step.
            viewerData.isRepeat() -> playStart = null
            viewerData.isContinuousPlay() -> {
                // Selects the next scene, then restarts play from its beginning.
                shuffle.next()
                playStart = null
            }
            else -> {
                playState = PlayState.STOP
                onEvent(Event.MotionEnd)
            }
        }
    }

    /** Closes and opens the eyes now and then: the eye-open parameters are scaled by the blink. */
    private fun blink(dt: Float, parameters: CParameterSet) {
        val openness = eyeBlink.update(dt)
        for (id in listOf(StandardParameterIds.eyeLOpen, StandardParameterIds.eyeROpen)) {
            val parameter = parameters[id] ?: continue
            // The value before the last blink step is taken back first, unless something else (a
            // motion) has set the parameter since, so the blinks of successive steps do not compound.
            val (written, lastBase) = blinkBases[id] ?: Pair(Float.NaN, 0f)
            // NaN never equals a value, so the first step takes the current value as base.
            // Example: value 1 and openness 0.5 write 0.5 and keep (0.5, 1); if the value is still
            // 0.5 next step, the base is 1 again.
            val base = if (parameter.value == written) lastBase else parameter.value
            val value = base * openness
            parameter.setValue(value)
            blinkBases[id] = Pair(value, base)
        }
    }

    /** Per eye parameter: the value set at the last blink step, and the value it was scaled from. */
    private val blinkBases = HashMap<Any, Pair<Float, Float>>()

    /**
     * The parameters set to follow the cursor move with the mouse dragged over the model: a
     * parameter set to X follows the horizontal position, one set to Y the vertical position,
     * from its default towards its minimum or maximum, by its weight.
     */
    private fun followDrag(parameters: CParameterSet) {
        val drag = main.dragState.primary
        // Steps the drag once per frame at the viewer's fps before it is read.
        drag.step(null, viewerData.getFps().toFloat())
        for (setting in viewerData.modelSource.modelViewerSetting.trackCursorSettingList) {
            val amount = when (setting.value) {
                TrackCursorSettingItemType.X -> drag.x
                TrackCursorSettingItemType.Y -> drag.y
                TrackCursorSettingItemType.NONE -> continue
            } * setting.weight
            val parameter = parameters[setting.guid] ?: continue
            val source = parameter.source
            // The offset of the last step is taken back first, unless something else (a motion)
            // has set the parameter since, so the offsets of successive steps do not add up.
            val (written, lastOffset) = dragOffsets[setting.guid] ?: Pair(Float.NaN, 0f)
            // Same take-back as in blink: if nothing else wrote the parameter, last step's offset
            // is removed.
            val base = if (parameter.value == written) parameter.value - lastOffset else parameter.value
            // Positive amounts go towards the maximum, negative ones towards the minimum. With
            // default 0, max 30 and amount 0.5, the offset is 15.
            val range = if (amount > 0f) source.maxValue - source.defaultValue else source.defaultValue - source.minValue
            val value = (base + range * amount).coerceIn(source.minValue, source.maxValue)
            parameter.setValue(value)
            // The stored offset is measured after clamping, so exactly that much is taken back
            // next step.
            dragOffsets[setting.guid] = Pair(value, value - base)
        }
    }

    /** Per parameter following the drag: the value set at the last step, and the offset it held. */
    private val dragOffsets = HashMap<CParameterGuid, Pair<Float, Float>>()

    /**
     * Continuous play in random order: [next] moves the scene list on to another scene, in a
     * shuffled order while enabled, else in list order.
     */
    inner class Shuffle {
        private val order = ShuffleOrder()

        fun isEnabled(): Boolean = order.shuffle

        fun setEnabled(enabled: Boolean) {
            order.shuffle = enabled
            reset()
        }

        /** Forgets the order, so the next one starts from the selected scene. */
        fun reset() {
            order.clear()
        }

        /** Selects the next scene of the scene list and plays it. */
        fun next() {
            // Without a scene list, continuous play does not move on.
            val combo = sceneComboBox ?: return
            // The scene list gets a plain Swing model when the playlist changes, so its size is
            // read from whatever model it has.
            val count = combo.getJComboBox().itemCount
            if (count == 0) return
            // With no selection, the order starts from the first scene.
            val current = combo.selectedIndex.coerceAtLeast(0)
            order.reset(count, current)
            // When the order gives no next index, the selection stays.
            val next = order.nextIndex(current, count, true) ?: return
            main.selectScene(next)
        }
    }
}
