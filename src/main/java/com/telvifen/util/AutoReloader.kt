/*
 * Keeps objects whose class file can be found on disk so that, in developer mode, they can be
 * re-initialized when their class is reloaded. Registration stores each object weakly in a
 * per-class list, maps its WeakReference to a callback, and watches the class file. A reload
 * notice for a class queues a delayed UI-thread task that runs the callbacks in that class's list.
 * After a watched file changes, a timer checks whether a reload notice followed and, by the
 * eleventh tick, logs an error or setup guidance.
 */
package com.telvifen.util

import com.telvifen.util.debug.ClassFileLocator
import com.telvifen.util.log.AppLogger
import com.telvifen.util.log.LogHelper
import com.telvifen.util.reflect.CallerFinder
import app.text.Messages
import java.io.File
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.HashMap
import java.util.HashSet
import java.util.WeakHashMap

object AutoReloader {
    val instance get() = this

    private const val delayMsec = 100L

    private val objectsByClass = HashMap<Class<*>, WeakReferenceList<Any>>()
    /**
     * The key is the WeakReference object itself, which compares by identity. The entry stays
     * while the class's list holds that reference, and can be dropped once removeCollected removes
     * it from the list.
     */
    private val reinitFuncs = WeakHashMap<WeakReference<*>, () -> Unit>()
    private val modifiedClasses = HashSet<Class<*>>()
    /**
     * Never cleared, unlike modifiedClasses, so the watcher can tell a class that has been
     * notified before from one that never was.
     */
    private val modifiedClassNames = HashSet<String>()

    /**
     * リロード対象のオブジェクトを登録します。
     * クラスのリロード通知時に reinitFunc が呼ばれます。
     */
    fun addAutoReloadObject2(obj: Any, reinitFunc: () -> Unit) {
        // リロード用機能の有効判定
        function@ if (!DebugUtil.getDeveloperMode()) return
        registerObject(obj, reinitFunc)
    }

    /**
     * クラスのリロードを通知し、そのクラスに登録済みのインスタンスの再初期化処理を実行します。
     * クラスを省略した場合は呼び出し元のクラスを対象にします。
     */
    fun addAutoReloadClass(clazz: Class<*>? = null) {
        // リロード用機能の有効判定
        function@ if (!DebugUtil.getDeveloperMode()) return
        // クラスの取得
        val targetClass = clazz ?: CallerFinder.findCallerClass(AutoReloader::class.java)!!.enclosingClass!!

        // The class that CallerFinder returns must have an enclosing class, or !! throws
        // NullPointerException. From a companion object this is the outer class, which matches
        // objects registered under their own class.
        scheduleClassReload(targetClass)
    }

    /** [addAutoReloadObject2] の別名 */
    fun addAutoReloadObject(obj: Any, reinitFunc: () -> Unit) = addAutoReloadObject2(obj, reinitFunc)

    /** 呼び出し元のクラスのリロードを通知する ([addAutoReloadClass]) */
    fun reload() = addAutoReloadClass()

    /** 登録済みのすべてのクラスのリロードを通知する */
    fun reloadAll() {
        if (!DebugUtil.getDeveloperMode()) return
        objectsByClass.keys.toList().forEach { scheduleClassReload(it) }
    }

