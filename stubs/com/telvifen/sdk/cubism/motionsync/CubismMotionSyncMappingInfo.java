// Stand-in for the native motion-sync engine binding, which is not part of this build.
package com.telvifen.sdk.cubism.motionsync;

/**
 * What one audio feature does to the parameters: the target of each parameter (NaN where the
 * feature leaves a parameter alone), the scale of the feature and whether it is used.
 */
public final class CubismMotionSyncMappingInfo {

    private final String audioParameterId;
    private final String[] modelParameterIds;
    private final float[] modelParameterValues;
    private final float scale;
    private final boolean enabled;

    public CubismMotionSyncMappingInfo(String audioParameterId, String[] modelParameterIds, float[] modelParameterValues,
                                       float scale, boolean enabled) {
        this.audioParameterId = audioParameterId;
        this.modelParameterIds = modelParameterIds;
        this.modelParameterValues = modelParameterValues;
        this.scale = scale;
        this.enabled = enabled;
    }

    public String getAudioParameterId() {
        return audioParameterId;
    }

    public String[] getModelParameterIds() {
        return modelParameterIds;
    }

    public float[] getModelParameterValues() {
        return modelParameterValues;
    }

    public float getScale() {
        return scale;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
