package com.telvifen.cubism.view.context

/** What a command does with the selection besides its own work: nothing. */
enum class SelectAndManage {
    /**
     * The only value; the commands here take it as a parameter but do not read it.
     */
    NONE,
}
