// Stand-in for the native motion-sync engine binding, which is not part of this build. It does not
// tell the sounds apart as the native engine does: each window of audio it is given moves the
// mapped parameters by its loudness alone.
package com.telvifen.sdk.cubism.motionsync;

import com.telvifen.cubism.appCtrlImpl.ui.motionSync.data.MotionSyncBakeSetting;
import com.telvifen.cubism.doc.model.motionSync.MotionSyncPostProcSetting;

/** Analyses audio samples into parameter values. */
public final class CubismMotionSyncProcessorCRI {

    private final CubismMotionSyncMappingInfo[] mappings;
    private final int sampleRate;
    private final float[] values;

    CubismMotionSyncProcessorCRI(CubismMotionSyncMappingInfo[] mappings, int sampleRate) {
        this.mappings = mappings;
        this.sampleRate = sampleRate;
        this.values = new float[mappings.length == 0 ? 0 : mappings[0].getModelParameterIds().length];
    }

    public int getSampleRate() {
        return sampleRate;
    }

    /** The parameter values of the last analysis, in the order of the mapped parameters. */
    public float[] getValues() {
        return values;
    }

    /**
     * Analyses [count] samples of [samples] from [offset]: the loudness of the window (its root
     * mean square, 0 for silence) scaled into each parameter's range in the mappings, from 0 to
     * the target farthest from 0 that an enabled audio feature gives it (times the feature's
     * scale). A parameter no enabled feature targets gets NaN.
     */
    public void processAudioInput(float[] samples, int offset, int count, MotionSyncPostProcSetting postProcSetting,
                                  MotionSyncBakeSetting bakeSetting) {
        double sum = 0;
        for (int i = offset; i < offset + count; i++) sum += samples[i] * samples[i];
        float loudness = (float) Math.min(1, Math.sqrt(sum / count));
        for (int p = 0; p < values.length; p++) {
            float target = Float.NaN;
            for (CubismMotionSyncMappingInfo mapping : mappings) {
                float t = mapping.getModelParameterValues()[p] * mapping.getScale();
                if (mapping.isEnabled() && !Float.isNaN(t) && (Float.isNaN(target) || Math.abs(t) > Math.abs(target))) target = t;
            }
            values[p] = loudness * target;
        }
    }

    public void close() {
    }
}
