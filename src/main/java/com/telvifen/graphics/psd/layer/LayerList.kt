package com.telvifen.graphics.psd.layer

/**
 * Layers listed from the top of the stack down, as [com.telvifen.graphics.psd.CPsdDocument.addLayers]
 * takes them.
 */
open class LayerList {
    /**
     * Subclasses may fill this list or override getLayers instead, as GroupLayer does.
     */
    protected val layers = ArrayList<Layer>()

    open fun getLayers(): List<Layer> = layers
}
