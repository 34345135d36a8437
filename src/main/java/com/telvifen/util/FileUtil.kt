package com.telvifen.util

import com.telvifen.util.image2.FileWatchEntry
import com.telvifen.util.image2.FileWatcher
import java.io.File
import java.nio.charset.Charset

/**
 * ファイル操作のユーティリティ
 */
object FileUtil {
    val instance get() = this

    /**
     * Makes sure the directory for [file] exists: [file] itself when it is a directory or a name
     * without an extension, otherwise the folder it will be written into.
     */
    fun ensureDirectory(file: File) {
        // A missing "out/img.png" gives "out", and a missing "out/build" gives itself. An existing
        // file gives its parent, and a missing folder name with a dot is treated as a file.
        val dir = if (file.isDirectory || (!file.exists() && !file.name.contains('.'))) file else file.absoluteFile.parentFile
        // A root has no parent, and the result of mkdirs is ignored.
        dir?.mkdirs()
    }

    /** [file] の親フォルダを作成する */
    fun createDirectories(file: File) {
        // absoluteFile gives a bare name such as "a.txt" the working folder as parent, not null.
        file.absoluteFile.parentFile?.mkdirs()
    }

    /** 親フォルダを作成した上で [file] を返す */
    fun prepare(file: File): File {
        createDirectories(file)
        return file
    }

    /** 終了時に削除するファイルとして登録する */
    fun markTemporary(file: File) {
        // The file is removed only on normal JVM termination.
        file.deleteOnExit()
    }

    fun normalize(file: File): File = file.absoluteFile.normalize()

    /**
     * An unknown charset name throws.
     */
    fun readFileText(file: File, charset: String): String = file.readText(Charset.forName(charset))

    fun writeText(file: File, text: String, charset: String) {
        createDirectories(file)
        file.writeText(text, Charset.forName(charset))
    }

    fun writeBytes(file: File, bytes: ByteArray) {
        createDirectories(file)
        file.writeBytes(bytes)
    }

    /**
     * Copies [src] to [dst]; an existing [dst] is replaced only when [overwrite] is true.
     */
    fun copyFile(src: File, dst: File, overwrite: Boolean) {
        // With overwrite false, an existing dst makes copyTo throw FileAlreadyExistsException.
        src.copyTo(dst, overwrite)
    }

    /** ファイルを削除する。フォルダは中身ごと削除する */
    fun delete(file: File): Boolean = file.deleteRecursively()

    /** [dir] 以下の全ファイル（フォルダは除く）を再帰的にたどる */
    fun forEachFile(dir: File, action: (File) -> Unit) {
        dir.walkTopDown().filter { it.isFile }.forEach(action)
    }

    /**
     * Returns a file name in [folder] built from [baseName] and [extension] (".png" etc.). Without
     * [overwrite], a number is appended until the name is free.
     */
    fun makeFileName(folder: File, baseName: String, extension: String, overwrite: Boolean): String {
        // For "shot" and ".png", with shot.png and shot_1.png present, this gives shot_2.png; with
        // overwrite, the plain name is returned unchecked.
        var name = baseName + extension
        var n = 1
        while (!overwrite && File(folder, name).exists()) {
            name = "${baseName}_${n++}$extension"
        }
        return name
    }

    /**
     * Creates an empty file beside [file] to write into before the result replaces [file].
     * [deleteOnExit] also removes it when the application ends.
     */
    fun createTempFile(file: File, deleteOnExit: Boolean): File {
        // The folder is made first, since createTempFile needs it; "data.json" gives
        // "~data_<random>.json" there.
        val dir = file.absoluteFile.parentFile.also { it.mkdirs() }
        val temp = File.createTempFile("~" + file.nameWithoutExtension + "_", "." + file.extension, dir)
        if (deleteOnExit) temp.deleteOnExit()
        return temp
    }

    fun deleteTempFile(file: File?) {
        // A null or missing file is ignored, and the result of delete is not checked.
        if (file != null && file.exists()) file.delete()
    }

    fun getFileName(file: File): String = file.name

    /** 親フォルダの絶対パス */
    fun getParentPath(file: File): String = file.absoluteFile.parent ?: ""

    fun getPathText(file: File): String = file.absolutePath

    fun toPathString(file: File): String = file.absolutePath

    /**
     * The absolute path with "/" separators and without its root ("/" or a drive such as "C:\").
     */
    fun getPathWithoutRoot(file: File): String {
        // "C:\a\b.txt" gives "a/b.txt", and "/home/x" gives "home/x".
        val path = file.absoluteFile.toPath().normalize()
        val root = path.root?.toString() ?: ""
        return path.toString().substring(root.length).replace(File.separatorChar, '/')
    }

    /** [getPathWithoutRoot] をフォルダ名ごとに分けたもの */
    fun getPathSegments(file: File): List<String> = getPathWithoutRoot(file).split('/').filter { it.isNotEmpty() }

    /**
     * The path of [file] relative to the folder of [base] ("/" separators), or null when [file]
     * lies outside that folder.
     */
    fun relativePath(base: File, file: File): String? {
        // base is a file; its folder is the base of the relative path.
        val baseDir = base.absoluteFile.parentFile.toPath().normalize()
        val path = file.absoluteFile.toPath().normalize()
        // Path.startsWith compares whole names, so "/p/bc" is not under "/p/b". For base
        // "/p/doc.txt", "/p/img/a.png" gives "img/a.png".
        if (!path.startsWith(baseDir)) return null
        return baseDir.relativize(path).toString().replace(File.separatorChar, '/')
    }

    /** [file] が変更されるたびに [onChange] を UI スレッドで呼ぶ */
    fun watch(file: File, onChange: () -> Unit): FileWatchEntry? =
        FileWatcher.add(file) { _, _ -> onChange() }

    /** [watch] と同じだが、監視を止められるよう [FileWatchEntry] を渡す */
    fun watchFile(file: File, onChange: (FileWatchEntry) -> Unit): FileWatchEntry? =
        FileWatcher.add(file) { entry, _ -> onChange(entry) }
}
