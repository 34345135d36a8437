/*
 * Keeps one shared list of FileInstance objects and finds them by a linear scan comparing File
 * values. register refuses nothing outright: for an equal File it throws in debug mode, but
 * otherwise only logs and dumps the list, then still adds the instance. unregister removes an
 * instance and then rechecks the remaining list by canonical path.
 */
package com.telvifen.cubism.doc.files

import com.telvifen.cubism.doc.files.instance.FileInstance
import com.telvifen.serialize.NotSerializableClass
import com.telvifen.util.DebugUtil
import com.telvifen.util.log.AppLogger
import java.io.File

/**
 * ファイルに紐付いたFileInstanceを登録し、検索するレジストリ。
 */
@NotSerializableClass
object FileInstanceRegistry {
    /**
     * 登録されているFileInstanceの一覧
     */
    var instances = ArrayList<FileInstance<*>>()
        private set

    /**
     * 指定したファイルに紐付いたFileInstanceが存在するかを返す。
     */
    fun findByFile(file: File?): FileInstance<*>? {
        if (null == file) return null

        return instances.firstOrNull { it.file == file }
    }

    /**
     * 指定したファイルに紐付いたFileInstanceを指定の型で返す。
     */
    fun <Res : FileInstance<*>> findTypedByFile(file: File?): Res? {
        if (null == file) return null

        // Returns the first entry whose File is equal, cast to Res. Returns null when file is null
        // or nothing matches.
        return instances.firstOrNull { it.file == file } as? Res
    }

    fun register(instance: FileInstance<*>) {
        // 同じファイルのインスタンスが既に登録されている場合
        if (instances.any { it.file == instance.file }) {
            // デバッグ時以外は例外を出さずにログを出力する
            if (!DebugUtil.isDebugMode()) {
                AppLogger.error("file instance for [" + instance.file + "] already exists")

                // レジストリ一覧を出力
                dump("file instance for [" + instance.file + "] already exists")
            } else {
                // 例外出す
                throw IllegalStateException("illegal_state : ")
            }
        }
        // Also reached after a logged duplicate outside debug mode, so the list may then hold two
        // entries for one file, and lookups return the earlier one.
        instances.add(instance)
    }

    fun unregister(instance: FileInstance<*>) {
        instances.remove(instance)
        verifyNoDuplicates()
    }

    fun dump(s1: String) {
        AppLogger.debug("-------- $s1 --------")
        for (instance in instances) {
            AppLogger.debug("    $instance")
        }
    }

    fun verifyNoDuplicates() {
        val paths = HashSet<String>()
        for (instance in instances) {
            // Canonical paths catch duplicates that File equality in register misses, such as
            // "x/../a.txt" and "a.txt" in one directory. Every listed instance needs a non-null
            // file here, or !! throws.
            val canonicalPath = instance.file!!.canonicalPath
            if (paths.contains(canonicalPath)) {
                AppLogger.debug("VERIFY ERROR / same file exists : $canonicalPath")
                dump("same file exists : ")
                if (DebugUtil.isDebugMode()) {
                    throw IllegalStateException()
                }
            }
            paths.add(canonicalPath)
        }
    }
}