    private fun scheduleClassReload(clazz: Class<*>) {
        try {
            val references = objectsByClass[clazz]
            // Both sets are updated before the null check, and they are what the file-watch timer
            // in registerObject checks.
            modifiedClasses.add(clazz)
            modifiedClassNames.add(clazz.name)
            if (references == null) {
                AppLogger.error("Class is not added : $clazz")
            } else {
                // 遅延してから登録済みインスタンスの再初期化処理を実行する
                UiThreads.invokeLaterOnce(
                    delayMsec,
                    "uujrebel:${clazz.name}", true
                ) {
                    for (reference in references) {
                        // Each callback has its own try, so one failing object does not stop the
                        // rest from being re-initialized.
                        try {
                            val reinitFunc = reinitFuncs[reference]
                            // invoke() returns Unit, so the elvis branch runs only when no
                            // callback is stored for this reference.
                            reinitFunc?.invoke() ?: AppLogger.error("reinitFunc is null : ${clazz.name}")
                        } catch (e: NullPointerException) {
                            AppLogger.error(Messages.identity("再初期化時に NullPointerException が発生しました。REINIT_FUNC_DELAY_MSECを大きくすることで回避できる可能性があります"))
                            e.printStackTrace()
                        } catch (t: Throwable) {
                            t.printStackTrace()
                        }
                    }
                }
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    private fun registerObject(
            obj: Any,
            reinitFunc: () -> Unit
    ) {
        val clazz = obj.javaClass
        val className = clazz.name
        val file = ClassFileLocator.findClassFile(className)
        if (file == null) {
            AppLogger.debug("class file not found : " + clazz)
            return
        }
        AppLogger.trace("class file found : " + file.absolutePath)

        //クラスファイルと同じディレクトリにロックファイルを作成
        val touchFile = File(file.parentFile, ".l2d_lockfile")
        // Created once per class-file directory and deleted at JVM exit; an IOException from
        // createNewFile propagates to the caller.
        if (!touchFile.exists()) {
            touchFile.createNewFile()
            touchFile.deleteOnExit()
        }

        var references = objectsByClass[clazz]
        if (references == null) {
            references = WeakReferenceList()
            objectsByClass.put(clazz, references)
        }
        // GCされたオブジェクトは除去
        references.removeCollected()
        // 重複するオブジェクトの登録を避ける
        if (references.containsObject(obj)) {
            AppLogger.trace("skipped adding to addAutoReloadObject() : $obj")
            return
        }
        // The same WeakReference goes into the list and into reinitFuncs, which is how the reload
        // task finds this callback.
        val reference = WeakReference(obj)
        references.add(reference)
        reinitFuncs[reference] = reinitFunc
        AppLogger.trace("adding to addAutoReloadObject() : $obj / (${obj.javaClass})")

        // UUJRebel.reloaded() が呼ばれなかった場合の案内を出力する
        fun logHelp(className: String) {
            LogHelper.log(
                """
                |${className} の JRebelリロード時のUUJRebel.reloaded()が発生しませんでした。
                |UUJRebel.reloaded() が呼ばれるように実装されていない可能性があります
                |
                |${className} のインスタンスを自動リロード対象に登録した場合は、以下のように JRebelリロード後の処理を登録する必要があります
                |
                |class ${className} {
                |
                |    companion object{
                |
                |        /** __rebelReload() はリロード時にJRebel側から自動的に呼ばれるstaticメソッド */
                |        @JvmStatic fun __rebelReload() = UUJRebel.reloaded()
                |    }
                |}
            """.trimMargin()
            )
        }

        // クラスファイルを監視し、変更された場合に実行する
        FileUtil.watchFile(file) { listener ->
            modifiedClasses.remove(clazz)
            AppLogger.trace("class modified : $file")
            // 一定間隔でリロードが通知されたかを確認する
            var tickCount = 0
            // Each tick stops the timer and the file watch once the object is collected, and stops
            // the timer once scheduleClassReload has put the class back into modifiedClasses.
            UiThreads.startCountedTimer(500, 15) { timer ->
                val target = reference.get()
                if (target == null) {
                    timer.stop()
                    listener.stopWatching()
                } else {
                    target.toString()
                }

                if (modifiedClasses.contains(clazz)) {
                    timer.stop()
                }

                // On the eleventh tick, a class seen in modifiedClassNames gets an error, and one
                // never notified gets the setup text from logHelp.
                if (++tickCount > 10) {
                    val simpleClassName = clazz.simpleName
                    if(clazz.name in modifiedClassNames) {
                        AppLogger.error(Messages.identity("何らかの理由で、${simpleClassName} の更新が正常に動作していません( __rebelReload()からUUJRebel.reloaded()の呼び出しが検出出来ませんでした) "))
                    } else {
                        logHelp(simpleClassName)
                    }
                    timer.stop()
                }
            }
        }
    }

    class WeakReferenceList<T> : ArrayList<WeakReference<T>>() {

        fun removeCollected() {
            val iterator = iterator()
            while (iterator.hasNext()) {
                if (iterator.next().get() == null) iterator.remove()
            }
        }

        /**
         * Compares referents with ==, so an object equal to a registered one counts as a
         * duplicate; collected entries never match.
         */
        fun containsObject(obj: T): Boolean {
            for (ref in this) {
                if (ref.get() == obj) return true
            }
            return false
        }
    }

    /** クラスのリロード後に呼ばれ、呼び出し元のクラスの登録済みインスタンスを再初期化する ([addAutoReloadClass]) */
    fun tryReInstance() = addAutoReloadClass()
}
