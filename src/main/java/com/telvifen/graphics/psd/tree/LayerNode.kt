/*
 * Base tree node that carries only the layer name, which LayerTreeBuilder shows as the progress
 * message.
 */
package com.telvifen.graphics.psd.tree

open class LayerNode(val layerName: String)
