package jp.lanlanex.design.layer.core

/**
 * A list of layers to walk through. With [snapshot] the layers are copied first, so the source
 * list may change while the pool is walked.
 */
class ClippingMaskPool(layers: Iterable<ILayer>, snapshot: Boolean) : Iterable<ILayer> {
    /**
     * Without a snapshot the source is iterated live; changing a standard collection meanwhile
     * makes iteration throw.
     */
    private val layers: Iterable<ILayer> = if (snapshot) layers.toList() else layers

    override fun iterator(): Iterator<ILayer> = layers.iterator()
}
