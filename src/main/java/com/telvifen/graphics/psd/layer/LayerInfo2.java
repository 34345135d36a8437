package com.telvifen.graphics.psd.layer;

import com.telvifen.graphics.psd.PsdReader;
import com.telvifen.graphics.psd.io.PsdWriter;
import com.telvifen.graphics.psd.layer.info.AdditionalLayerInfo;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * One layer record of the layer info section: bounds, channel table, blend mode, opacity, flags and
 * the extra data (mask, blending ranges, Pascal name and the additional layer infos).
 * The channel image data of the layer follows all records in the file and is kept by [Layer].
 */
public class LayerInfo2 {

    /**
     * The same charset sizes and writes the Pascal name, so nameSize and toBytes agree.
     */
    private static final Charset NAME_CHARSET = Charset.forName("Shift_JIS");

    private int top;
    private int left;
    private int bottom;
    private int right;

    private final List<ChannelInfo> channels = new ArrayList<>();

    private String blendKey = "norm";
    private int opacity = 255;
    private int clipping;
    private int flags;
    private int filler;

    private int extraDataLength;
    private LayerMask layerMask;
    private LayerBlendingRangeData blendingRanges = LayerBlendingRangeData.Companion.create();
    private String name = "";
    private final List<AdditionalLayerInfo> additionalInfos = new ArrayList<>();

    /** Count of additional infos added after the record was built (the mask counts as one). */
    private int additionalInfoCount;

    public LayerInfo2() {
    }

    /**
     * Reads one layer record at the reader position into [layer].
     */
    public static LayerInfo2 read(PsdReader doc, Layer layer) {
        LayerInfo2 ret = new LayerInfo2();
        // The record is attached before parsing, so the layer holds it even if reading stops
        // partway.
        layer.setLayerInfo(ret);
        doc.logFormat(0, "LayerRecord\n");
        doc.logLine(4);
        try {
            ret.top = doc.readOffset();
            ret.left = doc.readOffset();
            ret.bottom = doc.readOffset();
            ret.right = doc.readOffset();
            doc.logFormat(-16, "rect :: top %d left %d bottom %d right %d\n", ret.top, ret.left, ret.bottom, ret.right);

            int channelCount = doc.getRemaining();
            for (int i = 0; i < channelCount; i++) {
                int id = doc.readShort();
                int length = doc.readOffset();
                ret.channels.add(new ChannelInfo(id, length));
                doc.logFormat(-6, "channel[%d] :: id %d length %d\n", i, id, length);
            }

            // Every record carries the 8BIM signature before its blend key.
            if (!"8BIM".equals(doc.readFixedString(4))) {
                doc.fail("error blend mode signature :: ");
            }
            ret.blendKey = doc.readFixedString(4);
            ret.opacity = doc.getSize();
            ret.clipping = doc.getSize();
            ret.flags = doc.getSize();
            ret.filler = doc.getSize();
            doc.logFormat(-8, "blend :: %s opacity %d clipping %d flags %02X\n", ret.blendKey, ret.opacity, ret.clipping, ret.flags);

            ret.extraDataLength = doc.readOffset();
            int extraStart = doc.getPosition();
            // Bounds the additional infos and is checked at the end, so a miscounted block shows
            // up as a position mismatch.
            int extraEnd = extraStart + ret.extraDataLength;

            // The mask and blending-range blocks carry their own lengths; the position is set from
            // them so that parts these readers do not interpret are skipped.
            int maskStart = doc.getPosition();
            ret.layerMask = LayerMask.Companion.read(doc, ret);
            // The 4 counts the length field itself, so a missing mask still takes those 4 bytes;
            // e.g. a 20-byte mask ends 24 bytes after maskStart.
            doc.seek(maskStart + 4 + (ret.layerMask == null ? 0 : ret.layerMask.getDataSize()));

            int rangeStart = doc.getPosition();
            ret.blendingRanges = LayerBlendingRangeData.Companion.read(doc, ret);
            doc.seek(rangeStart + 4 + ret.blendingRanges.getDataLength());

            // Padded to a multiple of 4, as nameSize computes for writing.
            ret.name = doc.readCString(4);
            doc.logFormat(0, "name :: %s\n", ret.name);

            while (doc.getPosition() < extraEnd) {
                // Each block is passed the end of the extra data.
                ret.additionalInfos.add(AdditionalLayerInfo.Companion.read(doc, extraEnd));
            }
            doc.checkPosition(extraEnd);
        } finally {
            doc.logLine(-4);
        }
        return ret;
    }

    /*
     * bounds
     */
    public int getTop() {
        return top;
    }

    public int getLeft() {
        return left;
    }

    public int getBottom() {
        return bottom;
    }

    public int getRight() {
        return right;
    }

    public int getWidth() {
        // Right and bottom are exclusive; e.g. left 10 and right 30 give a width of 20.
        return right - left;
    }

    public int getHeight() {
        return bottom - top;
    }

    /**
     * Keeps right = left + width and bottom = top + height, so getWidth and getHeight return the
     * given size.
     */
    public void setBounds(int x, int y, int width, int height) {
        left = x;
        top = y;
        right = x + width;
        bottom = y + height;
    }

