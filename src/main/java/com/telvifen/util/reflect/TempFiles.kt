/*
 * Builds a path under the relative .tmp/test directory, passes it to FileUtil.createDirectories,
 * and returns FileUtil's normalized form.
 */
package com.telvifen.util.reflect

import com.telvifen.util.FileUtil
import java.io.File

object TempFiles {

    fun tempFile(s: String): File {
        val file = File(".tmp/test", s)
        FileUtil.instance.createDirectories(file)
        return FileUtil.instance.normalize(file)
    }
}
