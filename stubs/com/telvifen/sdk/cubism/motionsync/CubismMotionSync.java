// Stand-in for the native motion-sync engine binding, which is not part of this build. Its engine
// is written here and needs no library: it is installed from the start, and an engine released is
// installed again by installEngine.
package com.telvifen.sdk.cubism.motionsync;

/** Installs, finds and releases the motion-sync engines. */
public final class CubismMotionSync {

    /** The installed engine; null once released. */
    private static CubismMotionSyncEngineCRI engine = new CubismMotionSyncEngineCRI();

    private CubismMotionSync() {
    }

    /** Installs the engine; [path], the library of a native engine, is not needed. */
    public static void installEngine(String path) {
        if (engine == null) engine = new CubismMotionSyncEngineCRI();
    }

    /** The installed engine of [type]; null when it was released. */
    public static CubismMotionSyncEngineCRI getEngine(EngineType type) {
        return engine;
    }

    /** Releases [engine]: until it is installed again, there is none. */
    public static void releaseEngine(CubismMotionSyncEngineCRI engine, boolean force) {
        if (engine == CubismMotionSync.engine) CubismMotionSync.engine = null;
    }
}
