/*
 * Resolves resource paths to URLs by first trying the directories supplied by the functions
 * registered in preferentialImagePaths, and then falling back to ResourceUrls relative to this
 * class. Only paths that start with "image/" (in any letter case) go through the registered
 * directories; any other path goes straight to the fallback. getResourceOrNull caches each hit as
 * a soft reference keyed by the requested path. load skips that cache and throws
 * IllegalStateException, while getResource throws FileNotFoundException. The theme methods only
 * add the "image/" prefix.
 */
package res

import com.telvifen.serialize.DontObfuscate
import com.telvifen.util.ResourceUrls
import java.io.FileNotFoundException
import java.lang.ref.SoftReference
import java.net.URL
import java.util.LinkedHashMap
import java.util.concurrent.ConcurrentHashMap

/**
 * 外部リソースアクセス用クラス
 */
@DontObfuscate
object Core_Res {
    private val isSearchCommonImageDir = true
    private val isSearchExtraDir = true

    /**
     * Each function receives the full requested path, including "image/", and returns a directory
     * to search, or an empty string to skip that entry; the LinkedHashMap's insertion order is the
     * search order, and the first match wins.
     */
    val preferentialImagePaths: LinkedHashMap<String, (String) -> String> = LinkedHashMap()

    private const val targetImagePath = "image/"

    /**
     * Soft references let the garbage collector drop cached URLs under memory pressure, and a
     * cleared entry is simply resolved again; lookups that find nothing are never stored.
     */
    private val resourceFileUrlCache = ConcurrentHashMap<String, SoftReference<URL>>()

    /**
     * パスからURLを取得する
     */
    fun load(path: String): URL {
        // This resolves on every call without reading or filling the cache.
        val resorceFromPreferentialImagePaths: URL? = this.getResorceFromPreferentialImagePaths(path)
        return resorceFromPreferentialImagePaths
            ?: throw IllegalStateException("file not found : $path @" + Core_Res::class.java)
    }

    /**
     * リソースを取得する
     * @param path ファイルパス
     * @return 取得したリソース
     * @throws FileNotFoundException ファイルがなくロードに失敗した場合
     */
    fun getResource(path: String): URL {
        val url = getResourceOrNull(path)
        return url ?: throw FileNotFoundException("Core_Res.getResource : file not found : {$path}")
    }

    /**
     * リソースを取得する
     * @param path ファイルパス
     * @return 取得したリソース。存在しない場合はnull
     */
    fun getResourceOrNull(path: String): URL? {
        var url = resourceFileUrlCache[path]?.get()
        if (url == null) {
            // On a miss this returns null before caching, so a missing path is searched again on
            // every call.
            url = getResorceFromPreferentialImagePaths(path) ?: return null
            resourceFileUrlCache[path] = SoftReference(url)
        }
        return resourceFileUrlCache[path]!!.get()!!
    }

    /**
     * 追加されたURL設定を優先してリソースのURLを返す
     * @param path  求めるリソースの名前。
     * @return 取得したURL。 存在しなければ、 nullを返す。
     */
    private fun getResorceFromPreferentialImagePaths(path: String): URL? {

        // パスの正当性チェック
        if (path.indexOf("//") >= 0) {
            // A path containing "//" is only printed; the lookup still runs with that path
            // unchanged.
            val errMsg = "Cubism3_Res : wrong path format : $path"
            println(errMsg)
        }

        var targetImageName = path

        var findResource: URL? = null
        findResource = findInPreferentialPaths(targetImagePath, "/", targetImageName)
        if (findResource == null) {
            findResource = ResourceUrls.getResourceUrl(Core_Res::class.java, targetImageName)
        }

        return findResource
    }

    fun getThemeResource(relativePath: String): URL {
        return getResource(targetImagePath + relativePath)
    }

    fun getThemeResourceOrNull(relativePath: String): URL? {
        return getResourceOrNull(targetImagePath + relativePath)
    }

    /**
     * 優先パスの設定からリソースを探す
     * @param targetPrefix 対象とするパスの接頭辞
     * @param separator 区切り文字
     * @param path 対象のパス
     * @return 見つけたらURL、無ければnull
     */
    private fun findInPreferentialPaths(
        targetPrefix: String, separator: String, path: String
    ): URL? {
        var targetImageName = path
        // The prefix test ignores case, so "Image/x.png" also qualifies, and the next line strips
        // the six prefix characters whatever their case.
        if (!targetImageName.startsWith(targetPrefix, true)) {
            return null
        }
        targetImageName = targetImageName.substring(targetPrefix.length)
        for (entry in this.preferentialImagePaths.entries) {
            val path1 = entry.value(path)
            // An empty result means that entry does not apply to this path, so no lookup is made
            // for it.
            if (path1 != "") {
                val findResouce = ResourceUrls.getResourceUrl(Core_Res::class.java, "$path1$separator$targetImageName")
                if (findResouce != null) {
                    return findResouce
                }
            }
        }
        return null
    }
}
