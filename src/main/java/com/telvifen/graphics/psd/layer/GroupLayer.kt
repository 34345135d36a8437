package com.telvifen.graphics.psd.layer

import com.telvifen.graphics.psd.layer.info.SectionDividerBlock

/**
 * A layer group to be written to a PSD: the folder layer, the children (from the top down) and the
 * hidden divider that closes the group. Nested groups are flattened in place.
 */
class GroupLayer(name: String, private val channels: Int) : LayerList() {

    /** The folder layer that carries the group name */
    val folder: Layer = createDivider(name, SectionDividerBlock(12, "lsct", PASS_THROUGH, 1)).also {
        // The folder record carries the same pass-through key as its divider block.
        it.record.blendKey = PASS_THROUGH
    }

    /**
     * Length 4 holds only the divider type, 3 for the end of a group. The folder's length 12 also
     * holds the blend signature and key.
     */
    private val end: Layer = createDivider(END_NAME, SectionDividerBlock(4, "lsct", 3))

    /** Layers and nested groups, from the top down */
    private val children = ArrayList<Any>()

    fun addChild(layer: Layer) {
        children.add(layer)
    }

    fun addChild(group: GroupLayer) {
        children.add(group)
    }

    /**
     * The folder comes first and the end divider last, with nested groups expanded between them;
     * e.g. a group with one layer gives folder, layer, end.
     */
    override fun getLayers(): List<Layer> {
        val ret = ArrayList<Layer>()
        ret.add(folder)
        children.forEach {
            if (it is GroupLayer) ret.addAll(it.getLayers()) else ret.add(it as Layer)
        }
        ret.add(end)
        return ret
    }

    /** An empty layer whose record marks it as a group folder or group end. */
    private fun createDivider(name: String, divider: SectionDividerBlock): Layer {
        val data = ChannelImageData()
        // Every channel is empty, to match the 0 x 0 bounds given below.
        data.channelBytes = Array(channels) { ByteArray(0) }
        data.rleChannels = arrayOfNulls(channels)
        data.compressionTypes = IntArray(channels)
        val layer = Layer(name, 0, 0, channels, data)
        layer.record.additionalInfos.add(divider)
        layer.record.recalculateLength()
        return layer
    }

    companion object {
        private const val PASS_THROUGH = "pass"
        private const val END_NAME = "</Layer group>"
    }
}
