package com.telvifen.cubism.doc.gameData.physics;

import com.telvifen.core.CopyParam;
import com.telvifen.core.ICopyable;
import com.telvifen.cubism.appCtrlImpl.ui.physicsPreset.PhysicsPresetInput;
import com.telvifen.cubism.appCtrlImpl.ui.physicsPreset.PhysicsPresetVertex;
import com.telvifen.cubism.doc.model.id.CPhysicsSettingId;
import com.telvifen.graphics3d.type.GVector2;
import com.telvifen.serialize.SerializableClass;
import com.telvifen.type.CArrayList;
import com.telvifen.type.CPhysicsSettingsGuid;

import java.util.List;

/**
 * One physics setting of a model: a chain of vertices ({@link #getVertices()}, the first one is
 * the root), the parameters that move it ({@link #getInputs()}) and the parameters it moves
 * ({@link #getOutputs()}).
 *
 * The normalisation ranges say how far the inputs move the root: a parameter at its minimum,
 * default or maximum gives the minimum, default or maximum of the position range (for x and y
 * inputs) or of the angle range (for angle inputs, in degrees). The minimums are negative, the
 * maximums positive.
 */
@SerializableClass
public class CPhysicsSettingsSource implements ICopyable {

    /**
     * Half width of both default normalisation ranges: -10..10 position units and -10..10 degrees.
     */
    private static final double DEFAULT_RANGE = 10.0;

    /** Radius of the vertex that {@link #setupPhysicsSettings()} hangs below the root. */
    private static final float DEFAULT_RADIUS = 10f;

    private CPhysicsSettingsGuid guid;
    private CPhysicsSettingId id;
    private String name;
    private boolean enable = true;

    /** The tab of the physics panel last shown for this setting. */
    private int selectedTabIndex = 0;

    private final CArrayList<CPhysicsInput> inputs = new CArrayList<>();
    private final CArrayList<CPhysicsOutput> outputs = new CArrayList<>();
    private final CArrayList<CPhysicsVertex> vertices = new CArrayList<>();

    private double normalizedPositionValueMin = -DEFAULT_RANGE;
    private double normalizedPositionValueMax = DEFAULT_RANGE;
    private double normalizedPositionDefaultValue = 0.0;
    private double normalizedAngleValueMin = -DEFAULT_RANGE;
    private double normalizedAngleValueMax = DEFAULT_RANGE;
    private double normalizedAngleDefaultValue = 0.0;

    /** Counts the changes announced by {@link #updatePhysicsSettings()}; running chains restart on a change. */
    private transient int revision = 0;

    /** For the deserializer. */
    public CPhysicsSettingsSource() {
        this("", new CPhysicsSettingsGuid());
    }

    public CPhysicsSettingsSource(String name, CPhysicsSettingsGuid guid) {
        this.name = name;
        this.guid = guid;
        // The id stays not-initialized until setId or the id constructor gives one.
        this.id = CPhysicsSettingId.Companion.getNotInitialized();
    }

    /** A new setting with the given id, named after it. */
    public CPhysicsSettingsSource(CPhysicsSettingId id) {
        this(id.getIdString(), new CPhysicsSettingsGuid());
        this.id = id;
    }

    public CPhysicsSettingsGuid getGuid() {
        return guid;
    }

    public CPhysicsSettingId getId() {
        return id;
    }

