/*
 * Turns an audio file into per-frame lip-sync parameter values with the CRI motion sync engine,
 * and smooths analysed values frame by frame. bakeMotion opens and normalizes the audio, builds a
 * processor from the mapping settings, and feeds it one frame's worth of samples at a time under a
 * progress dialog. analyze maps one frame of processor output to parameter ids and smooths it,
 * updating the caller's previous and smoothed maps in place. The companion object installs, checks
 * and releases the native engine, which must be installed before bakeMotion can obtain it.
 */
package com.telvifen.cubism.appCtrlImpl.ui.motionSync.analyzer

import app.text.Messages
import com.telvifen.cubism.AppContext
import com.telvifen.cubism.appCtrlImpl.ui.motionSync.data.MotionSyncBakeSetting
import com.telvifen.cubism.doc.model.motionSync.CMotionSyncSettingSource
import com.telvifen.cubism.doc.model.motionSync.MotionSyncMappingSetting
import com.telvifen.cubism.doc.model.motionSync.MotionSyncPostProcSetting
import com.telvifen.cubism.doc.model.motionSync.SettingType
import com.telvifen.cubism.doc.model.motionSync.data.ShapeMappingDetail
import com.telvifen.sdk.cubism.motionsync.CubismMotionSync
import com.telvifen.sdk.cubism.motionsync.CubismMotionSyncEngineCRI
import com.telvifen.sdk.cubism.motionsync.CubismMotionSyncMappingInfo
import com.telvifen.sdk.cubism.motionsync.CubismMotionSyncProcessorCRI
import com.telvifen.sdk.cubism.motionsync.EngineType
import com.telvifen.util.DebugUtil
import com.telvifen.util.ResourceUtils
import com.telvifen.util.SwingTaskRunner
import com.telvifen.util.UUOption
import com.telvifen.util.log.AppLogger
import java.io.File
import java.io.PrintWriter
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Paths
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem
import kotlin.math.abs

