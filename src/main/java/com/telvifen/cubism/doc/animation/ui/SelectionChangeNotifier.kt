package com.telvifen.cubism.doc.animation.ui

/**
 * Tells the animation views that the selection on the scene canvas was cleared.
 */
object SelectionChangeNotifier {
    val instance get() = this

    private val clearedListeners = ArrayList<() -> Unit>()

    fun addClearedListener(listener: () -> Unit) {
        clearedListeners.add(listener)
    }

    fun removeClearedListener(listener: () -> Unit) {
        clearedListeners.remove(listener)
    }

    fun notifyCleared() {
        for (listener in clearedListeners.toList()) listener()
        AnimationUiNotifier.notifySelectionChanged()
    }
}
