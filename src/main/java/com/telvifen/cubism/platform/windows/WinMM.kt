package com.telvifen.cubism.platform.windows

import com.telvifen.serialize.DontObfuscate
import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.win32.W32APIOptions

/**
 * Windows マルチメディアAPIインターフェイス
 */
@DontObfuscate
internal interface WinMM : Library {

    /**
     * タイマ分解能設定
     *
     * @param uPeriod タイマ分解能[ms]
     *
     * @return  TIMERR_NOERROR: 成功
     * TIMERR_NOCANDO: 失敗
     */
    fun timeBeginPeriod(uPeriod: WinDef.UINT): Int

    /**
     * タイマ分解能解除
     *
     *
     * 各 timeBeginPeriod() 呼び出しに対応する timeEndPeriod() を呼び出さなくてはならない
     *
     * @param uPeriod タイマ分解能[ms]
     *
     * @return  TIMERR_NOERROR: 成功
     * TIMERR_NOCANDO: 失敗
     */
    fun timeEndPeriod(uPeriod: WinDef.UINT): Int

    companion object {
        /** 戻り値: 成功  */
        const val TIMERR_NOERROR = 0
        /** 戻り値: 失敗  */
        const val TIMERR_NOCANDO = 97


        /**
         * The library is loaded at most once, on first use; a failed load is cached as null and
         * never retried.
         */
        private val lazyLibrary: Lazy<WinMM?> = lazy { loadLibrary() }

        fun getLibrary(): WinMM? = lazyLibrary.value

        /**
         * Returns null off Windows or when winmm cannot be loaded, so every caller must treat the
         * timer API as optional.
         */
        private fun loadLibrary(): WinMM? {
            if (!NativeLibraryPaths.isEnabled()) {
                return null
            }
            return try {
                Native.load("winmm", WinMM::class.java, W32APIOptions.UNICODE_OPTIONS)
            } catch (t: Throwable) {
                println("WinMM : can not load winmm.dll.")
                null
            }
        }
    }

}
