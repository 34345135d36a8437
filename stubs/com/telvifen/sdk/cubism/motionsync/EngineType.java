// Stand-in for the native motion-sync engine binding, which is not part of this build.
package com.telvifen.sdk.cubism.motionsync;

/** The kinds of motion-sync engine. */
public enum EngineType {
    CRI
}
