/*
 * Looks up public methods by class, name and parameter count through reflection. The first lookup
 * for a class scans all of c.methods once and groups them under class/name/count keys. Later
 * lookups for that class only read the map, and an unknown combination yields an empty list.
 */
package com.telvifen.util.reflect

import com.telvifen.type.MultiValueMap
import java.lang.reflect.Method

object MethodCache {
    private var cache = MultiValueMap<String, ArrayList<Method>>()
    private var scannedClasses = HashSet<String>()

    fun clearCache() {
        cache.clear()
        scannedClasses.clear()
    }

    /**
     * E.g. findSetters(user, "name") looks up setName with one parameter under a key like
     * pkg.User/setName/1.
     */
    fun findSetters(o: Any, s: String, i: Int = 1) = findMethods(o, "set${s.capitalize()}", i)
    fun findMethods(o: Any, s: String, i: Int) = collectMethods(o.javaClass, s, i)

    fun collectMethods(c: Class<*>, s: String, i: Int): List<Method> {
        val name = c.name
        val s1 = cacheKey(name, s, i)
        if (cache.containsKey(s1) && cache.get(s1) == null) {
            // キーはあるのに値が消えている場合はキャッシュを作り直す
            clearCache()
        }

        if (!scannedClasses.contains(name)) {
            scannedClasses.add(name)

            for (method in c.methods) {
                val s2 = cacheKey(name, method.name, method.parameterCount)

                if (!cache.containsKey(s2)) {
                    val list = ArrayList<Method>()
                    list.add(method)
                    cache.put(s2, list)
                } else {
                    val list = cache.get(s2)
                    list?.add(method)
                }
            }
        }

        return cache.get(s1) ?: emptyList()
    }

    private fun cacheKey(s: String, s1: String, i: Int): String {
        return "$s/$s1/$i"
    }
}