    public void setId(CPhysicsSettingId id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** Whether the setting takes part in the simulation. */
    public boolean getEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public int getSelectedTabIndex() {
        return selectedTabIndex;
    }

    public void setSelectedTabIndex(int selectedTabIndex) {
        this.selectedTabIndex = selectedTabIndex;
    }

    public CArrayList<CPhysicsInput> getInputs() {
        return inputs;
    }

    public CArrayList<CPhysicsOutput> getOutputs() {
        return outputs;
    }

    public CArrayList<CPhysicsVertex> getVertices() {
        return vertices;
    }

    public double getNormalizedPositionValueMin() {
        return normalizedPositionValueMin;
    }

    public void setNormalizedPositionValueMin(double value) {
        normalizedPositionValueMin = value;
    }

    public double getNormalizedPositionValueMax() {
        return normalizedPositionValueMax;
    }

    public void setNormalizedPositionValueMax(double value) {
        normalizedPositionValueMax = value;
    }

    public double getNormalizedPositionDefaultValue() {
        return normalizedPositionDefaultValue;
    }

    public void setNormalizedPositionDefaultValue(double value) {
        normalizedPositionDefaultValue = value;
    }

    public double getNormalizedAngleValueMin() {
        return normalizedAngleValueMin;
    }

    public void setNormalizedAngleValueMin(double value) {
        normalizedAngleValueMin = value;
    }

    public double getNormalizedAngleValueMax() {
        return normalizedAngleValueMax;
    }

    public void setNormalizedAngleValueMax(double value) {
        normalizedAngleValueMax = value;
    }

    public double getNormalizedAngleDefaultValue() {
        return normalizedAngleDefaultValue;
    }

    public void setNormalizedAngleDefaultValue(double value) {
        normalizedAngleDefaultValue = value;
    }

    /** See {@link #updatePhysicsSettings()}. */
    public int getRevision() {
        return revision;
    }

    /**
     * To be called after the vertices (or anything else the simulation reads) have changed: lays
     * the rest positions of the vertices out straight down from the root, each at its radius
     * from the one before, and makes the running chains of this setting start again from rest.
     */
    public void updatePhysicsSettings() {
        // The root's radius is never used. With radii [0, 10, 5] the rest positions become (0,0),
        // (0,-10), (0,-15).
        float y = 0f;
        for (int i = 0; i < vertices.size(); i++) {
            if (i > 0) y -= vertices.get(i).getRadius();
            // A new vector for each vertex, so no two vertices share one position object.
            vertices.get(i).setPosition(new GVector2(0f, y));
        }
        // Bumped on every call, even when no position changed, so any call restarts the chains of
        // this setting.
        revision++;
    }

    /**
     * Makes a new setting ready to simulate: the default normalisation ranges, a root and one
     * vertex below it, and no inputs or outputs.
     */
    public void setupPhysicsSettings() {
        normalizedPositionValueMin = -DEFAULT_RANGE;
        normalizedPositionValueMax = DEFAULT_RANGE;
        normalizedPositionDefaultValue = 0.0;
        normalizedAngleValueMin = -DEFAULT_RANGE;
        normalizedAngleValueMax = DEFAULT_RANGE;
        normalizedAngleDefaultValue = 0.0;
        inputs.clear();
        outputs.clear();
        vertices.clear();
        // The root keeps the default radius 0 and stays at (0, 0).
        vertices.add(new CPhysicsVertex());
        CPhysicsVertex vertex = new CPhysicsVertex();
        vertex.setRadius(DEFAULT_RADIUS);
        vertices.add(vertex);
        // Lays out the two vertices and bumps the revision.
        updatePhysicsSettings();
    }

    /** Replaces the inputs with copies of the inputs of [preset]. */
    public void setInputSettingFromPreset(PhysicsPresetInput preset) {
        // A duplicate copy gives the new inputs guids of their own, so they stay apart from the
        // preset's inputs.
        CopyParam param = new CopyParam(CopyParam.CopyMode.DUPLICATE, false);
        inputs.clear();
        for (CPhysicsInput input : preset.getInputs()) {
            inputs.add(input.deepCopy(param));
        }
    }

    /** Keeps the root and replaces the vertices below it with copies of the vertices of [preset]. */
    public void setVertexSettingFromPreset(PhysicsPresetVertex preset) {
        CopyParam param = new CopyParam(CopyParam.CopyMode.DUPLICATE, false);
        // An empty chain gets a new root, so the list always starts with a root before the
        // preset's vertices.
        CPhysicsVertex root = vertices.isEmpty() ? new CPhysicsVertex() : vertices.get(0);
        vertices.clear();
        vertices.add(root);
        for (CPhysicsVertex vertex : preset.getVertices()) {
            vertices.add(vertex.deepCopy(param));
        }
        updatePhysicsSettings();
    }

    /** Whether an output points at a vertex the chain does not have (or at the root). */
    public boolean containInvalidVertexIndex() {
        for (CPhysicsOutput output : outputs) {
            // Valid indices are 1..size-1; with a lone root every output is invalid.
            if (output.getVertexIndex() < 1 || output.getVertexIndex() >= vertices.size()) return true;
        }
        return false;
    }

    /** A backup copy (same guids), for undo. */
    public CPhysicsSettingsSource copy() {
        return deepCopy(CopyParam.Companion.getBackupParam());
    }

    /** A duplicate gets a guid of its own and new guids for its inputs, outputs and vertices; its id stays for the caller to change. */
    @Override
    public CPhysicsSettingsSource deepCopy(CopyParam param) {
        // The guid is set here because copyFrom never touches it.
        CPhysicsSettingsSource copy = new CPhysicsSettingsSource(name, param.isDuplicate() ? new CPhysicsSettingsGuid() : guid);
        copy.copyFrom(this, param);
        return copy;
    }

    @Override
    public void reinit(ICopyable source, CopyParam param) {
        if (!(source instanceof CPhysicsSettingsSource)) {
            throw new IllegalStateException("reinit type mismatch : " + source);
        }
        CPhysicsSettingsSource s = (CPhysicsSettingsSource) source;
        // Takes the source's guid whatever the param; only deepCopy makes a new guid for a
        // duplicate.
        guid = s.guid;
        copyFrom(s, param);
    }

    private void copyFrom(CPhysicsSettingsSource s, CopyParam param) {
        id = s.id;
        name = s.name;
        enable = s.enable;
        selectedTabIndex = s.selectedTabIndex;
        normalizedPositionValueMin = s.normalizedPositionValueMin;
        normalizedPositionValueMax = s.normalizedPositionValueMax;
        normalizedPositionDefaultValue = s.normalizedPositionDefaultValue;
        normalizedAngleValueMin = s.normalizedAngleValueMin;
        normalizedAngleValueMax = s.normalizedAngleValueMax;
        normalizedAngleDefaultValue = s.normalizedAngleDefaultValue;
        // Copied first, so that reinit from itself keeps the contents.
        List<CPhysicsInput> newInputs = new CArrayList<>();
        for (CPhysicsInput e : s.inputs) newInputs.add(e.deepCopy(param));
        List<CPhysicsOutput> newOutputs = new CArrayList<>();
        for (CPhysicsOutput e : s.outputs) newOutputs.add(e.deepCopy(param));
        List<CPhysicsVertex> newVertices = new CArrayList<>();
        for (CPhysicsVertex e : s.vertices) newVertices.add(e.deepCopy(param));
        inputs.clear();
        inputs.addAll(newInputs);
        outputs.clear();
        outputs.addAll(newOutputs);
        vertices.clear();
        vertices.addAll(newVertices);
        // A fresh copy ends at revision 1, and a reinit moves this object's revision on so its
        // running chains restart.
        revision++;
    }

    @Override
    public String toString() {
        return name;
    }
}
