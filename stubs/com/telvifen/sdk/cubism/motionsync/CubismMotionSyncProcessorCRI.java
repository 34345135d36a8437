// Stand-in for the native motion-sync engine binding, which is not part of this build. No
// instance is ever made (the engine stand-in creates no processor).
package com.telvifen.sdk.cubism.motionsync;

import com.telvifen.cubism.appCtrlImpl.ui.motionSync.data.MotionSyncBakeSetting;
import com.telvifen.cubism.doc.model.motionSync.MotionSyncPostProcSetting;

/** Analyses audio samples into parameter values. */
public final class CubismMotionSyncProcessorCRI {

    private final int sampleRate;
    private final float[] values;

    private CubismMotionSyncProcessorCRI(int sampleRate, int parameterCount) {
        this.sampleRate = sampleRate;
        this.values = new float[parameterCount];
    }

    public int getSampleRate() {
        return sampleRate;
    }

    /** The parameter values of the last analysis, in the order of the mapped parameters. */
    public float[] getValues() {
        return values;
    }

    /**
     * Analyses [count] samples of [samples] from [offset].
     *
     * @throws IllegalStateException always: there is no native engine to analyse with
     */
    public void processAudioInput(float[] samples, int offset, int count, MotionSyncPostProcSetting postProcSetting,
                                  MotionSyncBakeSetting bakeSetting) {
        throw new IllegalStateException("no native motion-sync engine");
    }

    public void close() {
    }
}
