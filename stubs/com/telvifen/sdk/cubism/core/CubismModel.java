// Stand-in for the native model runtime binding (its core library), which is not part of
// this build: no model can be loaded, so callers take their own "no model" paths.
package com.telvifen.sdk.cubism.core;

import java.io.IOException;

/** A model instantiated by the native runtime from a moc file. */
public final class CubismModel {

    private final CubismCanvasInfo canvasInfo;
    private final CubismDrawableView[] drawableViews;
    private final CubismPartView[] partViews;
    private final CubismParameterView[] parameterViews;
    private final CubismOffscreenRenderingView[] offscreenRenderingViews;
    private final int[] renderOrders;

    private CubismModel(CubismCanvasInfo canvasInfo, CubismDrawableView[] drawableViews, CubismPartView[] partViews,
                        CubismParameterView[] parameterViews, CubismOffscreenRenderingView[] offscreenRenderingViews,
                        int[] renderOrders) {
        this.canvasInfo = canvasInfo;
        this.drawableViews = drawableViews;
        this.partViews = partViews;
        this.parameterViews = parameterViews;
        this.offscreenRenderingViews = offscreenRenderingViews;
        this.renderOrders = renderOrders;
    }

    /**
     * Loads a model from the bytes of a moc file.
     *
     * @throws IOException always: there is no native runtime to read moc files
     */
    public static CubismModel load(byte[] moc) throws IOException {
        throw new IOException("moc file not loaded: no native model runtime (" + Live2DCubismCore.getVersion() + ")");
    }

    public CubismCanvasInfo getCanvasInfo() {
        return canvasInfo;
    }

    public CubismDrawableView[] getDrawableViews() {
        return drawableViews;
    }

    public CubismPartView[] getPartViews() {
        return partViews;
    }

    public CubismParameterView[] getParameterViews() {
        return parameterViews;
    }

    public CubismOffscreenRenderingView[] getOffscreenRenderingViews() {
        return offscreenRenderingViews;
    }

    /** Draw order of the drawables, then of the offscreens. */
    public int[] getRenderOrders() {
        return renderOrders;
    }
}
