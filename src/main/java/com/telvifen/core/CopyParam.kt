/*
 * Carries the state of one deep copy or reinit: the mode (duplicate or backup), a map from source
 * objects to their copies, a GUID map, an id registry and a queue of post-process actions. A
 * top-level copy is wrapped in runWithPostProcess or execute, and code inside it may queue actions
 * that run after the copy returns, even if it throws. A disabled instance, like the shared
 * duplicateParam and backupParam, returns null from the map getters and getResolver. In developer
 * mode the copy map throws when a key is remapped to a different value.
 */
package com.telvifen.core

import com.telvifen.core.id.DefaultIdRegistry
import com.telvifen.core.id.IdManager
import com.telvifen.type.CArrayList
import com.telvifen.type.CExtensionGuid
import com.telvifen.type.CFormGuid
import com.telvifen.type.Guid
import com.telvifen.util.DebugUtil
import com.telvifen.util.UiThreads
import com.telvifen.util.collections.DoubleKeyHashMap
import com.telvifen.util.log.AppLogger
import app.text.Messages

/** Deep copy / reinit の引き数用のクラス */
open class CopyParam {

    val idForClass: HashSet<Class<*>> = HashSet()

    private val mode: CopyMode

    private var disabled: Boolean = false

    // 以下のマップは disabled の場合は null を返す
    val copiedObjects: Map<Any, Any>? = HashMap()
        get() = if (disabled) null else field

    /**
     * Backed by OldNewMap for the developer-mode checks; copiedValues and getCopiedValues expose
     * this same map as mutable.
     */
    val oldNewMap: Map<Any, Any>? = OldNewMap<Any, Any>()
        get() = if (disabled) null else field

    val guidMap: DoubleKeyHashMap<Any, Guid, Guid>? = DoubleKeyHashMap()
        get() = if (disabled) null else field

    val guideMessage = Messages["外部のGuid参照の取得はPost Processで行う必要があります @CopyParam # getReferenceGuid() "]

    open val parent: CopyParam = this

    private val idResolver: IdManager? = DefaultIdRegistry()

    /**
     * Null when disabled, and getIdResolver then returns a new empty DefaultIdRegistry on every
     * call, so nothing registered there is kept.
     */
    fun getResolver() = if (disabled) null else idResolver

    /** The id registry of the copy (an empty one while ids are not resolved). */
    fun getIdResolver(): IdManager = getResolver() ?: DefaultIdRegistry()

    private val postProcesses: MutableList<() -> Unit> = CArrayList()
    private var postProcessDone = false

    /**
     * copying opens the window in which addPostProcess accepts actions; postProcessing is true
     * only while the queue is being run.
     */
    private var copying = false
    private var postProcessing = false

    constructor() {
        mode = CopyMode.BACKUP
    }

    constructor(mode: CopyMode, disabled: Boolean = false) {
        this.mode = mode
        this.disabled = disabled
    }

    fun isDuplicate() = mode == CopyMode.DUPLICATE

    fun isBackup() = mode == CopyMode.BACKUP

    fun isPostProcessing() = postProcessing

    /** function でコピーを行い、その中で追加された後処理をまとめて実行する */
    fun <T> runWithPostProcess(function: () -> T): T? {

        // Setting copying first lets nested copy code queue actions. The finally block then runs
        // the queue whether function returns or throws, printing and skipping each failing action
        // so the rest still run.
        copying = true
        return try {
            function()
        }finally {
            copying = false
            // copying is already false here, so an action that calls addPostProcess throws, and
            // that is printed like any other failure.
            postProcessing = true
            try {
                postProcesses.forEach {
                    try {
                        it.invoke()
                    } catch (t: Throwable) {
                        t.printStackTrace()
                    }
                }
            } catch (t: Throwable) {
                t.printStackTrace()
            }
            // Clearing lets the same param serve another top-level copy without re-running old
            // actions.
            postProcesses.clear()
            postProcessing = false
            postProcessDone = true
        }
    }

    /** useDefer が true かつバックアップ時は即時実行し、それ以外は後処理に回す */
    fun runOrDefer(useDefer:Boolean, function: ()->Unit){
        // With useDefer true a backup runs function now; a duplicate, or useDefer false, queues
        // it, which throws unless inside runWithPostProcess.
        if(useDefer && isBackup()){
            function()
        }else{
            addPostProcess(function)
        }
    }

    /** 後処理を追加する
     *
     * @see runWithPostProcess
     */
    fun addPostProcess(function: () -> Unit) {
        if (!copying) {
            throw IllegalStateException(
                    Messages["後処理の追加をしたい場合は、トップレベル（deepCopyの呼び出し階層の最上位）のコピー処理をcopyParam.doCopy{ } で囲む必要があります"]
            )
        }

        postProcesses.add(function)
    }

