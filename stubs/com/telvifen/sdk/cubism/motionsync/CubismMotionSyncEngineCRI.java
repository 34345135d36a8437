// Stand-in for the native motion-sync engine binding, which is not part of this build. No
// instance is ever made ({@link CubismMotionSync#getEngine} finds none).
package com.telvifen.sdk.cubism.motionsync;

/** The CRI motion-sync engine. */
public final class CubismMotionSyncEngineCRI {

    private final String name;
    private final String version;

    private CubismMotionSyncEngineCRI(String name, String version) {
        this.name = name;
        this.version = version;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    /**
     * A processor that analyses audio at [sampleRate] samples per second into the parameter
     * values of [mappings].
     *
     * @throws IllegalStateException always: there is no native engine to analyse with
     */
    public CubismMotionSyncProcessorCRI createProcessor(CubismMotionSyncMappingInfo[] mappings, int sampleRate) {
        throw new IllegalStateException("no native motion-sync engine");
    }
}
