/*
 * Loads a CX resource found relative to the concrete subclass and caches the root object it
 * produces. Reading cxRoot calls loadCX only while nothing is cached. loadCX runs the loader
 * through UiThreads.instance.invokeAndReturn, asserting that it is on the event dispatch thread,
 * and stores the result. In developer mode it also starts, at most once, a file watcher that calls
 * loadCX again whenever the source file changes.
 */
package com.telvifen.ui.cx

import com.telvifen.util.DebugUtil
import com.telvifen.util.FileUtil
import com.telvifen.util.ResourceUrls
import com.telvifen.util.UiThreads
import com.telvifen.util.log.AppLogger
import java.io.File
import javax.swing.SwingUtilities

abstract class CXLoadable(val cxPath : String){

    private var _cxRoot_impl : Any? = null

    // Lazy，CXUIローダーの初期化を遅らせる
    val cxLoader by lazy {
        // Passing this as controller makes CXLoader resolve cxPath with getResource on the
        // concrete subclass, so relative paths are looked up from that subclass's package.
        CXLoader(cxFilePath = cxPath, controller = this)
    }

    val cxRoot : Any
    get() {
        // Only a null cache triggers loading. Later reads return the stored root, which is
        // replaced only when loadCX runs again, either called directly or by the watcher.
        if(_cxRoot_impl== null) loadCX()
        @Suppress("UNCHECKED_CAST")
        return _cxRoot_impl!!
    }


    /**
     * 子コンポーネントを含め、CX設定を読み込む
     */
    @Suppress("UNCHECKED_CAST")
    open fun loadCX() : Any?{
        return UiThreads.instance.invokeAndReturn {
            DebugUtil.logAssertionError(SwingUtilities.isEventDispatchThread())

            // Every call reloads and overwrites the cached root.
            _cxRoot_impl = cxLoader.load()

            if(DebugUtil.developerMode) startAutoUpdateDaemon()

            _cxRoot_impl!!
        }
    }

    private var autoUpdateCheckerWorking = false

    private fun startAutoUpdateDaemon(){
        // The flag keeps the watcher's own reloads from registering a second watcher.
        if(autoUpdateCheckerWorking) return
        autoUpdateCheckerWorking = true

        val url = cxLoader.getUrl()
        // URLからFileを得る
        // jarの中に格納されている場合には、URL=>Fileへの変換は失敗する
        val cxFile = ResourceUrls.urlToFile(url)?.canonicalFile?.absoluteFile
        // If the URL cannot be turned into a file, the method returns with the flag still true, so
        // later loads never retry.
        if(cxFile == null){
            AppLogger.warn("failed to get CXFile Path : ${url}")
            return
        }

        // The lock file sits beside the CX file and, when it is created here, is deleted when the
        // JVM exits.
        val lockFilePath = File(cxFile.parentFile,".l2d_lockfile")
        if(!lockFilePath.exists()) {
            lockFilePath.createNewFile()
            lockFilePath.deleteOnExit()
        }

        FileUtil.watch(cxFile){
            AppLogger.debug("file modified : ${cxFile}")
            loadCX()
        }
    }
}
