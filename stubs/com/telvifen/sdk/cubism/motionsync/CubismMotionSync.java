// Stand-in for the native motion-sync engine binding, which is not part of this build: no engine
// can be installed, so {@link #getEngine} finds none and callers take their "engine not available"
// paths.
package com.telvifen.sdk.cubism.motionsync;

/** Installs, finds and releases the native motion-sync engines. */
public final class CubismMotionSync {

    private CubismMotionSync() {
    }

    /**
     * Loads the engine library at [path].
     *
     * @throws IllegalStateException always: this build has no native motion-sync engine
     */
    public static void installEngine(String path) {
        throw new IllegalStateException("motion-sync engine not installed, no native engine support: " + path);
    }

    /** The installed engine of [type]; null, as none can be installed. */
    public static CubismMotionSyncEngineCRI getEngine(EngineType type) {
        return null;
    }

    /** Releases [engine]; as no engine is ever installed, there is nothing to release. */
    public static void releaseEngine(CubismMotionSyncEngineCRI engine, boolean force) {
    }
}
