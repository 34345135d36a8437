package com.telvifen.cubism.appCtrlImpl.ui.settings.display

import app.text.Messages
import com.telvifen.cubism.CEAppCtrl
import com.telvifen.cubism.appCtrlImpl.ui.display.BaseSettingsPanel
import com.telvifen.cubism.setting.AppSetting
import com.telvifen.ui.control.CLabel
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.SourceDataLine

/**
 * 音声設定: the playback of scenes with their sounds (the playback cache), and the audio outputs
 * the sounds can be played on.
 */
class AudioSettingsPage(appCtrl: CEAppCtrl) : BaseSettingsPanel(appCtrl) {
    /**
     * Taken when the page is made; the check box starts from it and revertSettings writes it back.
     */
    private val enablePlaybackCache: Boolean = AppSetting.animation.enablePlaybackCache

    override val pageTitle: String
        get() = Messages.identity("Audio")

    override fun buildPage() {
        val playback = section(Messages.identity("Playback"))
        playback.add(checkBox(Messages.identity("Playback cache"), enablePlaybackCache) {
            // Flips the live setting instead of reading the box, so box and setting agree only
            // while both start from the value taken above.
            AppSetting.animation.enablePlaybackCache = !AppSetting.animation.enablePlaybackCache
        })
        val outputs = section(Messages.identity("Audio outputs"))
        // Only mixers that can give a SourceDataLine (a playback line) are listed; any error while
        // asking the audio system lists none, shown as "-".
        val names = try {
            AudioSystem.getMixerInfo().filter { AudioSystem.getMixer(it).isLineSupported(javax.sound.sampled.Line.Info(SourceDataLine::class.java)) }.map { it.name }
        } catch (e: Exception) {
            emptyList()
        }
        // Without an output device the sounds of scenes are not played.
        if (names.isEmpty()) outputs.add(CLabel("-")) else names.forEach { outputs.add(CLabel(it)) }
        contentContainer().add(playback)
        contentContainer().add(outputs)
    }

    override fun revertSettings() {
        AppSetting.animation.enablePlaybackCache = enablePlaybackCache
    }
}
