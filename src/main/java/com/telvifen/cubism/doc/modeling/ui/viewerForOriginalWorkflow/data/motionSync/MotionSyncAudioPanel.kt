/*
 * Builds the motion-sync audio controls: a read-only path field that takes dropped or browsed
 * audio files, a reset button, a play/pause button and a repeat toggle, all acting on the shared
 * OWData_MotionSync. Loading a file first clears any previous audio and analysis, then asks data
 * to analyze the new file, and enables the playback controls only on success. The panel remembers
 * which setting source was selected at the last analysis. Pressing play re-analyzes and restarts
 * when the selection has changed, and otherwise resumes. updatePlaybackState keeps the button's
 * icon and tooltip matched to each start or stop.
 */
package com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.data.motionSync

import app.text.Messages
import com.telvifen.cubism.AppContext
import com.telvifen.cubism.doc.model.motionSync.CMotionSyncSettingSource
import com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow.ViewerConstants
import com.telvifen.graphics.HiDPIUtils
import com.telvifen.graphics.ResolutionImageSet
import com.telvifen.type.CIcon
import com.telvifen.ui.control.CDlgButton
import com.telvifen.ui.control.CIconButton
import com.telvifen.ui.control.CIconToggleButton
import com.telvifen.ui.control.CTextField
import com.telvifen.ui.control.CTwoStateIconButton
import com.telvifen.ui.event.filedrop.FileDropAdapter
import com.telvifen.ui.window.FileChooser
import com.telvifen.util.UUOption
import com.telvifen.util.UiThreads
import java.io.File

/** MotionSync 的音频面板：选择并分析音频，控制音频剪辑的播放、停止与重复。 */
class MotionSyncAudioPanel(val data: OWData_MotionSync) {
    /**
     * Its text is the path that reloadAudio reads back, so it is the panel's only record of the
     * loaded file.
     */
    val audioPathField = CTextField().apply {
        setEditable(false)
        setPrefWidth(350)
    }
    val browseButton = CDlgButton(Messages.instance.translate("CUB3-3534"))
    val resetClipButton = CIconButton(playSkipBackIcon).apply {
        setSelected(false)
        setToolTipText(Messages.instance.translate("CUB3-1154"))
        jButton.isFocusable = false
        setDisabledIcon(playSkipBackDisabledIcon)
    }
    /**
     * The main state shows play and runs reloadAudio; the sub state shows pause and runs stop.
     */
    val playPauseButton = CTwoStateIconButton(
        playIcon,
        playDisabledIcon,
        null, { reloadAudio() },
        pauseIcon,
        pauseDisabledIcon,
        null, { stop() },
        false
    ).apply {
        setToolTipText(Messages.instance.translate("CUBI-1666"))
        jButton.isFocusable = false
    }
    var repeatToggle = CIconToggleButton(repeatIcon).apply {
        setSelected(false)
        setToolTipText(Messages.instance.translate("MOVI-0094"))
        jButton.isFocusable = false
        setDisabledIcon(repeatDisabledIcon)
    }
        private set
    /**
     * The setting selected when the audio was last analyzed; reloadAudio compares it with the
     * current selection to decide between restart and resume.
     */
    private var settingSource: CMotionSyncSettingSource? = null

    init {
        // Only the first dropped file is used; a non-audio file shows a message with its name and
        // leaves the current audio as it was.
        audioPathField.dropTargetListener = FileDropAdapter { result ->
            UiThreads.invokeNowOrLater {
                if (!ViewerConstants.isAudioFile(result[0])) {
                    UUOption.showInformation(Messages.instance.translate("CUB3-1799") + result[0].name)
                } else loadAudioFile(result[0])
            }
        }

        audioPathField.setOnFocusGained {
            // Selecting the whole path on focus lets it be copied in one step.
            with(audioPathField) { jTextField.select(0, text.length) }
        }

        audioPathField.setOnFocusLost {
            // Returning the caret to 0 keeps the start of a long path in view.
            audioPathField.setCaretPos(0)
        }

        browseButton.addOnAction {
            val chooser = FileChooser.instance.create().apply {
                filters = arrayOf(AppContext.factory.audioFileFilter)
                setFileFilter(AppContext.factory.audioFileFilter)
            }
            // Cancelling the chooser returns null and leaves the current audio unchanged.
            val file = chooser.show() ?: return@addOnAction
            loadAudioFile(file)
        }

        // Reset only moves the clip back to its start; it does not change the button state.
        resetClipButton.addOnAction { data.resetClipPos0() }

        repeatToggle.addOnAction { data.isAudioRepeatPressed = repeatToggle.isSelected }

        // When the panel is built while data already holds audio and a setting, that state is
        // restored; otherwise the controls stay disabled until a file loads.
        if (data.audioFile != null && data.selectedMotionSyncSetting != null) {
            this.settingSource = data.selectedMotionSyncSetting
            audioPathField.setText(data.audioFile!!.absolutePath)
            audioPathField.setCaretPos(0)
        } else setControlsEnabled(false)

        repeatToggle.setSelected(data.isAudioRepeatPressed)
    }

    /** 更新音频剪辑状态，并同步播放按钮。 */
    fun togglePlayback() {
        // data decides the new playing state, and the button follows data.isAudioPlayingPressed.
        data.updateAudioClipState()
        updatePlaybackState(if (data.isAudioPlayingPressed) PlaybackState.START else PlaybackState.STOP)
    }

