package com.telvifen.graphics.psd.layer;

import com.telvifen.graphics.psd.PsdException;
import com.telvifen.graphics.psd.PsdReader;
import com.telvifen.graphics.psd.layer.info.AdditionalLayerInfo;
import com.telvifen.graphics.psd.layer.info.SectionDividerBlock;
import com.telvifen.graphics.psd.layer.info.UnicodeLayerName;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.ArrayList;
import java.util.List;

import jp.telvifen.type_editor.image.LDImage;

/**
 * One PSD layer: its record ([LayerInfo2]) and its channel image data. Group folders and their
 * closing dividers are layers too; [getSectionType] tells them apart.
 */
public class Layer {

    /** Role of a layer in the group structure of the layer list. */
    public enum SectionType {
        /** An ordinary image layer */
        NORMAL,
        /** The folder layer that opens a group */
        GROUP,
        /** The hidden divider layer that closes a group */
        GROUP_END
    }

    private LayerInfo2 layerInfo;
    private ChannelImageData channelImageData;

    /** Position in the document's layer list; -1 until the layer is added to a document. */
    private int index = -1;
    /**
     * Set by the building constructor and by every record change made through this class; cleared
     * only through setDirty.
     */
    private boolean dirty;

    private Layer parent;
    private final List<Layer> children = new ArrayList<>();

    /** Composed image, built on the first getImage. */
    private LDImage image;

    /**
     * An empty layer, filled by [LayerInfo2.read] and [ChannelImageData.readChannelData].
     */
    public Layer() {
    }

    public Layer(String name, int width, int height, int channels, ChannelImageData channelImageData) {
        // Index -1: the layer is not yet in a document.
        this(name, width, height, channels, channelImageData, -1);
    }

    /**
     * A new layer of the given size at 0,0 holding [channels] channels (RGB, then transparency).
     */
    public Layer(String name, int width, int height, int channels, ChannelImageData channelImageData, int index) {
        LayerInfo2 record = new LayerInfo2();
        record.setBounds(0, 0, width, height);
        record.setName(name);
        // The Unicode name block holds the same name, so getLayerName returns it rather than the
        // Pascal name, which is cut to 255 bytes when written.
        record.getAdditionalInfos().add(UnicodeLayerName.Companion.create(name));
        record.applyChannelImageData(channelImageData, channels);
        // Runs after the Unicode name is added so that extraDataLength counts it.
        record.recalculateLength();
        this.layerInfo = record;
        this.channelImageData = channelImageData;
        this.index = index;
        this.dirty = true;
    }

    /*
     * record
     */
    public LayerInfo2 getLayerInfo() {
        return layerInfo;
    }

    public LayerInfo2 getLayerInfo2() {
        return layerInfo;
    }

    public LayerInfo2 getRecord() {
        return layerInfo;
    }

    public void setLayerInfo(LayerInfo2 layerInfo) {
        this.layerInfo = layerInfo;
    }

    public ChannelImageData getChannelImageData() {
        return channelImageData;
    }

