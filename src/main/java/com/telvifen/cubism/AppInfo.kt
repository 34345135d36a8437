/*
 * Gives the viewer's name, version, build values, file extensions and links, mostly by passing the
 * request on to AppContext, ManualLinks and LocaleUtil.
 */
package com.telvifen.cubism

import com.telvifen.cubism.help.links.ManualLinks
import app.text.LocaleUtil

/**
 * ビューアの名前・版・ビルド情報と、扱うファイルの拡張子。
 */
object AppInfo {
    fun appName(): String = LocaleUtil.Target2.VIEWER.displayName

    fun version(): String = AppContext.getVersion()

    /** ビルドの日付 (jar の Implementation-Version とは別に記録されていなければ "-") */
    fun buildDate(): String = AppInfo::class.java.`package`?.specificationVersion ?: "-"

    /**
     * Same value as the editor's: the jar's Implementation-Version, or "dev".
     */
    fun buildNumber(): String = AppContext.buildInfo()

    fun moc3Extension(): String = AppContext.getMoc3Extension()

    fun model3JsonExtension(): String = AppContext.model3Extension()

    object Links {
        fun manualUrl(): String = ManualLinks.manualUrl()

        fun websiteUrl(): String = AppContext.Links.Urls.helpUrl()
    }
}
