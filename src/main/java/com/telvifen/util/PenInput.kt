package com.telvifen.util

import com.telvifen.flags.FeatureFlagsG
import com.telvifen.ui.CWidget
import java.awt.Component
import java.util.logging.Level
import java.util.logging.Logger
import jpen.PKind
import jpen.PLevel
import jpen.PLevelEvent
import jpen.PenManager
import jpen.event.PenAdapter
import jpen.owner.multiAwt.AwtPenToolkit

/**
 * Wacom等のペン・スタイラス入力をjPenライブラリ経由で処理するユーティリティ。
 *
 * ペン種別の判定、筆圧取得、ロガー設定を提供する。
 * 筆圧は PEN_LEVEL_EVENT で受け取り、タイムアウト経過後は 1.0 として扱われる。
 */
object PenInput {
    val instance get() = this

    /** jPenライブラリのペンマネージャーインスタンス */
    private var penManager: PenManager? = AwtPenToolkit.getPenManager()

    /** 現在の筆圧値 (0.0~1.0) */
    private var pressure: Float = 1.0f

    /** 最後に筆圧値を更新した時刻（ミリ秒） */
    private var lastPressureTime: Long = 0

    /** 筆圧タイムアウト（ミリ秒）。この時間筆圧更新がなければ 1.0 として扱われる */
    private const val pressureTimeoutMillis = 200

    /** jPenライブラリが使用するロガー名の一覧 */
    private val penLoggerNames = mutableListOf(
        "jpen.PenScheduler",
        "jpen.PLevelEmulator",
        "jpen.PenScheduler\$SystemMouseFilter",
        "jpen.provider.system.MouseDevice",
        "jpen.PLevelEvent",
        "jpen.PLevel",
        "jpen.PenManager",
        "jpen.Pen",
    )

    /**
     * 現在の筆圧値を返す。
     * タイムアウト経過後は 1.0 を返す（マウス入力相当）。
     *
     * @return 筆圧値 (0.0~1.0)
     */
    fun getPressure(): Float {
        // Until the timeout has passed since the last stylus level event, the stored pressure is
        // returned; a value set with an old or zero timestamp is ignored.
        if (System.currentTimeMillis() < lastPressureTime + pressureTimeoutMillis) {
            return pressure
        }
        return 1.0f
    }

    /**
     * 現在のペンがスタイラスまたは消しゴムかを判定する。
     *
     * @return スタイラスまたは消しゴムの場合 true
     */
    fun isStylusOrEraser(): Boolean {
        FeatureFlagsG.flagOne

        // Any null along the manager, pen, state or kind chain means no stylus, so the method
        // returns false.
        val kind = penManager?.pen?.lastScheduledState?.kind ?: return false

        return kind.type == PKind.Type.STYLUS ||
                kind.type == PKind.Type.ERASER
    }

    /**
     * ウィジェットにペンリスナーを接続する。
     * PenAdapterを使用してPEN_LEVEL_EVENTを捕捉し、筆圧を自動更新する。
     *
     * @param widget CWidgetインスタンス（jComponentからAWTコンポーネントを取得する）
     */
    fun attachToWidget(widget: CWidget) {
        // The pen manager is created at class initialization and is assumed non-null here; a null
        // would throw before any listener is attached.
        penManager!!.pen.setFirePenTockOnSwing(true)
        penManager!!.pen.setFrequencyLater(40)

        // 左カーソルボタンの押下とみなす筆圧のしきい値を設定する
        penManager!!.pen.let {
            // With a trigger of 1.0, emulated left-button presses happen only at full pressure.
            it.levelEmulator.setPressureTriggerForLeftCursorButton(1.0f)
        }

        // PenAdapterを直接登録
        AwtPenToolkit.addPenListener(widget.jComponent as Component, object : PenAdapter() {
            // Events from non-stylus kinds leave both pressure and timestamp untouched, so
            // getPressure falls back to 1.0 after the timeout.
            override fun penLevelEvent(ev: PLevelEvent) {
                // スタイラスの場合のみ筆圧を更新（マウス/タブレットパッドは無視）
                if (ev.pen.kind.type === PKind.Type.STYLUS) {
                    val value = ev.pen.getLevelValue(PLevel.Type.PRESSURE)
                    setPressure(value)
                    setLastPressureTime(System.currentTimeMillis())
                }
            }
        })
    }

    /**
     * jPenライブラリのロガーレベルを設定する。`ismax` が true の場合、現在より低いレベルは上書きしない。
     *
     * @param level 適用するロガーレベル
     * @param ismax true の場合、現在のレベルより低い場合のみ上書き
     */
    fun setLoggerLevels(level: Level, ismax: Boolean) {
        for (loggerName in penLoggerNames) {
            val logger = Logger.getLogger(loggerName)
            if (logger != null) {
                if (ismax) {
                    // With ismax set, a level is only raised, never lowered. A logger with no
                    // level of its own is compared by the level it takes from its parents.
                    if (generateSequence(logger) { it.parent }.firstNotNullOf { it.level }.intValue() < level.intValue()) {
                        logger.setLevel(level)
                    }
                } else {
                    logger.setLevel(level)
                }
            }
        }
    }

    /**
     * 筆圧値を設定する。
     *
     * @param value ペン筆圧値 (0.0~1.0)
     */
    @JvmStatic
    fun setPressure(value: Float) {
        pressure = value
    }

    /**
     * 最後の筆圧更新時刻を設定する。
     *
     * @param timestamp ミリ秒のタイムスタンプ
     */
    @JvmStatic
    fun setLastPressureTime(timestamp: Long) {
        lastPressureTime = timestamp
    }
}