class CriLipSyncAnalyzer(settingSource: CMotionSyncSettingSource) :
    MotionSyncAnalyzer(settingSource) {
    private val mappingKeys: List<String> = MotionSyncMappingSetting.defaultMappingKeys()

    /**
     * Holds the target of each parameter for the default mapping item, with null when that item is
     * of Influency type; the !! throws when the mapping has no item under the default key.
     */
    override val defaultValues: Map<String, Float?>
        get() = getTargetsForItem(MotionSyncMappingSetting.defaultItemKey())!!

    /**
     * Returns one FloatArray per frame, or null when the audio cannot be opened, holds no samples,
     * or no CRI engine or processor can be obtained.
     */
    fun bakeMotion(audioFile: File, bakeSetting: MotionSyncBakeSetting, frameRate: Double): Array<FloatArray>? {
        try {
            val sourceAudio: AudioInputStream = openAudioStream(audioFile) ?: return null
            val samples: FloatArray = readSamples(sourceAudio)
            if (samples.size == 0) {
                return null
            }
            val motionSyncEngine: CubismMotionSyncEngineCRI =
                CubismMotionSync.getEngine(EngineType.CRI) as? CubismMotionSyncEngineCRI ?: return null
            AppLogger.info("engine is loaded successfully:  ${motionSyncEngine.getName()} (${motionSyncEngine.getVersion()})")
            val processor: CubismMotionSyncProcessorCRI = createProcessor(
                settingSource, motionSyncEngine, sourceAudio.getFormat().getSampleRate()
            ) ?: return null
            AppLogger.info("analyzing processor is created successfully.")
            val postProcSetting: MotionSyncPostProcSetting = settingSource.getPostProcSetting()
            var processedSamples = 0
            var iterMotionSync: Array<FloatArray>? = null
            SwingTaskRunner.runWithProgress { reporter ->
                val length: Int = samples.size
                reporter.runTask(length, Messages.translate("CUB3-3468"), true) {
                    // Feed the samples frame by frame and keep the analyzed parameter values of each frame
                    val samplesPerFrame: Int = maxOf(1, (processor.getSampleRate() / frameRate).toInt())
                    val frames = ArrayList<FloatArray>()
                    while (processedSamples < length) {
                        // The last chunk takes whatever remains: 16000 samples at 533 per frame
                        // give 30 full frames of 533 and then a 31st frame of 10 samples.
                        val count: Int = minOf(samplesPerFrame, length - processedSamples)
                        processor.processAudioInput(samples, processedSamples, count, postProcSetting, bakeSetting)
                        // copyOf stores a snapshot, so the stored frames never share the array
                        // that getValues returns.
                        frames.add(processor.getValues().copyOf())
                        processedSamples += count
                        reporter.setValue(processedSamples)
                    }
                    // The result is assigned only once the loop over every sample has finished;
                    // until then iterMotionSync stays null.
                    iterMotionSync = frames.toTypedArray()
                }
            }
            processor.close()
            AppLogger.info("analyzing processor is closed successfully.")
            return iterMotionSync
        } catch (e: Exception) {
            AppLogger.error("[motion sync] audio analyzing is failed.")
            // A thrown exception gives an empty array, while the early returns above give null.
            return emptyArray()
        }
    }

    /**
     * Here samples holds one analysed value per Cubism parameter, index-aligned with
     * mapping.getCubismParameters(); any other length is rejected with null.
     */
    override fun analyze(
        samples: FloatArray,
        processedSamples: Int,
        prevParameters: MutableMap<String, Float?>,
        smoothedParameters: MutableMap<String, Float?>
    ): Map<String, Float?>? {
        val mapOf: MutableMap<String, Float?> = LinkedHashMap<String, Float?>()
        if (samples.size != mapping.getCubismParameters().size) {
            AppLogger.warn("(CRI LipSync) analyzed result of motion sync is invalid.")
            return null
        } else {
            mapping.getCubismParameters().forEachIndexed { index, it ->
                if (samples.get(index).isNaN()) {
                    mapOf.put(it.getParameterId(), null)
                } else {
                    mapOf.put(it.getParameterId(), samples.get(index))
                }
            }

            // The map is empty only when the mapping has no Cubism parameters; in that case the
            // result is null.
            return if ((mapOf.isEmpty())) null else smoothParameters(
                mapOf, prevParameters, smoothedParameters
            )
        }
    }

    /**
     * Both maps persist between frames: prevParameters keeps the blended value and
     * smoothedParameters keeps the value after damping, so the caller must pass the same two maps
     * on every frame.
     */
    private fun smoothParameters(
        analyzed: Map<String, Float?>,
        prevParameters: MutableMap<String, Float?>,
        smoothedParameters: MutableMap<String, Float?>
    ): Map<String, Float?> {
        val result: MutableMap<String, Float?> = LinkedHashMap<String, Float?>()
        for (set in mapping.getCubismParameters()) {
            val id: String = set.getParameterId()

            var value: Float? = analyzed.get(id)
            val prev: Float? = prevParameters.get(id)
            val smoothed: Float? = smoothedParameters.get(id)
            // Damping compares against the last damped value, falling back to the last blended one
            // when no damped value has been stored yet.
            val baseValue: Float? = smoothed ?: prev
            // A missing current or previous value restarts the history for this parameter, and the
            // value is returned unchanged.
            if (null == value || null == prev) {
                prevParameters.put(id, value)
                smoothedParameters.put(id, value)
            } else {
                // Smooth is a percentage weight on the previous value: value 1.0, prev 0.0 and
                // smooth 30 give (1.0*70 + 0.0*30)/100 = 0.7.
                value =
                    (value * (100 - set.getSmooth()).toFloat() + prev * set.getSmooth().toFloat()) / 100f
                // The blended value is stored before damping, so the next frame blends against it
                // even when the output below is held.
                prevParameters.put(id, value)

                // damper がある場合はダンピング
                val newValue: Float = abs((value - (baseValue ?: prev)).toDouble()).toFloat()
                if (newValue < set.getDamper()) {
                    value = baseValue ?: prev
                }
                smoothedParameters.put(id, value)
            }
            result.put(id, value)
        }

        return result
    }

    /**
     * Returns null when no mapping item has the key s; otherwise one entry per detail key, in the
     * item's own detail order.
     */
    private fun getTargetsForItem(s: String): Map<String, Float?>? {
        val item = mapping.getMappingMap().get(s) ?: return null

        val result: MutableMap<String, Float?> = LinkedHashMap<String, Float?>()
        for ((key, detail) in item.getDetails()) {
            val target: Float? = when (item.getType()) {
                SettingType.Influency -> null
                // A null detail makes !! throw, and a detail of another class makes the cast
                // throw.
                SettingType.Shape -> (detail!! as ShapeMappingDetail).getTarget()
            }
            result.put(key, target)
        }
        return result
    }

    /**
     * 取り出した音声 からモーション解析 用音声データのバイト列を読み込み
     */ // バイトデータの読み込み（検証用に toString もつけとく）
    private fun readSamples(sourceAudio: AudioInputStream, writer: PrintWriter? = null): FloatArray {
        // Reads the whole stream into memory, then closes the stream. Any failure prints the stack
        // trace and returns an empty array, which bakeMotion turns into a null result.
        try {
            val audioFormat: AudioFormat = sourceAudio.getFormat()
            val bytes: ByteArray = sourceAudio.readBytes()
            sourceAudio.read(bytes)
            sourceAudio.close()

            //音声データを[-1,1]に正規化されたリストに略変換
            val bytesPerSample: Int = audioFormat.getSampleSizeInBits() / 8
            // A trailing byte that does not fill a whole sample is dropped by the integer
            // division.
            val numSamples: Int = bytes.size / bytesPerSample
            val resultArray: FloatArray = FloatArray(numSamples)


            val sampleBuffer: ByteBuffer = ByteBuffer.wrap(bytes)
            // The byte order comes from the stream's own format. A converted stream is big-endian,
            // but an unconverted one keeps whatever order the file uses.
            sampleBuffer.order(if (audioFormat.isBigEndian()) ByteOrder.BIG_ENDIAN else ByteOrder.LITTLE_ENDIAN)

            for (i: Int in 0..<numSamples) {
                // Each sample is read as a 16-bit short regardless of bytesPerSample; the streams
                // from openAudioStream are always 16-bit, because any other size is converted.
                val sample: Short = sampleBuffer.getShort()
                // Dividing by 32768 maps -32768 to -1.0 and 32767 to about 0.99997, so the values
                // fall in [-1, 1).
                val value: Float = sample / 32768.0f
                resultArray[i] = value
                writer?.println(String.format("%d  : %.2f", i, value))
            }

            return resultArray
        } catch (e: Exception) {
            e.printStackTrace()
            return FloatArray(0)
        }
    }

    /**
     * Returns null for any Throwable, including an unsupported file type or a conversion the audio
     * system cannot perform.
     */
    private fun openAudioStream(audioFile: File): AudioInputStream? {
        try {
            // 音声を取り出す
            val audio: AudioInputStream = AudioSystem.getAudioInputStream(audioFile)

            // モーションシンク用フォーマットを仕込む
            val sampleRate: Float = 16000f
            val format: AudioFormat =
                AudioFormat(sampleRate, 16, 1, true, true)

            // 必要な場合はリサンプリング
            if (audio.getFormat().getSampleRate() != sampleRate || audio.getFormat()
                    .getChannels() != 1 || audio.getFormat().getSampleSizeInBits() != 16
            ) {
                // Converts to 16 kHz, 16-bit, mono, signed, big-endian whenever the rate, channel
                // count or sample size differs from that target.
                return AudioSystem.getAudioInputStream(format, audio)
            }

            // A stream that already matches on rate, channels and sample size is returned as is,
            // keeping its own encoding and byte order.
            return audio
        } catch (t: Throwable) {
            t.printStackTrace()
            return null
        }
    }

    private fun createProcessor(
        settingSource: CMotionSyncSettingSource,
        engine: CubismMotionSyncEngineCRI,
        sampleRate: Float
    ): CubismMotionSyncProcessorCRI? {
        // The processor is given the source stream's rate truncated to an integer, which after
        // conversion is 16000.
        return engine.createProcessor(buildMappingInfos(settingSource), sampleRate.toInt())
    }

    /**
     * Builds one mapping entry per mapping item that has an audio parameter with the same id;
     * items without one are skipped.
     */
    private fun buildMappingInfos(settingSource: CMotionSyncSettingSource): Array<CubismMotionSyncMappingInfo> {
        val mapping: MutableList<CubismMotionSyncMappingInfo> = java.util.ArrayList<CubismMotionSyncMappingInfo>()
        val audioParams = settingSource.getMapping().getAudioParameters()
        // An empty mapping map yields an empty array, before any parameter ids are collected.
        if ((settingSource.getMapping().getMappingMap().isEmpty())) {
            return mapping.toTypedArray()
        }

        val idList: Array<String> =
            settingSource.getMapping().getCubismParameters().map { it.getParameterId() }.toTypedArray()

        for ((id, item) in settingSource.getMapping().getMappingMap()) {
            val audio = audioParams.firstOrNull { it.getAudioId() == id } ?: continue

            when (item.getType()) {
                // A mapping item of Influency type stops the build with NotImplementedError
                // instead of being skipped.
                SettingType.Influency -> throw NotImplementedError()

                SettingType.Shape -> {
                    // Targets follow idList order, with NaN for each parameter that has no shape
                    // detail. For example, ids [A, B, C] with details for A = 0.5 and C = 1.0 give
                    // [0.5, NaN, 1.0].
                    val targets: FloatArray = idList.map {
                        (item.getDetails().get(it) as? ShapeMappingDetail)?.getTarget() ?: Float.NaN
                    }.toFloatArray()
                    mapping.add(
                        CubismMotionSyncMappingInfo(
                            id,
                            idList,
                            targets,
                            audio.getScale(),
                            audio.getEnabled()
                        )
                    )
                }

                else -> continue
            }
        }

        return mapping.toTypedArray()
    }

    /**
     * installEngine must run before isEngineAvailable or bakeMotion can find the CRI engine, and
     * releaseEngine undoes it.
     */
    companion object {
        /* CRI エンジンをインストール */
        fun installEngine() {
            try {
                // In development builds the library is loaded from a path relative to the working
                // directory. On any OS other than Windows or macOS nothing is installed.
                if (DebugUtil.cubismDevelopment) {
                    if (ResourceUtils.isWindows) {
                        CubismMotionSync.installEngine("libs/Live2DCubismMotionSync/Engine/windows/x86_64/Live2DCubismMotionSyncEngine_CRI.dll")
                    } else if (ResourceUtils.isMac) {
                        CubismMotionSync.installEngine("libs/Live2DCubismMotionSync/Engine/macos/libLive2DCubismMotionSyncEngine_CRI.dylib")
                    }
                } else {
                    // Release builds load the library from the application base directory, under
                    // dll64 on Windows and under res on macOS.
                    if (ResourceUtils.isWindows) {
                        val baseDir: String = ResourceUtils.getAppBaseDir().toString()
                        val resourceDir: String = Paths.get(baseDir, "dll64").toString()
                        AppLogger.info("engine path : " + Paths.get(
                            resourceDir,
                            "Live2DCubismMotionSyncEngine_CRI.dll"
                        ))
                        CubismMotionSync.installEngine(
                            Paths.get(resourceDir, "Live2DCubismMotionSyncEngine_CRI.dll").toString()
                        )
                    } else if (ResourceUtils.isMac) {
                        val baseDir: String = ResourceUtils.getAppBaseDir().toString()
                        val resourceDir: String = Paths.get(baseDir, "res").toString()
                        AppLogger.info("engine path : " + Paths.get(
                            resourceDir,
                            "libLive2DCubismMotionSyncEngine_CRI.dylib"
                        ))
                        CubismMotionSync.installEngine(
                            Paths.get(
                                resourceDir,
                                "libLive2DCubismMotionSyncEngine_CRI.dylib"
                            ).toString()
                        )
                    }
                }
            } catch (e: IllegalStateException) {
                // Only IllegalStateException is caught here; any other exception from the install
                // propagates to the caller.
                e.printStackTrace()
            }
        }

        /* エンジン使用可否を返す。現実装では CRI エンジンの使用可否を返す */
        fun isEngineAvailable(): Boolean {
            // Besides returning false, a missing engine shows the user a hint dialog on every
            // call, including every read of isAvailable.
            if ((null == CubismMotionSync.getEngine(EngineType.CRI))) {
                val message: String =
                    Messages.translate("CUB3-3646") + "\n" + String.format(
                        Messages.translate("CUB3-4356"),
                        AppContext.Product.Edition.label()
                    )
                UUOption.showHint(message, Messages.translate("CUBI-0003"), "HintDisableCRILipSync", false, false)
                return false
            }
            return true
        }

        fun releaseEngine() {
            // Does nothing when no CRI engine is installed.
            val engine = CubismMotionSync.getEngine(EngineType.CRI) ?: return

            CubismMotionSync.releaseEngine(engine, true)
            AppLogger.info("engine is released.")
        }

        /** Installs the analysis engine at start-up ([installEngine]). */
        fun initialize() = installEngine()

        /** Releases the analysis engine before the application ends ([releaseEngine]). */
        fun cleanup() = releaseEngine()

        /** Whether the analysis engine can be used; when not, the user is told why ([isEngineAvailable]). */
        val isAvailable: Boolean
            get() = isEngineAvailable()
    }
}
