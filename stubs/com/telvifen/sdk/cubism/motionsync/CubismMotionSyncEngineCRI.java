// Stand-in for the native motion-sync engine binding, which is not part of this build: an engine
// that works out the mapped parameters from the loudness of the audio (see
// CubismMotionSyncProcessorCRI).
package com.telvifen.sdk.cubism.motionsync;

/** The CRI motion-sync engine. */
public final class CubismMotionSyncEngineCRI {

    CubismMotionSyncEngineCRI() {
    }

    public String getName() {
        return "loudness (stand-in for the CRI engine)";
    }

    /** The version of the native engine; none, as this one stands in for it. */
    public String getVersion() {
        return "none";
    }

    /**
     * A processor that analyses audio at [sampleRate] samples per second into the parameter
     * values of [mappings].
     */
    public CubismMotionSyncProcessorCRI createProcessor(CubismMotionSyncMappingInfo[] mappings, int sampleRate) {
        return new CubismMotionSyncProcessorCRI(mappings, sampleRate);
    }
}
