package jp.telvifen.anime.io.video;

/** What a video export is made with: its size and how that size is taken, alpha and colour range. */
public class VideoExportSettings {

    /** Where the picture size comes from. */
    public enum SizeMode {
        /** The whole canvas. */
        FULL,
        /** The workspace of the scene. */
        WORKSPACE
    }

    /**
     * Defaults 1920 x 1080. The setters take any value without checking its range.
     */
    private int width = 1920;

    private int height = 1080;

    private SizeMode sizeMode = SizeMode.FULL;

    /**
     * Both flags start false.
     */
    private boolean alpha;

    private boolean colorRange;

    /** Whether the export pixel limit of the product applies. */
    private boolean sizeLimited = true;

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public SizeMode getSizeMode() {
        return sizeMode;
    }

    public void setSizeMode(SizeMode sizeMode) {
        this.sizeMode = sizeMode;
    }

    /** Whether the video keeps transparency. */
    public boolean isAlpha() {
        return alpha;
    }

    public void setAlpha(boolean alpha) {
        this.alpha = alpha;
    }

    /** Whether the full colour range is used (rather than the video range). */
    public boolean isColorRange() {
        return colorRange;
    }

    public void setColorRange(boolean colorRange) {
        this.colorRange = colorRange;
    }

    /**
     * There is no setter, so this is always true.
     */
    public boolean isSizeLimited() {
        return sizeLimited;
    }
}