    protected fun finalize() {
        if (postProcesses.size > 0 && !postProcessDone) {
            throw IllegalStateException(Messages["CopyParam()に関して、doPostProcess()を呼び出していない可能性があります。"])
        }
    }

    /** 複製元から複製先への対応（[oldNewMap] と同じ。disabled の場合は null） */
    @get:JvmName("copiedValues_")
    @Suppress("UNCHECKED_CAST")
    val copiedValues: MutableMap<Any, Any>?
        get() = oldNewMap as MutableMap<Any, Any>?

    /** 複製の対象となるクラス（[idForClass]） */
    val classSet: Set<Class<*>>
        get() = idForClass

    /**
     * The JvmName renames keep these getters from clashing on the JVM with the isDuplicate(),
     * isBackup() and isPostProcessing() functions of identical signature.
     */
    @get:JvmName("isDuplicate_")
    val isDuplicate: Boolean
        get() = isDuplicate()

    @get:JvmName("isBackup_")
    val isBackup: Boolean
        get() = isBackup()

    @get:JvmName("isPostProcessing_")
    val isPostProcessing: Boolean
        get() = isPostProcessing()
    /** 複製元 → 複製先の対応表（[oldNewMap]。disabled の場合は null） */

    fun getCopiedValues(): MutableMap<Any, Any>? = copiedValues

    companion object Companion {
        /**
         * Shared disabled defaults for deepCopy and reinit: their maps and resolver read as null,
         * so copies made with them record nothing.
         */
        val duplicateParam = CopyParam(CopyMode.DUPLICATE, true)
        val backupParam = CopyParam(CopyMode.BACKUP, true)

        /** 新しい (バックアップ用の) CopyParam */
        fun newInstance(): CopyParam = CopyParam()

        fun create(): CopyParam = CopyParam()

        /** 新しいバックアップ用の CopyParam（[create] と同じ） */
        fun prepare(): CopyParam = CopyParam()

        val supportedClasses:List<Class<*>> = listOf(
                CFormGuid::class.java,
                CExtensionGuid::class.java
        )
    }

    enum class CopyMode {
        DUPLICATE, BACKUP
    }

    /** Other names callers use for [CopyMode]. */
    object Mode {
        val DUPLICATE = CopyMode.DUPLICATE
    }

    object CopyType {
        val DUPLICATE = CopyMode.DUPLICATE
    }

    /** oldNewMapのクラス
     *
     * 開発者モードでは、同じキーへの別の値の上書きと、GUID用キーの使用を検出する
     * */
    private class OldNewMap<K, V> : HashMap<K, V>() {
        /**
         * Read once when the map is created, so later changes to developer mode don't affect an
         * existing map.
         */
        private val checkEnabled = DebugUtil.isDeveloperMode
        private val traces = HashMap<K, String>()

        override fun put(k: K, v: V): V? {
            // 既に同じキーがある場合は例外
            if (checkEnabled) {
                val ov = get(k)
                if (ov == null) {
                    // The first put of a key saves a stack trace so that a later conflicting put
                    // can print both call sites.
                    traces[k] = UiThreads.getStackTrace(0, 20)
                } else if (ov != v) {
                    val sb = StringBuilder()
                    sb.append("Copy param old new map is overwritten : \n")
                    sb.append("    key : $k\n")
                    sb.append("    old : $ov\n")
                    sb.append("    new : $v")
                    val t1 = traces[k]
                    System.err.println(Messages["ERROR (CopyParam#oldNewMapで上書き発生)\n"])
                    System.err.println(Messages["  key[$k] : $ov ==> $v\n"])
                    System.err.println(Messages["---- 同じキー1 ----\n"] + t1)
                    val t2 = UiThreads.getStackTrace(0, 20)
                    System.err.println(Messages["---- 同じキー2 ----\n"] + t2)
                    System.err.println("-------------------\n")
                    System.err.flush()
                    throw IllegalStateException(sb.toString())
                }
            }

            checkKey(k)

            return super.put(k, v)
        }

        override fun get(k: K): V? {
            checkKey(k)

            return super.get(k)
        }

        override fun getOrDefault(k: K, v: V): V {
            checkKey(k)
            return super.getOrDefault(k, v)
        }

        private fun checkKey(baseKey: K?) {
            if(baseKey == null)return

            if(!checkEnabled)return

            // Exact class match, so subclasses of supportedClasses are not reported, and the
            // report is only logged.
            if (supportedClasses.contains(baseKey.javaClass)) {
                AppLogger.error(
                    Messages["illegal_state : GUID用の oldNewMap に LUID として振る舞うキーを使おうとしています : ${baseKey.javaClass.simpleName}"]
                )
            }
        }

    }

    /** [runWithPostProcess] と同じ: function でコピーを行い、追加された後処理をまとめて実行する */
    fun <T> execute(function: () -> T): T? = runWithPostProcess(function)
}
