package com.telvifen.cubism.doc.modeling.ui.viewer.physics

import com.telvifen.ui.CWidget

/**
 * A part of the physics settings panel ([PhysicsSettingsPanel]) that edits one aspect of the
 * selected physics setting: its inputs, its outputs and normalization, or its pendulum.
 */
interface PhysicsEditorPanel {

    /** What happened, told to every part of the physics UI. */
    enum class Event {
        /** Another physics setting was selected. */
        EVENT_SELECT_GROUP,

        /** The list of physics settings changed (added, removed, reordered). */
        EVENT_UPDATE_PHYSICS_GROUP,

        /** An undo or redo changed the list of physics settings. */
        EVENT_UNDO_REDO_PHYSICS_DATA_GROUP,

        /** The input presets changed, or one was applied (value: its name, or null). */
        EVENT_UPDATE_PRESET_INPUT,

        /** The pendulum presets changed, or one was applied (value: its name, or null). */
        EVENT_UPDATE_PRESET_PHYSICS_MODEL,

        /** The simulation advanced (value: the time). */
        EVENT_UPDATE_TIMER,

        /** An output went beyond the range of its parameter (value: the output's guid). */
        EVENT_UPDATE_OUTPUT_MAX
    }

    /** The root widget of the part. */
    val widget: CWidget

    /** Tells the part that [event] happened. */
    fun dispatch(event: Event, value: Any? = null)
}
