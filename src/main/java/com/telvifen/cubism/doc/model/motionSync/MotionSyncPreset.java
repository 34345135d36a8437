/*
 * A preset holds an id, a name and a mapping, which starts as a new MotionSyncMappingSetting: the
 * default audio features, each with an empty shape item, and no model parameters. deepCopy builds
 * a preset with the same id and name and a copy of the mapping. reinit overwrites this preset's
 * id, name and mapping from another preset the same way, and throws IllegalStateException for any
 * other type.
 */
package com.telvifen.cubism.doc.model.motionSync;

import com.telvifen.core.CopyParam;
import com.telvifen.core.ICopyable;
import com.telvifen.cubism.doc.model.id.MotionSyncPresetId;
import com.telvifen.serialize.SerializableClass;

/**
 * A named motion-sync mapping that settings can take over.
 */
@SerializableClass
public class MotionSyncPreset implements ICopyable {

    private MotionSyncPresetId id;
    private String name;
    private MotionSyncMappingSetting mapping = new MotionSyncMappingSetting();

    /** For the deserializer. */
    public MotionSyncPreset() {
        this(new MotionSyncPresetId(), "");
    }

    public MotionSyncPreset(MotionSyncPresetId id, String name) {
        this.id = id;
        this.name = name;
    }

    public MotionSyncPresetId getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public MotionSyncMappingSetting getMapping() {
        return mapping;
    }

    public void setMapping(MotionSyncMappingSetting mapping) {
        this.mapping = mapping;
    }

    @Override
    public MotionSyncPreset deepCopy(CopyParam param) {
        MotionSyncPreset copy = new MotionSyncPreset(id, name);
        // Only the mapping is copied; the id and name are handed over as they stand.
        copy.mapping = mapping.deepCopy(param);
        return copy;
    }

    @Override
    public void reinit(ICopyable source, CopyParam param) {
        if (!(source instanceof MotionSyncPreset)) {
            throw new IllegalStateException("reinit type mismatch : " + source);
        }
        MotionSyncPreset s = (MotionSyncPreset) source;
        id = s.id;
        name = s.name;
        mapping = s.mapping.deepCopy(param);
    }

    @Override
    public String toString() {
        return name;
    }
}
