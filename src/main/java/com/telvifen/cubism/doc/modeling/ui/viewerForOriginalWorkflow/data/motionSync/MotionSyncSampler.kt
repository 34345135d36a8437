/*
 * Turns an audio file into per-frame parameter values for motion sync, and replays those values
 * when seeking. analyzeFile runs the lip-sync analyzer over baked values inside a blocking
 * progress task and collects one map per frame, keyed by the analyzer's IDs. buildMotionData then
 * re-keys those maps to parameter view IDs to form an AnalysisResult. applyFrameAtTime reads that
 * result at a timestamp, blends the two neighbouring frames and writes the values to the target.
 */
package com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.data.motionSync

import com.telvifen.cubism.appCtrlImpl.ui.motionSync.analyzer.CriLipSyncAnalyzer
import com.telvifen.cubism.appCtrlImpl.ui.motionSync.data.MotionSyncBakeSetting
import com.telvifen.cubism.doc.model.motionSync.CMotionSyncSettingSource
import com.telvifen.cubism.doc.model.motionSync.MotionSyncPostProcSetting
import com.telvifen.cubism.doc.model.motionSync.SyncType
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.core.ParameterTarget
import com.telvifen.util.SwingTaskRunner
import com.telvifen.util.UUOption
import com.telvifen.util.progress.ProgressTask
import java.io.File
import kotlin.math.ceil
import kotlin.math.floor
import app.text.Messages

/**
 * マップの一時表現
 * [Parameter View のID to 解析結果フレーム(null可))]
 */
private typealias AnalysisResultFrameTemp = Map<String, Float?>

object MotionSyncSampler {
  // 解析処理 -----------------------------------------------------------------------------------------------------------
  /**
   * 音声を解析
   *
   * @param file 元ファイル
   * @param setting CUBISM Editorの設定
   * @param modelTarget ターゲットモデル
   */
  fun analyzeFile(
    file: File?,
    mappingSetting: CMotionSyncSettingSource?,
    setting: MotionSyncBakeSetting,
    modelTarget: ParameterTarget,
  ): AnalysisResult? {
    // A missing file, a missing mapping or a mapping not ready for analysis yields null, as does
    // an unavailable analyzer below. Callers get no result rather than an empty one.
    if (file == null || mappingSetting == null || !mappingSetting.checkReadyForAnalyze()) {
      return null
    }
    if (!CriLipSyncAnalyzer.isAvailable) {
      return null
    }

    // This is the number of result frames per second, and applyFrameAtTime must use the same rate
    // to turn time back into frame indices.
    val sampleRate = mappingSetting.postProcSetting.sampleRate.toDouble()
    val syncType = mappingSetting.mapping.syncType

    return when (syncType) {
      SyncType.CRI -> {
        val result = arrayListOf<AnalysisResultFrameTemp>()

        val lipSyncAnalyzer = CriLipSyncAnalyzer(mappingSetting)

        // If baking returns null, the whole analysis returns null.
        val lipSyncValues = lipSyncAnalyzer.bakeMotion(file, setting, sampleRate) ?: return null

        SwingTaskRunner.runSynchronously { progTask: ProgressTask ->
          progTask.runTask(
            lipSyncValues.size,
            "",
            false,
            {
              // Frame 0 is always the analyzer's default values, and input entry 0 is skipped
              // below. So when every frame succeeds, the result holds exactly lipSyncValues.size
              // frames and result index k matches input index k.
              val defaultFrame = lipSyncAnalyzer.getDefaultValues()
              result.add(defaultFrame)

              progTask.setTotal(1)

              // 1フレーム分の内容をまとめたもの
              val lastValues = lipSyncAnalyzer.getDefaultValues()
              val currentValues = lipSyncAnalyzer.getDefaultValues()

              for ((i, values) in lipSyncValues.withIndex()) {
                if (i == 0) {
                  continue
                }
                // Frame numbers are passed 1-based (i + 1). A null frame shows an error and ends
                // the task, and the frames gathered up to that point still go on to
                // buildMotionData.
                val frame = lipSyncAnalyzer.analyze(values, i + 1, lastValues, currentValues) ?: run {
                  UUOption.showError(Messages.translate("CUB3-3469"))
                  return@runTask
                }

                result.add(frame)
                progTask.setTotal(1)
              }
            },
          )
        }

        buildMotionData(result, modelTarget)
      }
    }
  }

  // シーク -------------------------------------------------------------------------------------------------------------
  /**
   * シーク時の処理
   *
   * @param ms マイクロ秒
   */
  fun applyFrameAtTime(
    target: ParameterTarget,
    ms: Long,
    cacheData: AnalysisResult?,
    setting: MotionSyncPostProcSetting?,
  ) {
    // リセットしない
    if (cacheData == null || cacheData.isEmpty()) {
      return
    }

    // ms is treated as microseconds: frame = ms × rate / 1,000,000, with 60 per second when no
    // setting is given. For example, 1,025,000 at 60 gives 61.5, so frames 61 and 62 are blended
    // with ratio 0.5.
    val frame = ms * (setting?.sampleRate?.toLong() ?: 60L) / 1_000_000.0

    val frameFloor = floor(frame).toInt()
    val frameCeil = ceil(frame).toInt()

    // When the time falls beyond the last frame, nothing is written and the target keeps its
    // current values, just as with empty data.
    if (frameCeil >= cacheData.frameCount) {
      return
    }

    // 補間が不要
    if (frameFloor == frameCeil) {
      for (e in cacheData.getEntries(frameFloor)) {
        target.setParameter(e.first, e.second.toFloat())
      }
    } else {
      // 移行部分の値を補間..
      val ratio = (frame - frameFloor).toFloat()

      // The union of both frames' keys ensures that a parameter present in only one of the two
      // frames is still handled.
      val parameterKeys = cacheData.getKeys(frameFloor).toSet().union(cacheData.getKeys(frameCeil).toSet())

      for (key in parameterKeys) {
        val aValue = cacheData.getValue(frameFloor, key)
        val bValue = cacheData.getValue(frameCeil, key)

        if (aValue == null && bValue == null) {
          continue
        }

        // When only the later frame has a value, the result blends from the parameter's current
        // value on the target toward that value.
        if (aValue == null) {
          val current = target.getParameterValue(key) * (1.0f - ratio) + bValue!! * ratio
          target.setParameter(key, current)
        } else if (bValue == null) {
          // When only the earlier frame has a value, that value is held without blending.
          target.setParameter(key, aValue)
        } else {
          target.setParameter(key, aValue * (1.0f - ratio) + bValue * ratio)
        }
      }
    }
  }

  // データ -------------------------------------------------------------------------------------------------------------
  private fun buildMotionData(
    contents: List<AnalysisResultFrameTemp>,
    modelApi: ParameterTarget,
  ): AnalysisResult {
    // Each frame keeps only non-null values whose key resolves to a parameter view, re-keyed by
    // that view's ID. If two keys resolve to the same view ID, associate keeps the later pair.
    // Frame order and count stay unchanged, so a frame with nothing left becomes an empty map.
    val mId = contents.map { frame ->
      frame.mapNotNull { (key, value) ->
        value?.let {
          val viewId = modelApi.getModel().findParameterView(key)?.id ?: return@mapNotNull null

          val parameterValue = value

          Pair(viewId, parameterValue)
        }
      }.associate {
        it
      }
    }

    return AnalysisResult(mId)
  }
}
