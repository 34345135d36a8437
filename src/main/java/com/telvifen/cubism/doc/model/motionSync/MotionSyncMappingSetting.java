package com.telvifen.cubism.doc.model.motionSync;

import com.telvifen.core.CopyParam;
import com.telvifen.core.ICopyable;
import com.telvifen.cubism.doc.model.motionSync.data.AMappingDetail;
import com.telvifen.cubism.doc.model.motionSync.data.SyncAudioParam;
import com.telvifen.cubism.doc.model.motionSync.data.SyncCubismParam;
import com.telvifen.serialize.SerializableClass;
import com.telvifen.type.CArrayList;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * How the analysed audio moves the model: the audio features the analysis ({@link #getSyncType()})
 * reports ({@link #getAudioParameters()}), the model parameters driven
 * ({@link #getCubismParameters()}), and for each audio feature an item
 * ({@link #getMappingMap()}) with the detail per model parameter, by parameter id.
 */
@SerializableClass
public class MotionSyncMappingSetting implements ICopyable {

    /** The audio feature heard when nothing is said; its targets are the resting values. */
    private static final String SILENCE = "Silence";

    /**
     * Unmodifiable, so callers cannot change the defaults through defaultMappingKeys.
     */
    private static final List<String> DEFAULT_MAPPING_KEYS =
            Collections.unmodifiableList(Arrays.asList("A", "I", "U", "E", "O", SILENCE));

    /** The audio features of a new mapping, in table order. */
    public static List<String> defaultMappingKeys() {
        return DEFAULT_MAPPING_KEYS;
    }

    /** The item whose targets are the values the parameters rest at. */
    public static String defaultItemKey() {
        return SILENCE;
    }

    /** The audio feature that is always used (it cannot be switched off). */
    public static String fixedAudioId() {
        return SILENCE;
    }

    /** What one audio feature does: its kind of mapping and the detail per model parameter id. */
    @SerializableClass
    public static class MappingItem implements ICopyable {
        private SettingType type;
        private final LinkedHashMap<String, AMappingDetail> details = new LinkedHashMap<>();

        /** For the deserializer. */
        public MappingItem() {
            // Shape by default, the only kind checkConsistency accepts.
            this(SettingType.Shape);
        }

        public MappingItem(SettingType type) {
            this.type = type;
        }

        public SettingType getType() {
            return type;
        }

        public Map<String, AMappingDetail> getDetails() {
            return details;
        }

        @Override
        public MappingItem deepCopy(CopyParam param) {
            MappingItem copy = new MappingItem(type);
            copy.reinit(this, param);
            return copy;
        }

        @Override
        public void reinit(ICopyable source, CopyParam param) {
            if (!(source instanceof MappingItem)) {
                throw new IllegalStateException("reinit type mismatch : " + source);
            }
            MappingItem s = (MappingItem) source;
            // The copy is built before details is cleared, so reinit from this same item keeps its
            // details.
            LinkedHashMap<String, AMappingDetail> copied = new LinkedHashMap<>();
            for (Map.Entry<String, AMappingDetail> e : s.details.entrySet()) {
                // Null details stay null and are not copied.
                copied.put(e.getKey(), e.getValue() == null ? null : (AMappingDetail) e.getValue().deepCopy(param));
            }
            type = s.type;
            details.clear();
            details.putAll(copied);
        }
    }

    private SyncType syncType = SyncType.CRI;
    private final CArrayList<SyncAudioParam> audioParameters = new CArrayList<>();
    private final CArrayList<SyncCubismParam> cubismParameters = new CArrayList<>();
    private final LinkedHashMap<String, MappingItem> mappingMap = new LinkedHashMap<>();

    /** A mapping with the default audio features, each with an empty shape item, and no model parameters. */
    public MotionSyncMappingSetting() {
        for (String key : DEFAULT_MAPPING_KEYS) {
            // Each default feature gets both an audio parameter and an item, so their counts
            // match; with no model parameters, checkConsistency still fails with
            // MAPPING_EMPTY_PARAMETER.
            audioParameters.add(new SyncAudioParam(key, true, 1f, 0f, 1f));
            mappingMap.put(key, new MappingItem(SettingType.Shape));
        }
    }

    public SyncType getSyncType() {
        return syncType;
    }

    /**
     * These getters return the live collections, so changes through them change the setting.
     */
    public List<SyncAudioParam> getAudioParameters() {
        return audioParameters;
    }

    public List<SyncCubismParam> getCubismParameters() {
        return cubismParameters;
    }

    public Map<String, MappingItem> getMappingMap() {
        return mappingMap;
    }

    /** Renames the model parameter [from] to [to], in the parameter list and in every item. */
    public void replaceParameterId(String from, String to) {
        for (SyncCubismParam param : cubismParameters) {
            if (param.getParameterId().equals(from)) param.setParameterId(to);
        }
        for (MappingItem item : mappingMap.values()) {
            // Items without [from] are not rebuilt.
            if (!item.details.containsKey(from)) continue;
            // The order of the details is kept.
            LinkedHashMap<String, AMappingDetail> renamed = new LinkedHashMap<>();
            for (Map.Entry<String, AMappingDetail> e : item.details.entrySet()) {
                // When an item already has a detail under [to], only one entry remains under [to]:
                // it has the value that comes later in iteration order, at the position of the
                // earlier one.
                renamed.put(e.getKey().equals(from) ? to : e.getKey(), e.getValue());
            }
            item.details.clear();
            item.details.putAll(renamed);
        }
    }

    @Override
    public MotionSyncMappingSetting deepCopy(CopyParam param) {
        // The constructor fills in the defaults; reinit then replaces all of them.
        MotionSyncMappingSetting copy = new MotionSyncMappingSetting();
        copy.reinit(this, param);
        return copy;
    }

    @Override
    public void reinit(ICopyable source, CopyParam param) {
        if (!(source instanceof MotionSyncMappingSetting)) {
            throw new IllegalStateException("reinit type mismatch : " + source);
        }
        MotionSyncMappingSetting s = (MotionSyncMappingSetting) source;
        // The copies are made before clearing, so reinit from this same setting keeps its
        // contents.
        CArrayList<SyncAudioParam> audio = new CArrayList<>();
        for (SyncAudioParam p : s.audioParameters) audio.add(p.deepCopy(param));
        CArrayList<SyncCubismParam> cubism = new CArrayList<>();
        for (SyncCubismParam p : s.cubismParameters) cubism.add(p.deepCopy(param));
        LinkedHashMap<String, MappingItem> items = new LinkedHashMap<>();
        for (Map.Entry<String, MappingItem> e : s.mappingMap.entrySet()) items.put(e.getKey(), e.getValue().deepCopy(param));
        syncType = s.syncType;
        audioParameters.clear();
        audioParameters.addAll(audio);
        cubismParameters.clear();
        cubismParameters.addAll(cubism);
        mappingMap.clear();
        mappingMap.putAll(items);
    }
}