    public void setChannelImageData(ChannelImageData channelImageData) {
        this.channelImageData = channelImageData;
        // The cached image is dropped so that getImage composes it from the new data.
        this.image = null;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public int getWidth() {
        return layerInfo.getWidth();
    }

    public int getHeight() {
        return layerInfo.getHeight();
    }

    /** Left edge in document coordinates */
    public int getX() {
        return layerInfo.getLeft();
    }

    /** Top edge in document coordinates */
    public int getY() {
        return layerInfo.getTop();
    }

    public int getChannelCount() {
        // Counted from the channel table of the record, not from the image data.
        return layerInfo.getChannels().size();
    }

    public boolean isVisible() {
        return layerInfo.isVisible();
    }

    /** 0..255 */
    public int getOpacity() {
        return layerInfo.getOpacity();
    }

    /** Four-character PSD blend key, e.g. "norm" */
    public String getBlendKey() {
        return layerInfo.getBlendKey();
    }

    public void setBlendMode(BlendMode blendMode) {
        layerInfo.setBlendKey(blendMode.getPsdBlendKeyString());
        dirty = true;
    }

    /** Moves the layer so that its top-left corner is at x, y; the size is kept. */
    public void setPosition(int x, int y) {
        layerInfo.setBounds(x, y, getWidth(), getHeight());
        dirty = true;
    }

    public void setMask(LayerMask mask) {
        layerInfo.setLayerMask(mask);
        dirty = true;
    }

    /**
     * The Unicode name when the record carries one, else the Pascal name of the record.
     */
    public String getLayerName() {
        for (AdditionalLayerInfo info : layerInfo.getAdditionalInfos()) {
            if (info instanceof UnicodeLayerName && ((UnicodeLayerName) info).isUnicode()) {
                return ((UnicodeLayerName) info).getName();
            }
        }
        return layerInfo.getName();
    }

    public String getName() {
        return getLayerName();
    }

    public String getSummary() {
        return String.format("%s %dx%d @(%d,%d) ch=%d %s opacity=%d%s",
                getSectionType(), getWidth(), getHeight(), getX(), getY(), getChannelCount(),
                getBlendKey(), getOpacity(), isVisible() ? "" : " hidden");
    }

    /*
     * group structure
     */
    public SectionType getSectionType() {
        for (AdditionalLayerInfo info : layerInfo.getAdditionalInfos()) {
            if (info instanceof SectionDividerBlock) {
                SectionDividerBlock divider = (SectionDividerBlock) info;
                // Open and closed folders both count as a group; the first divider block found
                // decides the type.
                if (divider.isOpenFolder() || divider.isClosedFolder()) {
                    return SectionType.GROUP;
                }
                if (divider.isBoundingDivider()) {
                    return SectionType.GROUP_END;
                }
            }
        }
        return SectionType.NORMAL;
    }

    public void addChild(Layer child) {
        children.add(child);
        // The link is two-way. getChildren returns this list itself, so changes made through it
        // skip the parent link.
        child.parent = this;
    }

    /** Children from the top of the stack down */
    public List<Layer> getChildren() {
        return children;
    }

    public Layer getParent() {
        return parent;
    }

    /*
     * image data
     */

    /**
     * Finishes the channel data read by [ChannelImageData.readChannelData]: ZIP-compressed channels
     * (with or without prediction) are inflated into 8-bit planes, and 16-bit channels cut to 8 bits.
     */
    public void readImageData(PsdReader doc) throws PsdException {
        ChannelImageData data = channelImageData;
        if (data == null) {
            return;
        }
        int depth = doc.getDocument().getHeader().getDepth();
        int[] types = data.getCompressionTypes();
        byte[][] bytes = data.getChannelBytes();
        for (int i = 0; i < types.length; i++) {
            // Only ZIP channels (types 2 and 3) are decoded, except at depth 16, where every
            // channel is cut to 8 bits.
            if (types[i] != 2 && types[i] != 3 && depth != 16) {
                continue;
            }
            // The user mask keeps its compressed form; only the image channels are composed.
            if (layerInfo.getChannels().get(i).isUserLayerMask()) {
                continue;
            }
            int w = getWidth();
            int h = getHeight();
            if (depth != 8 && depth != 16) {
                doc.fail("Not supported depth for compressed channels :: " + depth);
            }
            byte[] plane;
            try {
                // Types below 2 reach this point only at depth 16; their bytes are used as they
                // are held.
                plane = types[i] < 2 ? bytes[i] : data.getDecompressor().inflate(bytes[i]);
            } catch (Exception e) {
                // A truncated or corrupt ZIP stream
                throw new PsdException(e);
            }
            // Bytes per sample: 1 at depth 8, 2 at depth 16.
            int bps = depth / 8;
            if (types[i] == 3) {
                // Prediction is undone on the full-depth samples before they are cut to 8 bits,
                // since the differences carry across both bytes.
                undoPrediction(plane, w, h, bps);
            }
            byte[] result = new byte[w * h];
            // Stops at the end of a short plane and leaves the rest of the result 0. E.g. 4 x 2 at
            // depth 16 takes 8 samples from bytes 0, 2, ..., 14.
            for (int p = 0; p < result.length && p * bps < plane.length; p++) {
                // The high byte of a 16-bit sample is its 8-bit value.
                result[p] = plane[p * bps];
            }
            bytes[i] = result;
            // Marked raw with its RLE data dropped, so the channel now stands as a plain 8-bit
            // plane of w * h bytes.
            types[i] = 0;
            data.getRleChannels()[i] = null;
        }
        // Cleared after decoding so that the next getImage composes from the new planes.
        image = null;
    }

    /** Same as [readImageData]; used for the layers of a nested "Lr16"/"Lr32" block. */
    public void read(PsdReader reader) throws PsdException {
        readImageData(reader);
    }

    /** Each sample of a row is stored as the difference to the sample on its left. */
    private static void undoPrediction(byte[] plane, int w, int h, int bps) {
        for (int y = 0; y < h; y++) {
            // Each row is summed on its own; its first sample is kept as stored.
            int row = y * w * bps;
            if (bps == 1) {
                // The bound on plane.length stops at a short plane instead of running past it.
                for (int x = 1; x < w && row + x < plane.length; x++) {
                    plane[row + x] = (byte) (plane[row + x] + plane[row + x - 1]);
                }
            } else {
                for (int x = 1; x < w && row + 2 * x + 1 < plane.length; x++) {
                    int p = row + 2 * x;
                    int prev = ((plane[p - 2] & 0xff) << 8) | (plane[p - 1] & 0xff);
                    int cur = ((plane[p] & 0xff) << 8) | (plane[p + 1] & 0xff);
                    // Sums wrap modulo 65536, just as the 8-bit sums wrap through the byte cast.
                    // E.g. prev 0xFFF0 plus delta 0x0020 gives 0x0010.
                    int v = (prev + cur) & 0xffff;
                    plane[p] = (byte) (v >> 8);
                    plane[p + 1] = (byte) v;
                }
            }
        }
    }

    /**
     * The layer pixels as an ARGB image (colour channels 0..2 and the transparency channel -1;
     * without transparency the layer is opaque). Null for an empty layer such as a group divider.
     */
    public LDImage getImage() {
        if (image != null) {
            return image;
        }
        int w = getWidth();
        int h = getHeight();
        if (w <= 0 || h <= 0 || channelImageData == null) {
            return null;
        }
        byte[] r = null, g = null, b = null, a = null;
        byte[][] bytes = channelImageData.getChannelBytes();
        List<ChannelInfo> channels = layerInfo.getChannels();
        for (int i = 0; i < channels.size() && i < bytes.length; i++) {
            byte[] plane = bytes[i];
            // Planes shorter than w * h are skipped, as if the channel were missing.
            if (plane == null || plane.length < w * h) {
                continue;
            }
            // The user mask (-2) and other IDs are not composed. If an ID repeats, the later
            // channel wins.
            switch (channels.get(i).getChannelID()) {
                case 0: r = plane; break;
                case 1: g = plane; break;
                case 2: b = plane; break;
                case -1: a = plane; break;
                default: break;
            }
        }
        if (r == null) {
            // Without channel 0 there is no colour to compose, whatever other channels exist.
            return null;
        }
        // A grayscale-like layer with a single colour channel repeats it.
        if (g == null) g = r;
        if (b == null) b = r;
        BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        int[] pixels = ((DataBufferInt) bi.getRaster().getDataBuffer()).getData();
        for (int p = 0; p < pixels.length; p++) {
            int alpha = a == null ? 0xff : (a[p] & 0xff);
            // E.g. alpha 0x80 and RGB 0x10, 0x20, 0x30 give 0x80102030.
            pixels[p] = (alpha << 24) | ((r[p] & 0xff) << 16) | ((g[p] & 0xff) << 8) | (b[p] & 0xff);
        }
        image = new LDImage(bi);
        return image;
    }

    @Override
    public String toString() {
        return getLayerName() + " [" + getSummary() + "]";
    }
}
