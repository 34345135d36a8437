package com.telvifen.util

import java.io.File

/** フォルダを開く: shows [dir] in the system's file manager ([FileUtils.openFolder]). */
fun openDirectory(dir: File) = FileUtils.openFolder(dir, false)
