package com.telvifen.cubism.setting

import com.telvifen.util.UUConfig

/**
 * オニオンスキン表示の設定。Each switch is saved and tells its listeners when it changes.
 */
class OnionskinSetting {

    /** A saved on/off switch. */
    class Switch(private val key: String, defaultValue: Boolean) {
        /**
         * Read from the config once, when the switch is made.
         */
        private var value: Boolean = UUConfig.get(key, defaultValue)
        private val listeners = ArrayList<(Boolean) -> Unit>()

        fun get(): Boolean = value

        fun getValue(): Boolean = value

        fun set(newValue: Boolean) {
            // Setting an equal value neither saves nor notifies.
            if (value == newValue) return
            value = newValue
            UUConfig.set(key, newValue)
            // Iterates over a copy, so a listener can add or remove listeners during notification
            // without a ConcurrentModificationException.
            for (listener in listeners.toList()) listener(newValue)
        }

        /**
         * Returns the live list; callers add and remove listeners on it directly.
         */
        fun getListeners(): MutableList<(Boolean) -> Unit> = listeners
    }

    /** Onionskin of the modeling views, of the animation (scene) views and of form animation. */
    val previewEnabled_modeler = Switch("OnionskinSetting.previewEnabled_modeler", false)
    val previewEnabled_animator = Switch("OnionskinSetting.previewEnabled_animator", false)
    val previewEnabled_formAnimation = Switch("OnionskinSetting.previewEnabled_formAnimation", false)

    /** Where the mesh is drawn while the onion skin shows: on the ghosts (true) or on the current pose (false). */
    val showMeshOnGhost = Switch("OnionskinSetting.showMeshOnGhost", false)
}