    /** 加载音频文件；文件不存在时清除音频。 */
    private fun loadAudioFile(file: File) {
        when {
            // A missing file clears the current audio. A failed update leaves the controls
            // disabled, because tryUpdateAudio has already cleared the audio.
            file.exists() -> if (tryUpdateAudio(file)) {
                this@MotionSyncAudioPanel.settingSource = data.selectedMotionSyncSetting
                audioPathField.setText(file.absolutePath)
                audioPathField.setCaretPos(0)
                setControlsEnabled(true)
            }
            else          -> clearAudio()
        }
    }

    /** 设置控件的启用/禁用。 */
    private fun setControlsEnabled(enable: Boolean) {
        resetClipButton.setEnabled(enable)
        playPauseButton.setEnabled(enable)
        repeatToggle.setEnabled(enable)
    }

    /** 更新音频文件。失败时返回 false。 */
    private fun tryUpdateAudio(file: File): Boolean = try {
        if (!file.exists()) false
        else {
            // Clearing before analysis means the old audio and results are gone even when the new
            // file fails; any exception is printed and counts as failure.
            clearAudio()
            if (!data.updateAudio(file)) false
            else true
        }
    } catch (e: Throwable) {
        e.printStackTrace()
        false
    }

    /** 开始播放；若设置已更改，则重新分析音频并从头播放。 */
    private fun reloadAudio() {
        // If the path no longer exists, this returns before the timeline or the button state is
        // touched.
        val file = File(audioPathField.getText()).apply { if (!exists()) return }
        // The timeline is reset and refreshed before every start or resume.
        data.projectData.viewerUiModel.clipSession().timeline().reset()
        data.projectData.viewerUiModel.clipSession().timeline().refresh()

        // A changed setting forces a new analysis; if it fails, playback stops and the stored
        // setting stays as it was.
        if (data.selectedMotionSyncSetting != settingSource) {
            if (!data.updateAudio(file)) {
                stop()
                return
            }
            settingSource = data.selectedMotionSyncSetting
            restart()
        } else {
            // With the same setting, analysis runs only when no result exists; its return value is
            // ignored, and playback resumes either way.
            if (data.analyzedResult == null) data.updateAudio(file)
            resume()
        }
    }

    /** 恢复音频剪辑。 */
    private fun resume() {
        data.resumeClip()
        updatePlaybackState(PlaybackState.START)
    }

    /** 停止音频剪辑。 */
    fun stop() {
        data.stopClip()
        updatePlaybackState(PlaybackState.STOP)
    }

    /** 从头重启音频剪辑。 */
    private fun restart() {
        data.restartClip()
        updatePlaybackState(PlaybackState.START)
    }

    /** 清除音频路径和分析结果。 */
    private fun clearAudio() {
        // After this the field is empty and the controls are disabled, so play cannot run with a
        // stale path.
        data.clearAudioAndAnalyzedParameterValues()
        updatePlaybackState(PlaybackState.STOP)
        audioPathField.setText("")
        data.audioFile = null
        setControlsEnabled(false)
    }

    /** 更新播放和暂停按钮的状态。 */
    private fun updatePlaybackState(state: PlaybackState) = when (state) {
        // START shows the pause face with its tooltip; STOP restores the play face.
        PlaybackState.START -> {
            playPauseButton.setState(CTwoStateIconButton.State.SUB)
            playPauseButton.setToolTipText(Messages.instance.translate("CUB3-1511"))
        }
        PlaybackState.STOP  -> {
            playPauseButton.setState(CTwoStateIconButton.State.MAIN)
            playPauseButton.setToolTipText(Messages.instance.translate("CUBI-1666"))
        }
    }

    private enum class PlaybackState { START, STOP }

    /**
     * Icons are created once per class and shared by every panel instance.
     */
    companion object {
        private val playSkipBackIcon: CIcon =
            HiDPIUtils.createIcon(ResolutionImageSet("image/icons/PlaySkipBack_24x24_Default.png"))
        private val playSkipBackDisabledIcon: CIcon =
            HiDPIUtils.createIcon(ResolutionImageSet("image/icons/PlaySkipBack_24x24_Disabled.png"))
        private val playIcon: CIcon =
            HiDPIUtils.createIcon(ResolutionImageSet("image/icons/Play_24x24_Default.png"))
        private val playDisabledIcon: CIcon =
            HiDPIUtils.createIcon(ResolutionImageSet("image/icons/Play_24x24_Disabled.png"))
        private val pauseIcon: CIcon =
            HiDPIUtils.createIcon(ResolutionImageSet("image/icons/Pause_24x24_Default.png"))
        private val pauseDisabledIcon: CIcon =
            HiDPIUtils.createIcon(ResolutionImageSet("image/icons/Pause_24x24_Disabled.png"))
        private val repeatIcon: CIcon =
            HiDPIUtils.createIcon(ResolutionImageSet("image/icons/Repeat_24x24_Default.png"))
        private val repeatDisabledIcon: CIcon =
            HiDPIUtils.createIcon(ResolutionImageSet("image/icons/Repeat_24x24_Disabled.png"))
    }
}