    public List<ChannelInfo> getChannels() {
        return channels;
    }

    public String getBlendKey() {
        return blendKey;
    }

    public void setBlendKey(String blendKey) {
        this.blendKey = blendKey;
    }

    public int getOpacity() {
        return opacity;
    }

    public void setOpacity(int opacity) {
        this.opacity = opacity;
    }

    public int getClipping() {
        return clipping;
    }

    public void setClipping(int clipping) {
        this.clipping = clipping;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    /** Bit 1 of the flags marks a hidden layer. */
    public boolean isVisible() {
        // E.g. flags 0x0A (bits 1 and 3) mark the layer hidden, while 0x08 leaves it visible.
        return (flags & 0x02) == 0;
    }

    public int getExtraDataLength() {
        return extraDataLength;
    }

    public LayerMask getLayerMask() {
        return layerMask;
    }

    public void setLayerMask(LayerMask layerMask) {
        this.layerMask = layerMask;
    }

    public void setBlendingRanges(LayerBlendingRangeData blendingRanges) {
        this.blendingRanges = blendingRanges;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<AdditionalLayerInfo> getAdditionalInfos() {
        return additionalInfos;
    }

    public int getAdditionalInfoCount() {
        return additionalInfoCount;
    }

    public void setAdditionalInfoCount(int additionalInfoCount) {
        this.additionalInfoCount = additionalInfoCount;
    }

    /**
     * Rebuilds the channel table from the channel image data: colour channels 0..2, then the
     * transparency (-1) and the user mask (-2) for a fourth and fifth channel.
     */
    public void applyChannelImageData(ChannelImageData data, int channelCount) {
        channels.clear();
        for (int i = 0; i < channelCount; i++) {
            // E.g. five channels give IDs 0, 1, 2, -1, -2. A count of 3 gives no transparency, and
            // every channel past the fifth gets -2 again.
            int id = i < 3 ? i : (i == 3 ? -1 : -2);
            channels.add(new ChannelInfo(id, data.getChannelSize(i)));
        }
    }

    /**
     * Recomputes the extra data length from the mask, blending ranges, name and additional infos.
     */
    public void recalculateLength() {
        // A missing mask is written as its 4-byte zero length alone, as toBytes does.
        int size = layerMask == null ? 4 : layerMask.computeSize();
        size += blendingRanges.computeSize();
        size += nameSize();
        for (AdditionalLayerInfo info : additionalInfos) {
            size += info.getSize();
        }
        // The bounds, channel table and blend fields are not part of this length; recordSize adds
        // them.
        extraDataLength = size;
    }

    /** Pascal name with its length byte, padded to a multiple of 4. */
    private int nameSize() {
        int len = 1 + Math.min(255, name.getBytes(NAME_CHARSET).length);
        // E.g. a 6-byte name needs 1 + 6 = 7 bytes, padded to 8.
        return (len + 3) / 4 * 4;
    }

    /** Size of the record in the file. */
    public int recordSize() {
        // 16 for the bounds, 2 for the channel count, 6 per channel, 12 for signature, blend key,
        // opacity, clipping, flags and filler, 4 for the extra data length. E.g. 4 channels and 40
        // extra bytes: 16 + 2 + 24 + 12 + 4 + 40 = 98.
        return 16 + 2 + 6 * channels.size() + 12 + 4 + extraDataLength;
    }

    public byte[] toBytes() {
        // The buffer is sized from recordSize, so recalculateLength must have run after the last
        // change to the extra data.
        PsdWriter writer = new PsdWriter(recordSize());
        writer.writeInt(top);
        writer.writeInt(left);
        writer.writeInt(bottom);
        writer.writeInt(right);
        writer.writeShort(channels.size());
        for (ChannelInfo ch : channels) {
            writer.writeShort(ch.getChannelID());
            writer.writeInt(ch.getLength());
        }
        writer.writeShiftJisString("8BIM");
        writer.writeShiftJisString(blendKey);
        writer.writeByte(opacity);
        writer.writeByte(clipping);
        writer.writeByte(flags);
        writer.writeByte(filler);
        writer.writeInt(extraDataLength);
        if (layerMask == null) {
            writer.writeInt(0);
        } else {
            writer.writeBytes(layerMask.toBytes());
        }
        writer.writeBytes(blendingRanges.toBytes());

        byte[] nameBytes = name.getBytes(NAME_CHARSET);
        // The length is a single byte, so names over 255 bytes are cut; the Unicode name block can
        // keep the full name.
        int nameLength = Math.min(255, nameBytes.length);
        writer.writeByte(nameLength);
        writer.writeBytes(java.util.Arrays.copyOf(nameBytes, nameLength));
        // Zeros fill the space nameSize reserved, less the length byte and the name.
        writer.writeZeros(nameSize() - 1 - nameLength);

        for (AdditionalLayerInfo info : additionalInfos) {
            writer.writeBytes(info.toBytes());
        }
        return writer.getBuffer();
    }
}
