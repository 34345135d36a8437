package com.telvifen.cubism.doc.webSocket

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Where the server tells of changes of its sessions (an app registered or went away): the
 * listeners added here (the external-app dialog) are called on the UI thread.
 */
class NotificationTarget {
    /**
     * Copy-on-write lets a listener add or remove listeners while sessionsChanged iterates.
     */
    private val listeners = CopyOnWriteArrayList<(List<ClientSession>) -> Unit>()

    fun addListener(listener: (List<ClientSession>) -> Unit) {
        listeners.add(listener)
    }

    fun removeListener(listener: (List<ClientSession>) -> Unit) {
        listeners.remove(listener)
    }

    fun sessionsChanged(sessions: List<ClientSession>) {
        // Listeners are called in the order they were added.
        for (l in listeners) l(sessions)
    }
}
