// Stand-in for the native model runtime binding (its core library), which is not part of
// this build.
package com.telvifen.sdk.cubism.core;

/** The canvas of a {@link CubismModel}. */
public final class CubismCanvasInfo {

    private final float pixelsPerUnit;
    private final float[] originInPixels;

    CubismCanvasInfo(float pixelsPerUnit, float[] originInPixels) {
        this.pixelsPerUnit = pixelsPerUnit;
        this.originInPixels = originInPixels;
    }

    public float getPixelsPerUnit() {
        return pixelsPerUnit;
    }

    /** x, y of the model origin on the canvas, in pixels. */
    public float[] getOriginInPixels() {
        return originInPixels;
    }
}
