package com.telvifen.cubism.doc.animation.ui

/**
 * Tells the animation views that the selection on the scene canvas was cleared.
 */
object SelectionChangeNotifier {
    private val clearedListeners = ArrayList<() -> Unit>()

    fun notifyCleared() {
        // Cleared listeners run on a copy, before the general selection notice.
        for (listener in clearedListeners.toList()) listener()
        AnimationUiNotifier.notifySelectionChanged()
    }
}
