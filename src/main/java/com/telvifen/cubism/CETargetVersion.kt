package com.telvifen.cubism

/**
 * 書き出し先 (ターゲット) のバージョン。
 */
class CETargetVersion private constructor() {

    /**
     * The runtime version a model is made for; a later version supports every feature of an
     * earlier one ([getVersionNo] orders them). [CUBISM_LATEST_NO_SDK] is for output that needs no
     * runtime (pictures, video) and allows every feature.
     */
    enum class Version(private val versionNo: Int, private val label: String) {
        /**
         * 0 is below every real version.
         */
        UNSELECTED(0, "-"),
        /**
         * versionNo is major * 10000 + minor * 100, so 4.2 is 40200 and 5.3 is 50300. Versions
         * compare by it.
         */
        CUBISM_3_0(30000, "3.0"),
        CUBISM_3_3(30300, "3.3"),
        CUBISM_4_0(40000, "4.0"),
        CUBISM_4_2(40200, "4.2"),
        CUBISM_5_0(50000, "5.0"),
        CUBISM_5_3(50300, "5.3"),
        /**
         * Int.MAX_VALUE lies above every version, so any feature check passes. Its label is empty.
         */
        CUBISM_LATEST_NO_SDK(Int.MAX_VALUE, "");

        fun getVersionNo(): Int = versionNo

        /** Whether output for this version needs no runtime. */
        fun isSdkIndependent(): Boolean = this == CUBISM_LATEST_NO_SDK

        override fun toString(): String = label

        /**
         * all lists the entries in declaration order, which is ascending by versionNo, so a new
         * version goes in at its place by number.
         */
        companion object {
            /** Every version, in order (the choices of the target version box). */
            fun all(): List<Version> = values().toList()
        }
    }

    /** The names the callers give the model target versions. */
    object Versions {
        /**
         * Lets callers reach the object as Versions.instance.
         */
        val instance get() = this
        val CUBISM_LATEST_NO_SDK = Version.CUBISM_LATEST_NO_SDK

        /** The latest version a runtime exists for. */
        fun latest(): Version = Version.CUBISM_5_3
    }

    object Type {
        val CUBISM_LATEST_NO_SDK = Version.CUBISM_LATEST_NO_SDK
    }

    object TargetVersion {
        val CUBISM_5_0 = Version.CUBISM_5_0
    }

    /** What an animation (scene) is made for. */
    enum class Animation {
        UNSELECTED,
        FOR_SDK,
        FOR_UNITY_SDK,
        FOR_MOVIE,
        FOR_AE_PLUGIN
    }
}
