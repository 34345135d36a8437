package com.telvifen.cubism.doc.gameData.physics;

import com.telvifen.type.CParameterGuid;
import com.telvifen.core.CopyParam;
import com.telvifen.core.ICopyable;
import com.telvifen.graphics3d.type.GVector2;
import com.telvifen.serialize.SerializableClass;
import com.telvifen.type.CArrayList;
import com.telvifen.type.CPhysicsSettingsGuid;

import java.util.List;

/**
 * The physics settings of a model, in the order they run, with the environment they share
 * (gravity and wind), the rate the physics is meant to run at and the setting selected in the
 * editor.
 */
@SerializableClass
public class CPhysicsSettingsSourceSet implements ICopyable {

    private final CArrayList<CPhysicsSettingsSource> sources = new CArrayList<>();

    /**
     * Guid of the selected setting, or null when none is selected. remove clears it when the
     * selected setting goes.
     */
    private CPhysicsSettingsGuid selectedPhysicsSetting = null;

    /** Direction of gravity; (0, -1) is straight down. */
    private final GVector2 gravity = new GVector2(0f, -1f);

    /** Constant push of the wind, in units of gravity. */
    private final GVector2 wind = new GVector2(0f, 0f);

    /** The physics rate (frames per second) the model is made for; null when not set. */
    private Integer settingFPS = null;

    public CArrayList<CPhysicsSettingsSource> getSources() {
        return sources;
    }

    public CPhysicsSettingsGuid getSelectedPhysicsSetting() {
        return selectedPhysicsSetting;
    }

    public void setSelectedPhysicsSetting(CPhysicsSettingsGuid guid) {
        selectedPhysicsSetting = guid;
    }

    public GVector2 getGravity() {
        return gravity;
    }

    public GVector2 getWind() {
        return wind;
    }

    public Integer getSettingFPS() {
        return settingFPS;
    }

    public void setSettingFPS(Integer settingFPS) {
        this.settingFPS = settingFPS;
    }

    /** The setting with [guid], or null. */
    public CPhysicsSettingsSource get(CPhysicsSettingsGuid guid) {
        // A null guid gives null without a scan.
        if (guid == null) return null;
        for (CPhysicsSettingsSource source : sources) {
            if (guid.equals(source.getGuid())) return source;
        }
        return null;
    }

    /** The setting whose guid has the text [uuidString], or null. */
    public CPhysicsSettingsSource get(String uuidString) {
        for (CPhysicsSettingsSource source : sources) {
            // Compares the guid's text. A null uuidString never matches, so it gives null.
            if (source.getGuid().getUuidString().equals(uuidString)) return source;
        }
        return null;
    }

    /** The setting at [index], or null outside the list. */
    public CPhysicsSettingsSource get(int index) {
        // Out-of-range indices, negative ones included, give null instead of throwing.
        return index >= 0 && index < sources.size() ? sources.get(index) : null;
    }

    public void add(CPhysicsSettingsSource source) {
        sources.add(source);
    }

    /** Inserts [source] at [index]; at the end when [index] is beyond the list. */
    public void add(CPhysicsSettingsSource source, int index) {
        // Clamped at both ends: with 3 settings, index 7 goes to 3 (the end) and index -2 goes to
        // 0 (the front).
        sources.add(Math.max(0, Math.min(index, sources.size())), source);
    }

    public void addSource(CPhysicsSettingsSource source) {
        add(source);
    }

    /** Removes [source]; the selection is cleared when it was the selected one. */
    public boolean remove(CPhysicsSettingsSource source) {
        // Matched by guid before the removal, so the selection is cleared even when removal finds
        // nothing.
        if (source.getGuid().equals(selectedPhysicsSetting)) selectedPhysicsSetting = null;
        return sources.remove(source);
    }

    /** Whether any setting has an output pointing at a vertex its chain does not have. */
    public boolean containInvalidVertexIndex() {
        for (CPhysicsSettingsSource source : sources) {
            if (source.containInvalidVertexIndex()) return true;
        }
        return false;
    }

    /** A backup copy (same guids), for undo. */
    public CPhysicsSettingsSourceSet copy() {
        return deepCopy(CopyParam.Companion.getBackupParam());
    }

    /** Makes this set a copy of [other], in place. */
    public void reflectCopy(CPhysicsSettingsSourceSet other) {
        // The backup param keeps every guid, so the selection and guid references into this set
        // stay valid.
        reinit(other, CopyParam.Companion.getBackupParam());
    }

    @Override
    public CPhysicsSettingsSourceSet deepCopy(CopyParam param) {
        CPhysicsSettingsSourceSet copy = new CPhysicsSettingsSourceSet();
        copy.reinit(this, param);
        return copy;
    }

    @Override
    public void reinit(ICopyable source, CopyParam param) {
        if (!(source instanceof CPhysicsSettingsSourceSet)) {
            throw new IllegalStateException("reinit type mismatch : " + source);
        }
        CPhysicsSettingsSourceSet s = (CPhysicsSettingsSourceSet) source;
        // Copied into a new list first, so a reinit from this same set does not clear what it is
        // copying.
        List<CPhysicsSettingsSource> copied = new CArrayList<>();
        for (CPhysicsSettingsSource e : s.sources) copied.add(e.deepCopy(param));
        sources.clear();
        sources.addAll(copied);
        // A duplicated set keeps the selection on the copy of the selected setting.
        CPhysicsSettingsSource selected = s.get(s.selectedPhysicsSetting);
        // The copies are in the same order as s.sources, so the same index gives the copy of the
        // selected setting. A duplicated set thus selects the copy's new guid.
        selectedPhysicsSetting = selected == null ? null : copied.get(s.sources.indexOf(selected)).getGuid();
        // Copies the values into the existing vectors, which the getters hand out.
        gravity.set(s.gravity);
        wind.set(s.wind);
        settingFPS = s.settingFPS;
    }

    /** One physics setting as listed in a summary: its id and name. */
    public static class Source {
        private final String id;
        private final String name;

        public Source(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public String id() {
            return id;
        }

        public String name() {
            return name;
        }
    }

    /**
     * A summary of the physics settings of a model: the settings listed, and the set they come
     * from (null when the model has none prepared).
     */
    public static class Group {
        private final List<Source> sources;
        private final CPhysicsSettingsSourceSet settings;

        public Group(List<Source> sources, CPhysicsSettingsSourceSet settings) {
            this.sources = sources;
            this.settings = settings;
        }

        public List<Source> sources() {
            return sources;
        }

        public CPhysicsSettingsSourceSet settings() {
            return settings;
        }
    }

    /** Whether an input or output of any setting uses the parameter [guid]. */
    public boolean containsParameter(CParameterGuid guid) {
        for (CPhysicsSettingsSource source : sources) {
            for (CPhysicsInput input : source.getInputs()) {
                // guid must not be null. Inputs or outputs with no parameter (null) never match.
                if (guid.equals(input.getSource())) return true;
            }
            for (CPhysicsOutput output : source.getOutputs()) {
                if (guid.equals(output.getDestination())) return true;
            }
        }
        return false;
    }
}
