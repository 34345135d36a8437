package com.telvifen.ui.container.layout

/**
 * The fill policy under the name some callers use (`Priority.ALWAYS`).
 */
typealias Priority = FillPolicy
