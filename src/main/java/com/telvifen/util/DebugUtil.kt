/*
 * Holds debug switches and checks. Developer mode lives in jp.lanlanex.util.DebugFlags.enabled
 * behind one property with a change callback. Most other flags come from system properties or a
 * home-directory file, read once. Many accessors are aliases, some renamed with @JvmName so Java
 * names do not clash. The assert helpers act only under JVM assertions and verify only in verify
 * mode. autoTerminate uses a timestamp file and a Swing timer so a newer launch ends this process.
 */
package com.telvifen.util

import com.telvifen.util.debug.ClassFileLocator
import com.telvifen.util.debug.DebugTools
import com.telvifen.util.image2.DebugLogger
import com.telvifen.util.log.LogHelper
import com.telvifen.util.reflect.CallerFinder
import jp.lanlanex.util.FileUtil
import java.awt.event.ActionListener
import java.io.File
import javax.swing.Timer

object DebugUtil {
    val instance get() = this

    init {
        // Runs on first access, before the property initializers below, since Kotlin runs them in
        // source order.
        Activator.activate()
    }

    /** The framework debug switch, jp.lanlanex.util.DebugFlags (on with -DDEVELOPER_MODE). */
    var developerMode: Boolean
        /**
         * Renamed because the default getter name would clash with getDeveloperMode().
         */
        @JvmName("developerModeValue") get() = jp.lanlanex.util.DebugFlags.enabled
        set(value) {
            // The listener fires only on an actual change, after the new value is stored.
            val changed = jp.lanlanex.util.DebugFlags.enabled != value
            jp.lanlanex.util.DebugFlags.enabled = value
            if (changed) onDeveloperModeChanged?.invoke()
        }

    /** 開発者モードが切り替わったときに呼ばれる */
    private var onDeveloperModeChanged: (() -> Unit)? = null

    fun setOnDeveloperModeChanged(listener: () -> Unit) {
        // Only one listener is kept; a later call replaces it.
        onDeveloperModeChanged = listener
    }

    fun getDeveloperMode(): Boolean = developerMode

    val isDeveloperMode: Boolean
        /**
         * Renamed to avoid clashing with the isDeveloperMode() function.
         */
        @JvmName("developerModeFlag") get() = developerMode

    fun isDeveloperMode(): Boolean = developerMode

    /** 開発者モードの別名 */
    val isEnabled: Boolean
        get() = developerMode

    fun isDebugMode(): Boolean = developerMode

    fun isDebug(): Boolean = developerMode

    fun isDebugEnabled(): Boolean = developerMode

    /**
     * Computed once at initialization, so enabling developer mode later does not turn on verify.
     */
    private var verifyMode: Boolean = System.getProperty("VERIFY_MODE") != null || developerMode

    var traceMode: Boolean = System.getProperty("TRACE_MODE") != null
        private set

    /**
     * Reflects whether assertions covered this class when it loaded; without them the assert
     * helpers do nothing.
     */
    private val assertionsEnabled: Boolean = DebugUtil::class.java.desiredAssertionStatus()

    private val terminateCheckPath: String = ".tmp/terminate_check"

    var forcedFlag = false
        @JvmName("forcedFlagValue") get
        private set

    fun getForcedFlag(): Boolean = forcedFlag

    @get:JvmName("cubismDevelopmentValue")
    val cubismDevelopment: Boolean = System.getProperty("cubism.env.development") == "true"

    fun getCubismDevelopment(): Boolean = cubismDevelopment

    /**
     * The file check runs once, on first read, and is cached for the process.
     */
    private val debugFunctionsLazy = lazy {
        val localPropsResFile = File(System.getProperty("user.home"), "cubism_public_debug_functions")
        localPropsResFile.exists()
    }

    /** ホームディレクトリに cubism_public_debug_functions があれば true
     */
    val debugFunctions: Boolean
        @JvmName("debugFunctionsValue") get() = debugFunctionsLazy.value

    fun getDebugFunctions(): Boolean = debugFunctions

    // マシンごとの起動設定
    var alphaLocal: Boolean = System.getProperty("ALPHA_LOCAL") != null
        private set
    var betaLocal: Boolean = System.getProperty("BETA_LOCAL") != null
        private set
    var gammaLocal: Boolean = System.getProperty("GAMMA_LOCAL") != null
        private set
    var deltaLocal: Boolean = System.getProperty("DELTA_LOCAL") != null
        private set

    /** マシンごとの起動設定のいずれかがあれば true */
    val isLocalDebug: Boolean
        /**
         * They cannot change after startup.
         */
        @JvmName("localDebugFlag") get() = alphaLocal || betaLocal || gammaLocal || deltaLocal

    fun isLocalDebug(): Boolean = isLocalDebug

    fun isDebugLocal(): Boolean = isLocalDebug

    val localDebugMode: Boolean
        get() = isLocalDebug

    /** リクエストされたか */
    private var terminateRequested = false

    /**
     * Passed as the stack-depth argument of UiThreads.dumpStack by the two shorter logMessage
     * overloads.
     */
    private val autoTerminateMillis = UiThreads.getDefaultStackDepth() + 1

    /**
     * The default debugTarget is found by CallerFinder on each call; its class name keys the
     * timestamp file, null falling back to universal_app.
     */
    fun autoTerminate(debugTarget: Class<*>? = CallerFinder.findCaller(DebugUtil::class.java), time: Int = 1000) {
        val message = "auto terminate : $debugTarget"
        println(message)
        startAutoTerminateTimer(time, debugTarget)
    }

    /** 後から同じアプリが起動されたらこのプロセスを終了する ([autoTerminate]) */
    fun killMe() = autoTerminate()

