/*
 * Finds a class's compiled .class file, or its source file under the source folders of the working
 * directory, and opens source files in the desktop's editor, logging anything that cannot be
 * opened. locate, open, openSource, openInIde and openSourceInIde all end in openClassFile.
 * dumpObject instead puts an object into the ObjectViewer and shows the debug frame.
 */
package com.telvifen.util.debug

import com.telvifen.util.debug.objectviewer.ObjectViewer
import com.telvifen.util.log.AppLogger
import java.awt.Desktop
import java.io.File

/**
 * 開発用: クラスファイル・ソースファイルを探し、開く。
 * ソースは作業ディレクトリのソースフォルダ (src/main/java など) から探す。
 */
object ClassFileLocator {
    val instance get() = this

    /**
     * Recomputed on each access against the current working directory and limited to folders that
     * exist; roots are searched in this order.
     */
    private val sourceRoots: List<File>
        get() = listOf("src/main/java", "src/main/kotlin", "src/main/resources", "pending", "src")
            .map { File(it).absoluteFile }.filter { it.isDirectory }

    /** 実行中のクラス [className] の .class ファイル。jar 内などファイルでなければ null */
    fun findClassFile(className: String): File? {
        val url = ClassFileLocator::class.java.classLoader
            ?.getResource(className.replace('.', '/') + ".class") ?: return null
        // A class loaded from a jar has a jar: URL, which cannot be turned into a File.
        if (url.protocol != "file") return null
        return File(url.toURI())
    }

    /** ソースフォルダの中から名前が [name] のファイルを探す */
    fun findFile(name: String): File? {
        for (root in sourceRoots) {
            // Each root is walked depth-first, and the first root with a match wins, so an earlier
            // root shadows files of the same name in later ones.
            root.walkTopDown().firstOrNull { it.isFile && it.name == name }?.let { return it }
        }
        return null
    }

    /** [clazz] (入れ子なら一番外側のクラス) のソースファイル */
    fun findSourceFile(clazz: Class<*>): File? {
        var outer = clazz
        while (outer.enclosingClass != null) outer = outer.enclosingClass
        // Example: com.a.B, reached from com.a.B$Inner, becomes com/a/B and is tried as
        // com/a/B.kt, then com/a/B.java, in each root in turn.
        val base = outer.name.substringBefore('$').replace('.', '/')
        for (root in sourceRoots) {
            for (ext in listOf(".kt", ".java")) {
                val f = File(root, base + ext)
                if (f.isFile) return f
            }
        }
        return null
    }

    /** [file] を既定のアプリ (エディタ) で開く */
    fun openFile(file: File) {
        try {
            val desktop = Desktop.getDesktop()
            // EDIT is used where the desktop supports it; otherwise the file goes to its default
            // app.
            if (desktop.isSupported(Desktop.Action.EDIT)) desktop.edit(file) else desktop.open(file)
        } catch (e: Exception) {
            // Any failure, including a platform with no Desktop support, is only logged.
            AppLogger.warn("cannot open file : $file ($e)")
        }
    }

    /** [clazz] のソースファイルを開く。見つからなければログに出す */
    fun openClassFile(clazz: Class<*>) {
        val file = findSourceFile(clazz)
        if (file == null) {
            AppLogger.warn("source file not found : ${clazz.name}")
            return
        }
        openFile(file)
    }

    fun locate(clazz: Class<*>) = openClassFile(clazz)

    /** [obj] のクラス ([obj] がクラスならそれ自身) のソースを開く */
    fun open(obj: Any) = openClassFile(obj as? Class<*> ?: obj.javaClass)

    fun openSource(obj: Any) = open(obj)

    fun openInIde(obj: Any) = open(obj)

    fun openSourceInIde(obj: Any) = open(obj)

    /** [obj] をオブジェクトビューアに載せてデバッグウィンドウを開く */
    fun dumpObject(obj: Any) {
        val viewer = ObjectViewer.getInstance()
        viewer.putEntry(obj.javaClass.simpleName, obj)
        viewer.refreshSelection()
        DebugFrame.show()
    }

    /**
     * The Class object itself is dumped, not an instance of it.
     */
    fun openDebugFrame(clazz: Class<*>) = dumpObject(clazz)
}
