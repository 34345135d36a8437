package com.telvifen.cubism.doc.model.motionSync;

import com.telvifen.core.CopyParam;
import com.telvifen.core.ICopyable;
import com.telvifen.cubism.doc.model.id.CMotionSyncSettingId;
import com.telvifen.cubism.doc.model.id.CParameterId;
import com.telvifen.cubism.doc.model.motionSync.data.AMappingDetail;
import com.telvifen.cubism.doc.model.motionSync.data.ShapeMappingDetail;
import com.telvifen.cubism.doc.model.motionSync.data.SyncAudioParam;
import com.telvifen.cubism.doc.model.motionSync.data.SyncCubismParam;
import com.telvifen.serialize.SerializableClass;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * One motion-sync setting of a model: how the analysed audio moves which parameters
 * ({@link #getMapping()}) and how the results are post-processed ({@link #getPostProcSetting()}).
 */
@SerializableClass
public class CMotionSyncSettingSource implements ICopyable {

    private CMotionSyncSettingId id;
    private String name;
    private MotionSyncMappingSetting mapping = new MotionSyncMappingSetting();
    private MotionSyncPostProcSetting postProcSetting = new MotionSyncPostProcSetting();
    /** The id of the preset the mapping was taken from; null when it was edited by hand. */
    private String presetId;

    /** For the deserializer. */
    public CMotionSyncSettingSource() {
        // A not-initialized id and an empty name, until the deserializer fills the fields.
        this(CMotionSyncSettingId.Companion.getNotInitialized(), "");
    }

    public CMotionSyncSettingSource(CMotionSyncSettingId id, String name) {
        this.id = id;
        this.name = name;
    }

    public CMotionSyncSettingId getId() {
        return id;
    }

    public void setId(CMotionSyncSettingId id) {
        this.id = id;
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

    public MotionSyncPostProcSetting getPostProcSetting() {
        return postProcSetting;
    }

    public void setPostProcSetting(MotionSyncPostProcSetting postProcSetting) {
        this.postProcSetting = postProcSetting;
    }

    /** Whether the setting can be used to analyse audio: see {@link #checkConsistency()}. */
    public boolean checkReadyForAnalyze() {
        return checkConsistency().isVerified();
    }

    /**
     * Checks that the setting can be run by its analysis: model parameters to drive, one item
     * per audio feature, items of a kind the analysis supports whose details name only mapped
     * parameters, and post-processing values in their ranges. The first problem found is reported.
     */
    public ConsistencyInfo checkConsistency() {
        // The checks run in this order, and the first failure is returned, so a mapping with no
        // model parameters reports only that.
        if (mapping.getCubismParameters().isEmpty()) return failed(ConsistencyType.MAPPING_EMPTY_PARAMETER);
        // Equal counts, together with every audio id being a key in the next loop, mean the keys
        // are exactly the audio ids, as long as those ids are distinct.
        if (mapping.getMappingMap().size() != mapping.getAudioParameters().size()) {
            return failed(ConsistencyType.MAPPING_NUMBER_NOT_MATCHED);
        }
        for (SyncAudioParam audio : mapping.getAudioParameters()) {
            if (!mapping.getMappingMap().containsKey(audio.getAudioId())) return failed(ConsistencyType.MAPPING_INPUT_NOT_MATCHED);
        }
        Set<String> parameterIds = new HashSet<>();
        // Details may name only these ids.
        for (SyncCubismParam param : mapping.getCubismParameters()) parameterIds.add(param.getParameterId());
        for (MotionSyncMappingSetting.MappingItem item : mapping.getMappingMap().values()) {
            // The CRI analysis gives shapes only.
            if (item.getType() != SettingType.Shape) return failed(ConsistencyType.ANALYSIS_TYPE_NOT_MATCHED);
            for (Map.Entry<String, AMappingDetail> e : item.getDetails().entrySet()) {
                if (!parameterIds.contains(e.getKey())) return failed(ConsistencyType.MAPPING_OUTPUT_NOT_MATCHED);
                // A null detail fails here too, because instanceof is false for null.
                if (!(e.getValue() instanceof ShapeMappingDetail)) return failed(ConsistencyType.MAPPING_DETAIL_NOT_MATCHED);
            }
        }
        // The post-processing ranges are checked only after the mapping passes.
        if (!postProcSetting.isBlendValid()) return failed(ConsistencyType.BLEND_RATIO_INCORRECT);
        if (!postProcSetting.isSmoothValid()) return failed(ConsistencyType.SMOOTH_AMOUNT_INCORRECT);
        if (!postProcSetting.isSampleRateValid()) return failed(ConsistencyType.SAMPLE_RATE_INCORRECT);
        return new ConsistencyInfo(true, ConsistencyType.MATCHED);
    }

    private static ConsistencyInfo failed(ConsistencyType type) {
        return new ConsistencyInfo(false, type);
    }

    /** Renames the mapped parameter [from] to [to]. */
    public void replaceParameterId(CParameterId from, CParameterId to) {
        mapping.replaceParameterId(from.getIdString(), to.getIdString());
    }

    /** A copy that shares nothing with this setting; the id stays for the caller to change. */
    public CMotionSyncSettingSource createCopy() {
        // DUPLICATE mode; the copy keeps this id and name.
        return deepCopy(new CopyParam(CopyParam.CopyMode.DUPLICATE, false));
    }

    @Override
    public CMotionSyncSettingSource deepCopy(CopyParam param) {
        CMotionSyncSettingSource copy = new CMotionSyncSettingSource(id, name);
        copy.reinit(this, param);
        return copy;
    }

    @Override
    public void reinit(ICopyable source, CopyParam param) {
        // Any other ICopyable is rejected with IllegalStateException.
        if (!(source instanceof CMotionSyncSettingSource)) {
            throw new IllegalStateException("reinit type mismatch : " + source);
        }
        CMotionSyncSettingSource s = (CMotionSyncSettingSource) source;
        id = s.id;
        name = s.name;
        // The mapping and the post-processing are deep-copied, so editing the copy leaves this
        // setting unchanged.
        mapping = s.mapping.deepCopy(param);
        postProcSetting = s.postProcSetting.deepCopy(param);
        presetId = s.presetId;
    }

    public String getPresetId() {
        return presetId;
    }

    public void setPresetId(String presetId) {
        this.presetId = presetId;
    }

    @Override
    public String toString() {
        // Returns the name only.
        return name;
    }
}