    fun reportDebugObject(obj: Any) {
        // Under assertions, a Class argument throws AssertionError.
        assertTrue { obj !is Class<*> }
        ClassFileLocator.dumpObject(obj)
    }

    fun assert(condition : Boolean, msg: (() -> Any?)? = null) {
        when {
            // Unlike assertTrue this does not throw: it prints the thread, the message (built only
            // on failure) and a stack trace to stderr.
            assertionsEnabled && !condition -> {
                val m = msg?.invoke()
                System.err.println("Assertion Error : in thread ${Thread.currentThread().name}${m?.let { " / $it" } ?: ""}")
                System.err.println(LogHelper.stackTrace(1))
            }
        }
    }

    /** condition が偽ならアサーションエラーとして記録する ([assert]) */
    fun logAssertionError(condition: Boolean, msg: (() -> Any?)? = null) = assert(condition, msg)

    /** 検証モードのときだけ predicate を評価し、偽ならアサーションエラーとして記録する */
    fun verify(predicate: () -> Boolean) {
        // Outside verify mode the predicate is never called, so its side effects are skipped.
        if (verifyMode && !predicate()) {
            System.err.println("Verify Error : in thread ${Thread.currentThread().name}")
            System.err.println(LogHelper.stackTrace(1))
        }
    }

    fun assertion(condition: Boolean) = assert(condition)

    fun assertError(condition: Boolean) = assert(condition)

    fun assertThat(predicate: () -> Boolean) = assertTrue(predicate)

    fun checkCondition(predicate: () -> Boolean) = assertTrue(predicate)

    fun assertTrue(predicate: () -> Boolean) {
        when {
            // Throws without a message; the predicate runs only when assertions are enabled.
            assertionsEnabled && !predicate() -> throw AssertionError()
        }
    }

    fun assertTrueWithMessage(predicate: () -> Boolean, text: String) {
        when {
            assertionsEnabled && !predicate() -> throw AssertionError(text)
        }
    }

    /**
     * チェック用ファイルの更新日時を起動時刻にし、後から別の起動で更新されていれば終了するタイマーを開始する。
     */
    private fun startAutoTerminateTimer(time: Int, debugTarget: Class<*>?) {
        // Relative to the working directory: .tmp/terminate_check/<id>.
        val id = debugTarget?.name ?: "universal_app"
        val filePath = File(terminateCheckPath, id)
        FileUtil.ensureDirectory(filePath)
        val launchTime = System.currentTimeMillis()
        if (!filePath.exists()) {
            filePath.createNewFile()
        }
        // Stamping the launch time lets a later launch with the same id mark itself newer.
        filePath.setLastModified(launchTime)

        // The Swing timer repeats every time ms on the event thread. Example: launch A stamps 1000
        // and launch B stamps 5000; A's next tick sees 5000 > 1000 and exits, while B sees 5000 is
        // not above its own 5000 and keeps running.
        Timer(time, ActionListener {
            try {
                // check modified, if modified after launch, exit!
                val lastCheckTime = filePath.lastModified()
                if (lastCheckTime > launchTime) {
                    println("## The older application was terminated by UUDebug.autoTerminate() ##")
                    System.exit(0)
                }
            } catch (throwable: Throwable) {
                throwable.printStackTrace()
            }
        }).start()
    }

    fun startTerminateCheck() {
        // Does nothing outside developer mode; only the first call per process goes on.
        if (!developerMode) return
        if (terminateRequested) return
        terminateRequested = true

        val predicate = true
        val recursive = true
        // runCheck receives initDebugTools, which starts DebugTools, as its callback.
        DebugLogger.runCheck(68, predicate, recursive, true, ::initDebugTools)
    }

    private fun initDebugTools() {
        DebugTools.start()
    }

    fun logMessage(message: String) {
        UiThreads.dumpStack(message, autoTerminateMillis, -1)
    }

    fun logMessage(message: String, details: Int) {
        UiThreads.dumpStack(message, autoTerminateMillis, details)
    }

    /**
     * Here the caller chooses the stack depth instead of autoTerminateMillis.
     */
    fun logMessage(message: String, stackDepth: Int, details: Int) {
        UiThreads.dumpStack(message, stackDepth, details)
    }

    /**
     * 機能別のデバッグフラグ
     */
    object DebugFlags {
        /**
         * Each flag is true when its system property is present, whatever its value, read once
         * when this object first loads; private setters keep them fixed afterwards.
         */
        var TREETABLE_DEBUG = System.getProperty("DEBUG_TREETABLE") != null
            private set

        /** Same as [TREETABLE_DEBUG]. */
        val treeTableDebug: Boolean
            get() = TREETABLE_DEBUG

        // Active Dock周り
        var BETA_CDOCK_DEBUG = System.getProperty("DEBUG_BETA_CDOCK") != null
            private set

        var BETA_GLCAMERA_DEBUG = System.getProperty("DEBUG_BETA_GLCAMERA") != null
            private set

        // GLCanvasGUI
        var BETA_GLCANVASGUI_DEBUG = System.getProperty("DEBUG_BETA_GLCANVSGUI") != null
            private set

        // fireEvent周り
        var BETA_FIREEVENT_DEBUG = System.getProperty("DEBUG_BETA_FIREEVENT") != null
            private set

        /** Whether each fired event is logged (the fireEvent debug flag). */
        val fireEventDebug: Boolean get() = BETA_FIREEVENT_DEBUG

        fun isFireEventDebug(): Boolean = BETA_FIREEVENT_DEBUG

        // 選択などの処理の経過を出力する
        var DEBUG_FUNCTIONS = System.getProperty("DEBUG_FUNCTIONS") != null
            private set

        fun getDebugFunctions(): Boolean = DEBUG_FUNCTIONS
    }
}
