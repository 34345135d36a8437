package com.telvifen.cubism.doc.webSocket

import com.telvifen.util.ResourceUtils
import com.telvifen.util.log.AppLogger
import java.io.File

/**
 * The tokens issued to external apps, kept in the data folder: an app that registers again with
 * its token is answered at once.
 */
object CExternalAppAuthManager {
    /** token to app uid */
    private val tokens: MutableMap<String, String> by lazy { load() }

    /**
     * Each line holds one token and its uid, separated by a tab.
     */
    private fun file(): File = File(ResourceUtils.getDataDir(), "externalAppTokens.txt")

    private fun load(): MutableMap<String, String> {
        val map = LinkedHashMap<String, String>()
        try {
            val f = file()
            if (f.isFile) for (line in f.readLines()) {
                val parts = line.split('\t')
                // A line without exactly one tab is skipped, so a damaged line costs only that
                // token.
                if (parts.size == 2) map[parts[0]] = parts[1]
            }
        } catch (e: Exception) {
            // If the file cannot be read, the map starts empty and every app is unknown until it
            // registers again.
            AppLogger.warn("external app tokens not read : $e")
        }
        return map
    }

    /**
     * Whether [token] was issued by this editor, to the app [uid] when that is known (the app
     * registered before on the same socket).
     */
    @JvmStatic
    @Synchronized
    fun getAuth(token: String, uid: String?): Boolean {
        val owner = tokens[token] ?: return false
        return uid == null || uid == owner
    }

    /** Keeps [token] as issued to the app [uid]. */
    @JvmStatic
    @Synchronized
    fun register(token: String, uid: String) {
        // This avoids rewriting the file when the pair is already known.
        if (tokens[token] == uid) return
        tokens[token] = uid
        try {
            // The whole map is rewritten each time. If the write fails, the token is kept in
            // memory only.
            file().writeText(tokens.entries.joinToString("") { it.key + "\t" + it.value + "\n" })
        } catch (e: Exception) {
            AppLogger.warn("external app tokens not written : $e")
        }
    }

    /** Forgets every token: every app has to be registered anew. */
    @JvmStatic
    @Synchronized
    fun clear() {
        tokens.clear()
        // Clearing the map first means the token is gone even when the file cannot be deleted.
        file().delete()
    }
}
