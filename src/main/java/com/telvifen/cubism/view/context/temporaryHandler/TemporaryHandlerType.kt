package com.telvifen.cubism.view.context.temporaryHandler

/** The kinds of temporary handler that can be put over the selection. */
enum class TemporaryHandlerType {
    SCALE,
    ROTATE,
    FREE_DEFORM,
    PERSPECTIVE,
    /**
     * WARP is a free deform mode; WARP_HANDLER is the grid handler.
     */
    WARP,
    PATH_HANDLER,
    WARP_HANDLER,
}
