package jp.lanlanex.util

import java.io.FileNotFoundException
import java.io.IOException
import java.net.URL

/**
 * Resources found relative to an anchor (a class, or an object whose class is the anchor, such
 * as the res.* resource holders) and read from URLs.
 */
object UtURL {
    val instance get() = this

    /**
     * A Class is used as it is, and any other object stands for its runtime class.
     * Class.getResource resolves a path without a leading '/' against the class's package.
     */
    private fun anchorClass(anchor: Any): Class<*> = anchor as? Class<*> ?: anchor.javaClass

    /** The resource [path] beside the anchor's class; a missing one throws FileNotFoundException. */
    @JvmStatic
    fun getResource(anchor: Any, path: String): URL =
        anchorClass(anchor).getResource(path) ?: throw FileNotFoundException("resource not found : $path @ ${anchorClass(anchor).name}")

    /** The resource [path] beside the anchor's class, or [fallback] when there is none. */
    @JvmStatic
    fun getResource(anchor: Any, path: String, fallback: URL?): URL? = anchorClass(anchor).getResource(path) ?: fallback

    @JvmStatic
    @Throws(IOException::class)
    fun readText(url: URL, charset: String): String = ColorText.fetch(url, charset)

    /** All bytes at the URL. */
    @JvmStatic
    @Throws(IOException::class)
    fun getData(url: URL): ByteArray = url.openStream().use { it.readBytes() }

    /** The URL of the folder holding [url] (for a folder URL, its parent folder). */
    @JvmStatic
    fun getParentURL(url: URL): URL? = try {
        // Example: "file:/a/b/c.txt" gives "file:/a/b/", and "file:/a/b/" gives "file:/a/".
        URL(url, if (url.path.endsWith("/")) ".." else ".")
    } catch (e: Exception) {
        // A URL the constructor refuses gives null instead of an exception.
        null
    }
}
