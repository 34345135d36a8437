/*
 * Plays one motion against a wall clock. OWPlayback only holds a Timeline. Its applyMotion loads a
 * clip, analyses the clip's sound when a motion-sync setting is given, opens the sound and starts
 * the clock at zero. After that, update is called each frame: it turns the elapsed time into a
 * motion pose and motion-sync values on the SDK model. stop, reset and start move the clock and
 * the audio clip together. The clip, analysis, post-processing setting and audio clip are shared
 * state that applyMotion replaces and update reads.
 */
package com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow

import com.telvifen.cubism.appCtrlImpl.ui.motionSync.data.MotionSyncBakeSetting
import com.telvifen.cubism.doc.model.motionSync.CMotionSyncSettingSource
import com.telvifen.cubism.doc.model.motionSync.MotionSyncPostProcSetting
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.application.motion.MotionEntry
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.data.model.modelSdk.OWSdkModel
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.data.motionSync.AnalysisResult
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.data.motionSync.MotionSyncSampler
import com.telvifen.util.log.AppLogger
import java.io.File
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.Clip

/**
 * モーションの再生 (1つのモーションを時間に沿って流す)。
 */
class OWPlayback(private val uiModel: UiModel) {
    val timeline = Timeline()

    fun timeline(): Timeline = timeline

    /**
     * 再生中のモーションと時刻。モーションの音声があれば鳴らし、モーションシンクの設定があれば
     * その音声を解析した値もモデルに流し込む。
     */
    inner class Timeline {
        /**
         * Null until applyMotion runs; update returns at once while it is null.
         */
        private var clip: MotionEntry.Clip? = null

        var isPlaying: Boolean = false
            private set

        /**
         * A System.nanoTime value taken as time zero; start moves it back by the start offset so
         * that time goes on from there.
         */
        private var startNanos = 0L

        /** 止めたときの時刻 (秒) */
        private var stoppedAt = 0f

        private var analysis: AnalysisResult? = null

        /**
         * The clip that analysis belongs to, compared by identity, so applying the same clip
         * instance again keeps its analysis.
         */
        private var analyzedClip: MotionEntry.Clip? = null

        private var postProc: MotionSyncPostProcSetting? = null

        /**
         * The Java Sound clip for the motion's sound, or null when there is no sound or it failed
         * to open.
         */
        private var audio: Clip? = null

        /** 今の時刻 (秒) */
        val time: Float get() = if (isPlaying) (System.nanoTime() - startNanos) / 1e9f else stoppedAt

        /**
         * [motion] を頭から再生する。音声 ([dir] からの相対パス) は [settingSource] があれば解析する
         * (同じモーションの解析は [resetAnalysis] でなければ使い回す)。
         */
        fun applyMotion(settingSource: CMotionSyncSettingSource?, motion: MotionEntry.Clip, dir: File, sdk: OWSdkModel, resetAnalysis: Boolean) {
            // The previous sound is stopped and closed first, so a timeline has at most one audio
            // clip open.
            stopAudio()
            // A sound path that does not exist on disk counts as no sound, so it is neither
            // analysed nor played.
            val sound = motion.sound?.let { File(dir, it) }?.takeIf { it.exists() }
            // A null analysis (no setting source or no sound) still records the clip as analysed,
            // so it is not retried for that clip unless resetAnalysis is set.
            if (resetAnalysis || analyzedClip !== motion) {
                analysis = if (settingSource != null && sound != null) {
                    MotionSyncSampler.analyzeFile(sound, settingSource, MotionSyncBakeSetting(), sdk)
                } else null
                analyzedClip = motion
            }
            // The post-processing setting is taken again each time, even when the cached analysis
            // is kept.
            postProc = settingSource?.postProcSetting
            clip = motion
            audio = sound?.let { openAudio(it) }
            start(0f)
        }

        /** 今の時刻のモーションを [sdk] に入れる (毎フレーム呼ぶ)。ループしないモーションは終わりで止まる */
        fun update(sdk: OWSdkModel) {
            val c = clip ?: return
            var t = time
            // A duration of zero or less disables the end check. Example: duration 2 s, time 2.5
            // s. A looping clip goes on at 0.5 s by restarting the clock and audio there, while a
            // one-shot clip stops and stays at 2 s.
            if (c.duration > 0 && t > c.duration) {
                if (c.isLoop) {
                    t %= c.duration
                    start(t)
                } else {
                    stop()
                    // Set after stop, because stop stores the overshooting time.
                    stoppedAt = c.duration
                    t = c.duration
                }
            }
            // The fade-in weight rises linearly: fadeIn 0.5 s at t 0.25 gives 0.5, and from 0.5 s
            // on it is 1.
            val weight = if (sdk.isShortestMode || c.fadeIn <= 0f) 1f else (t / c.fadeIn).coerceIn(0f, 1f)
            c.applyTo(sdk, t, weight)
            // The motion-sync frame is looked up by time in microseconds, so 1.5 s becomes
            // 1500000.
            MotionSyncSampler.applyFrameAtTime(sdk, (t * 1_000_000).toLong(), analysis, postProc)
        }

        fun stop() {
            // The time is frozen only while running, so a second stop keeps the first frozen
            // value.
            if (isPlaying) stoppedAt = time
            isPlaying = false
            audio?.stop()
        }

        /** 頭に戻す (再生中なら頭から続ける) */
        fun reset() {
            stoppedAt = 0f
            // When stopped, time reads 0 through stoppedAt and the audio is only rewound, not
            // started.
            if (isPlaying) start(0f) else audio?.framePosition = 0
        }

        /** 今の時刻の姿を描き直す */
        fun refresh() {
            uiModel.updateFrame()
            uiModel.viewer?.repaintPreview()
        }

        private fun start(at: Float) {
            // Backdates the start so that time reads `at` at once: at = 1.5 makes startNanos 1.5e9
            // ns before now.
            startNanos = System.nanoTime() - (at * 1e9f).toLong()
            isPlaying = true
            audio?.let {
                // Seeks the audio to the same offset in microseconds, so sound and motion begin in
                // step.
                it.microsecondPosition = (at * 1_000_000).toLong()
                it.start()
            }
        }

        private fun openAudio(file: File): Clip? = try {
            AudioSystem.getAudioInputStream(file).use { stream -> AudioSystem.getClip().also { it.open(stream) } }
        } catch (e: Exception) {
            // Any failure to open the sound is only logged; the motion then plays without audio.
            AppLogger.warn("sound not played : $file ($e)")
            null
        }

        private fun stopAudio() {
            audio?.let {
                it.stop()
                it.close()
            }
            audio = null
        }
    }
}
