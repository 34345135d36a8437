/*
 * Works out where the JNA native libraries sit under the application base directory, using
 * "libs/thirdparty/jna" in development and "lib/jna" otherwise. On Windows it points JNA at the
 * "win32-x86-64" subfolder through system properties. These properties only take effect if set
 * before JNA's Native class first loads.
 */
package com.telvifen.cubism.platform.windows

import com.telvifen.util.DebugUtil
import com.telvifen.util.ResourceUtils
import java.nio.file.Path
import java.nio.file.Paths

/**
 * ネイティブライブラリのパス設定
 */
internal object NativeLibraryPaths {

    /**
     * JNAライブラリのパスを設定
     */
    fun configureJnaPath() {
        val jnaLibPath: Path
        if (DebugUtil.getCubismDevelopment()) {
            // 開発時
            jnaLibPath = Paths.get(ResourceUtils.getAppBaseDir().toString(), "libs", "thirdparty", "jna")
        } else {
            jnaLibPath = Paths.get(ResourceUtils.getAppBaseDir().toString(), "lib", "jna")
        }

        if (isEnabled()) {
            // Windows 64bit JNA Library Path
            val jnaLibPath32 = Paths.get(jnaLibPath.toString(), "win32-x86-64")
            val jnaDll32Path = jnaLibPath32.toFile()
            // If the folder is missing, nothing is set and JNA keeps its default lookup.
            if (jnaDll32Path.exists()) {
                // JNA ライブラリが見つかった場合、jna.boot.library.path を設定する
                System.setProperty("jna.nounpack", "true")
                System.setProperty("jna.boot.library.path", jnaDll32Path.absolutePath)
            }
        }
    }

    /**
     * @return Windowsの場合有効
     */
    fun isEnabled(): Boolean = ResourceUtils.isWindows

}
