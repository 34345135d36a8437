package com.telvifen.cubism.view.context.action.markerSelection

/** Holds the deformer a warp is applied to: the same as [DeformerHolderH]. */
typealias DeformerHolderK = DeformerHolderH
