package com.telvifen.cubism.view.context

/** Where a view command comes from: the user's input (a menu, a key). */
enum class EventSource {
    /**
     * The only value; the commands here take it as a parameter but do not read it.
     */
    HARDWARE,
}
