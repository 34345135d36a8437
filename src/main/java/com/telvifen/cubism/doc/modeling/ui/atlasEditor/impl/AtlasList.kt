package com.telvifen.cubism.doc.modeling.ui.atlasEditor.impl

import com.telvifen.cubism.doc.model.texture.textureAtlas.CTextureAtlas
import jp.lanlanex.design.layer.core.ILayer
import java.awt.geom.AffineTransform

/**
 * One atlas being edited: its name and size, the model images placed on it ([layers], in drawing
 * order) and the selected ones. [atlas] is the model's atlas it was read from, or is written to
 * (null for an atlas added in the editor until it is applied).
 */
class AtlasList(
    private val owner: TAE_DataModel,
    var atlas: CTextureAtlas?,
    var atlasName: String,
    @get:JvmName("widthValue") var width: Int,
    @get:JvmName("heightValue") var height: Int
) {
    /** The placed model images. */
    val layers = LayerGroup()

    /** The root of the placed images (the same group as [layers]). */
    val rootLayer: LayerGroup
        get() = layers

    val selection = LayerSelection()

    /**
     * On the JVM the property getters are named widthValue and heightValue, so these functions can
     * be getWidth and getHeight without a signature clash.
     */
    fun getWidth(): Int = width

    fun getHeight(): Int = height

    /** Places [layer] at [transform] (its pixels to the pixels of the atlas), on top of the others. */
    fun addLayer(layer: TAE__EditLayer_ModelImage, transform: AffineTransform): LayerNode =
        LayerNode(layer, transform).also {
            // Set before the node is added, because layerRef reads this lateinit field and throws
            // if it is read first.
            layer.node = it
            // Added last, so the new layer is drawn over the others.
            layers.children.add(it)
        }

    fun removeLayer(layer: ILayer) {
        // Matched by identity, so every node that holds this very layer is removed.
        layers.children.removeIf { it.layer === layer }
        // Also dropped from the selection, so a removed layer never stays selected; listeners are
        // told only if it was selected.
        selection.removeLayer(layer)
    }

    /** Moves this atlas in the list of atlases of the editor from position [from] to [to]. */
    fun move(from: Int, to: Int) {
        val atlases = owner.atlases()
        // A position outside the list leaves the order as it is.
        if (from !in atlases.indices || to !in atlases.indices) return
        // [to] is the final index: in [A, B, C], move(0, 2) removes A, giving [B, C], then adds it
        // at 2, giving [B, C, A].
        atlases.add(to, atlases.removeAt(from))
    }

    override fun toString(): String = atlasName

    /** A placed layer and where it sits in the atlas. */
    class LayerNode(val layer: ILayer, override var transformToParent: AffineTransform) : ILayer.LayerRef

    /** The placed layers, walked as layers; [children] are their nodes. */
    class LayerGroup : Iterable<ILayer> {
        val children: MutableList<LayerNode> = ArrayList()

        /**
         * Iterates over a copy, so changing [children] while iterating does not throw.
         */
        override fun iterator(): Iterator<ILayer> = children.map { it.layer }.iterator()
    }

    /** The selected layers; changes made between [beginBatch] and [endBatch] are told as one. */
    class LayerSelection {
        /**
         * Keeps the order of selecting, and adding a layer twice is ignored.
         */
        private val selected = LinkedHashSet<ILayer>()
        /**
         * Depth of nested batches; listeners are held back while it is above zero.
         */
        private var batch = 0
        private var changed = false
        private val listeners = ArrayList<() -> Unit>()

        val layers: Set<ILayer>
            get() = selected

        fun contains(layer: ILayer): Boolean = layer in selected

        fun addListener(listener: () -> Unit) {
            listeners += listener
        }

        fun beginBatch() {
            batch++
        }

        /** Ends a batch; [flags] are not used by the selection itself. */
        fun endBatch(flags: Int) {
            // Extra calls never take the depth below zero.
            if (batch > 0) batch--
            if (batch == 0 && changed) fire()
        }

        fun addLayer(layer: ILayer) {
            // Listeners are told only when the set actually changed.
            if (selected.add(layer)) changed()
        }

        fun removeLayer(layer: ILayer) {
            if (selected.remove(layer)) changed()
        }

        fun clear() {
            if (selected.isNotEmpty()) {
                selected.clear()
                changed()
            }
        }

        private fun changed() {
            changed = true
            // Inside a batch the change is only marked and told at the last endBatch.
            if (batch == 0) fire()
        }

        private fun fire() {
            // Cleared before the listeners run, so a change made by a listener is told again.
            changed = false
            listeners.forEach { it() }
        }
    }
}
