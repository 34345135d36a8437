/*
 * Walks the current thread's stack to find the first frame outside a given class and the classes
 * nested in it. It also finds the nearest superclass shared by a list of classes. The stack walker
 * keeps class references, so frames can be filtered by their declaring class. The finder's own
 * frames are always skipped.
 */
package com.telvifen.util.reflect

/**
 * 呼び出し元クラスの検索と、クラス群の共通の親クラスの検索
 */
object CallerFinder {
    val instance get() = this

    private val walker = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE)

    /**
     * The first class on the current stack that is neither [excluded] (or a class nested in it)
     * nor this finder.
     */
    fun findCallerClass(excluded: Class<*>): Class<*>? = walker.walk { frames ->
        frames.map { it.declaringClass }
            .filter { it != CallerFinder::class.java && !isSameOrNested(it, excluded) }
            .findFirst().orElse(null)
    }

    fun findCaller(excluded: Class<*>): Class<*>? = findCallerClass(excluded)

    fun getFirstCallerExcludingThisClassSillyVersion(excluded: Class<*>): Class<*>? = findCallerClass(excluded)

    /** イベントの発生元などに使う既定の呼び出し元 (見つからなければこのクラス) */
    fun findDefaultCaller(): Any = walker.walk { frames ->
        frames.map { it.declaringClass }
            .filter { it != CallerFinder::class.java && !it.name.startsWith("com.telvifen.ui.event.") }
            .findFirst().orElse(CallerFinder::class.java)
    }

    /** 全クラスに共通する最も近い親クラス ([Object] しかなければ null) */
    fun findValidParent(classes: List<Class<*>>): Class<*>? {
        // Object counts as no useful parent, so it gives null, the same as an empty list.
        val common = findCommonSuperClass(classes) ?: return null
        return if (common == Any::class.java) null else common
    }

    /** 全クラスに共通する最も近い親クラス。空なら null */
    fun findCommonSuperClass(classes: List<Class<*>>): Class<*>? {
        // Starts from the first class and climbs its superclasses until each class in turn is
        // assignable to it. For example, Integer and Double give Number.
        var common: Class<*> = classes.firstOrNull() ?: return null
        for (c in classes) {
            while (!common.isAssignableFrom(c)) {
                // A null superclass (the class is an interface or a primitive type) ends the
                // search with Object.
                common = common.superclass ?: return Any::class.java
            }
        }
        return common
    }

    /**
     * Follows enclosing classes outward, so nested, inner, local and anonymous classes of outer
     * all match.
     */
    private fun isSameOrNested(c: Class<*>, outer: Class<*>): Boolean {
        var p: Class<*>? = c
        while (p != null) {
            if (p == outer) return true
            p = p.enclosingClass
        }
        return false
    }
}
