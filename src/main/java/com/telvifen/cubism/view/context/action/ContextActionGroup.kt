package com.telvifen.cubism.view.context.action

/** A group of view actions: the same as [ContextAction]. */
typealias ContextActionGroup = ContextAction
