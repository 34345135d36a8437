package com.telvifen.cubism

import com.telvifen.util.ResourceUtils
import java.io.File

/**
 * アプリケーションのファイルと文言。
 */
object CubismApp {
    /** The settings of the automatic mesh generation (their folder holds the presets). */
    fun autoMeshFile(): File = File(ResourceUtils.getDataDir(), "autoMesh" + File.separator + "autoMeshSetting.xml")

    /**
     * The nested objects only give callers the path CubismApp.Env.Product; they hold no state.
     */
    object Env {
        object Product {
            /** A text taken out of the code into this accessor: not restored, it stays empty. */
            fun getDisplayName(): String = ""
        }
    }
}
