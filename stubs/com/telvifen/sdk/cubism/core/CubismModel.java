// Stand-in for the native model runtime binding (its core library), which is not part of this
// build. It reads the file that this editor's model export writes (the editor's own model save
// format) and works the model out with the editor's own model code: the drawables follow the
// parameter values on update. Any other file is refused.
package com.telvifen.sdk.cubism.core;

import com.telvifen.cubism.doc.model.CModel;
import com.telvifen.cubism.doc.model.CModelSource;
import com.telvifen.cubism.doc.model.ModelingSelectionState;
import com.telvifen.cubism.doc.model.drawable.artMesh.CArtMesh;
import com.telvifen.cubism.doc.model.drawable.artMesh.CArtMeshSource;
import com.telvifen.cubism.doc.model.extension.textureInput.CTextureInputExtension;
import com.telvifen.cubism.doc.model.extension.textureInput.CTextureInput_ModelImage;
import com.telvifen.cubism.doc.model.exporter.AlphaBlendMode;
import com.telvifen.cubism.doc.model.exporter.ColorBlendMode;
import com.telvifen.cubism.doc.model.interpolator.KeyformBindingSource;
import com.telvifen.cubism.doc.model.param.CParameter;
import com.telvifen.cubism.doc.model.param.CParameterSource;
import com.telvifen.cubism.doc.model.parts.CPart;
import com.telvifen.cubism.doc.model.texture.CTextureManager;
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.data.model.modelSdk.DrawableStateKt;
import com.telvifen.cubism.view.ModelUpdater;
import com.telvifen.serialize.UUSerialize;
import com.telvifen.type.CModelImageGuid;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** A model instantiated by the runtime from a moc file. */
public final class CubismModel {

    /** The editor's model instance the drawables are worked out with. */
    private final CModel instance;
    private final CubismCanvasInfo canvasInfo;
    private final CubismDrawableView[] drawableViews;
    private final CubismPartView[] partViews;
    private final CubismParameterView[] parameterViews;
    private final CubismOffscreenRenderingView[] offscreenRenderingViews = new CubismOffscreenRenderingView[0];
    private final int[] renderOrders;

    private CubismModel(CModel instance) {
        this.instance = instance;
        CModelSource source = instance.getSource();
        float width = source.getCanvas().getPixelWidth();
        // one unit is the canvas width; the origin is the middle of the canvas
        canvasInfo = new CubismCanvasInfo(width, new float[] {width / 2, source.getCanvas().getPixelHeight() / 2f});

        List<CParameter> parameters = instance.getParameterSet().getParameters();
        parameterViews = new CubismParameterView[parameters.size()];
        for (int i = 0; i < parameterViews.length; i++) {
            CParameterSource p = parameters.get(i).getSource();
            Set<Float> keys = new LinkedHashSet<>();
            source.getAllObjects().forEach(o -> {
                for (KeyformBindingSource b : o.keyformGridSource_().keyformBindings_()) {
                    if (b.getParameterGuid().equals(p.getGuid())) keys.addAll(b.getKeys());
                }
            });
            float[] keyValue = new float[keys.size()];
            int k = 0;
            for (float key : keys) keyValue[k++] = key;
            parameterViews[i] = new CubismParameterView(p.getId().getIdString(), p.getMinValue(), p.getMaxValue(), p.getDefaultValue(), keyValue);
        }
        ModelUpdater.INSTANCE.update(instance, new ModelingSelectionState(null), null);

        // the root part is the model itself: its children are at the root (-1)
        List<CPart> parts = new ArrayList<>(instance.getAllParts());
        parts.removeIf(part -> part.getSource() == source.getRootPart());
        List<Object> partGuids = new ArrayList<>();
        parts.forEach(part -> partGuids.add(part.getGuid()));
        partViews = new CubismPartView[parts.size()];
        for (int i = 0; i < partViews.length; i++) {
            CPart part = parts.get(i);
            partViews[i] = new CubismPartView(i, part.getSource().getId().getIdString(),
                    partGuids.indexOf(part.getSource().getParentGuid()), -1, part.getCalculatedForm().getOpacity());
        }

        List<CArtMesh> meshes = instance.getAllArtMeshes();
        List<Object> meshGuids = new ArrayList<>();
        meshes.forEach(mesh -> meshGuids.add(mesh.getGuid()));
        CubismDrawables drawables = new CubismDrawables(meshes.stream().map(mesh -> mesh.getId().getIdString()).toArray(String[]::new));
        drawableViews = new CubismDrawableView[meshes.size()];
        renderOrders = new int[meshes.size()];
        for (int i = 0; i < drawableViews.length; i++) {
            CArtMeshSource mesh = meshes.get(i).getSource();
            short[] indices = new short[mesh.indices_().length];
            for (int j = 0; j < indices.length; j++) indices[j] = (short) mesh.indices_()[j];
            // the editor's texture coordinates run down the image, the runtime's up
            float[] uvs = mesh.uvs_().clone();
            for (int j = 1; j < uvs.length; j += 2) uvs[j] = 1 - uvs[j];
            int[] masks = mesh.getClipGuidList().stream().mapToInt(meshGuids::indexOf).toArray();
            byte constantFlag = (byte) ((mesh.getCulling() ? 0 : 1 << 2) | (mesh.getInvertClippingMask() ? 1 << 3 : 0));
            drawableViews[i] = new CubismDrawableView(drawables, i, mesh.getId().getIdString(), partGuids.indexOf(mesh.getParentGuid()),
                    textureIndex(source, mesh), indices, new float[0], uvs, masks, 0f, blendMode(mesh), constantFlag, (byte) 0);
        }
        readDrawables();
    }

    /**
     * Loads a model from the bytes of a moc file: the file the editor's model export writes.
     *
     * @throws IOException when the bytes are not a model exported by the editor
     */
    public static CubismModel load(byte[] moc) throws IOException {
        Object read;
        try {
            read = UUSerialize.INSTANCE.deserializeFromBytes(moc);
        } catch (Exception e) {
            read = e;
        }
        if (!(read instanceof CModelSource)) {
            throw new IOException("moc file not loaded: not a model exported by this editor (" + read + ")");
        }
        CModelSource source = (CModelSource) read;
        source.setup();
        return new CubismModel(source.createModelInstance());
    }

    /**
     * Brings the drawables (vertex positions, opacity, render order) up to the values of the
     * parameters, as the editor's model viewer updates its model.
     */
    public void update() {
        List<CParameter> parameters = instance.getParameterSet().getParameters();
        for (int i = 0; i < parameterViews.length; i++) parameters.get(i).setValue(parameterViews[i].getValue());
        instance.getParameterSet().setUpdated();
        ModelUpdater.INSTANCE.update(instance, new ModelingSelectionState(null), null);
        readDrawables();
    }

    /** Takes the vertex positions, opacities and render order of the drawables from the model instance. */
    private void readDrawables() {
        List<CArtMesh> meshes = instance.getAllArtMeshes();
        Integer[] byOrder = new Integer[meshes.size()];
        Arrays.setAll(byOrder, i -> i);
        Arrays.sort(byOrder, Comparator.comparingInt(i -> meshes.get(i).getRelativeDrawOrder()));
        float pixelsPerUnit = canvasInfo.getPixelsPerUnit();
        float[] origin = canvasInfo.getOriginInPixels();
        for (int order = 0; order < byOrder.length; order++) {
            int i = byOrder[order];
            float[] canvas = meshes.get(i).getCalculatedForm().getPositions();
            // canvas pixels (down the canvas) to units from the origin (up)
            float[] positions = new float[canvas.length];
            for (int j = 0; j < positions.length; j += 2) {
                positions[j] = (canvas[j] - origin[0]) / pixelsPerUnit;
                positions[j + 1] = (origin[1] - canvas[j + 1]) / pixelsPerUnit;
            }
            drawableViews[i].update(positions, meshes.get(i).getCalculatedForm().getOpacity(), renderOrders[i] != order);
            renderOrders[i] = order;
        }
    }

    /** The index of the texture atlas that holds the picture of [mesh]; -1 when it is on none. */
    private static int textureIndex(CModelSource source, CArtMeshSource mesh) {
        CTextureInputExtension extension = mesh.getTextureInputExtension();
        CTextureInput_ModelImage input = extension == null ? null : extension.getModelImageInput();
        CModelImageGuid guid = input == null ? null : input.getModelImageGuid();
        CTextureManager textures = source.getTextureManager();
        return guid == null ? -1 : textures.getTextureAtlases().indexOf(textures.getAtlasForModelImageGuid(guid));
    }

    /** The blend mode code of the compositions of [mesh], as the project reads the codes back. */
    private static int blendMode(CArtMeshSource mesh) {
        int code = 0;
        for (ColorBlendMode color : ColorBlendMode.values()) {
            if (DrawableStateKt.getColorComposition(probe(color.getCode())) == mesh.colorComposition_()) code = color.getCode();
        }
        for (AlphaBlendMode alpha : AlphaBlendMode.values()) {
            if (DrawableStateKt.getAlphaComposition(probe(alpha.getCode() << 8)) == mesh.getAlphaComposition()) code |= alpha.getCode() << 8;
        }
        return code;
    }

    /** A drawable of [blendMode] alone, to read the compositions of a code. */
    private static CubismDrawableView probe(int blendMode) {
        return new CubismDrawableView(null, -1, "", -1, -1, new short[0], new float[0], new float[0], new int[0], 0f, blendMode, (byte) 0, (byte) 0);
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
