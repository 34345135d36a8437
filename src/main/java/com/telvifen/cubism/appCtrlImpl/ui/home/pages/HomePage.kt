package com.telvifen.cubism.appCtrlImpl.ui.home.pages

import com.telvifen.cubism.CEAppCtrl
import com.telvifen.cubism.appCtrlImpl.ui.home.HomeCategories
import com.telvifen.cubism.web.NoticeData
import com.telvifen.graphics.HiDPIUtils
import com.telvifen.graphics.ResolutionImageSet
import com.telvifen.type.CIcon
import com.telvifen.ui.CWidget
import com.telvifen.ui.container.CScrollPane
import com.telvifen.ui.container.CVBox
import com.telvifen.util.DevMode
import com.telvifen.util.ResourceUtils
import com.telvifen.util.UUConfig
import java.io.File
import java.time.ZonedDateTime

/**
 * ホームダイアログの1ページ: an entry of the dialog's list with its card, filled once from the
 * notices ([loadContent]); a page whose content is newer than the last time the user saw it is
 * "loaded" and is shown first.
 *
 * The content comes from base URLs that are settings (`HomePage.base.<kind>`, `HomePage.site.<site>`
 * in [UUConfig]), empty by default: then the pages read the local folder
 * [ResourceUtils.getHomeDialogDir] and nothing is fetched.
 */
abstract class HomePage(val appCtrl: CEAppCtrl) {

    /** The page's category (pages give [section], tiles [category]). */
    open val section: HomeCategories.Category
        get() = category

    /**
     * Each default reads the other, so a subclass must override either section or category.
     */
    open val category: HomeCategories.Category
        get() = section

    abstract val title: String

    abstract val icon: CIcon

    /** The setting under which the date of the content last seen is kept; null: none is kept. */
    open val lastUpdateKey: String? = null

    /** Whether the page is offered (in the current language). */
    open val isAvailable: Boolean
        get() = true

    /**
     * The card wraps this box in a scroll pane, and contentPane and container both return this
     * same box.
     */
    private val box = CVBox()

    /** The card shown for the page. */
    val card: CWidget = CScrollPane(box)

    private var loaded = false

    /** The date of the content last seen, as kept when the dialog opened. */
    val lastUpdateDate: ZonedDateTime by lazy {
        // With no key, no setting or a value that is not a string, text is null. Null or empty
        // text gives EPOCH.
        val text = lastUpdateKey?.let { UUConfig.get<Any?>(it, "") as? String }
        try {
            if (text.isNullOrEmpty()) EPOCH else ZonedDateTime.parse(text)
        } catch (e: Exception) {
            // Unparsable text also gives EPOCH, so any content date then counts as newer.
            EPOCH
        }
    }

    /** Whether the page has content newer than the last time it was seen. */
    open fun isLoaded(): Boolean = loaded

    open fun setLoaded(value: Boolean) {
        loaded = value
    }

    /** Keeps [date] as the date of the content last seen. */
    fun setLastUpdateDate(date: ZonedDateTime) {
        // Reads the lazy date before storing the new one. Without this, a first read after this
        // call would return date, not the date kept when the dialog opened.
        lastUpdateDate
        lastUpdateKey?.let { UUConfig.set(it, date.toString()) }
    }

    fun contentPane(): CVBox = box

    fun container(): CVBox = box

    /** Fills the card; [notice] holds the dates of the latest content. */
    internal open fun loadContent(notice: NoticeData.Notice) {
        // By default this only forwards to loadLayout, so a page may override either one.
        loadLayout(notice)
    }

    /** Fills the card (the tiles' form of [loadContent]). */
    internal open fun loadLayout(notice: NoticeData.Notice) {
    }

    /** The page's card was shown: its content counts as seen. */
    open fun onShow() {
        // Only the flag is cleared. The stored date changes only through setLastUpdateDate.
        setLoaded(false)
    }

    /** The page was chosen in the list. */
    open fun onSelected() {
        box.revalidate()
    }

    /** The base URL of [site], ending in "/". */
    fun baseUrlOf(site: WebSite): String = base("HomePage.site." + site.name, site.name.lowercase())

    /** A file of the list of a tile, with its title (the tiles sort them by either). */
    class Entry(private val file: File, private val title: String) {
        fun file(): File = file

        fun title(): String = title
    }

    /** The home dialog's debug menus. */
    class DebugOptions(val enabled: Boolean)

    companion object {
        /**
         * This stands for "never seen", so every real content date is after it.
         */
        private val EPOCH: ZonedDateTime = ZonedDateTime.parse("1970-01-01T00:00:00Z")

        /**
         * The URL a base setting gives, ending in "/": the setting when it is set, else the local
         * folder [dirName] of the home dialog's folder (a file URL).
         */
        private fun base(key: String, dirName: String): String {
            // A missing, non-string or blank setting becomes empty, and the local folder is used.
            // Whitespace around a set value is dropped.
            val url = (UUConfig.get<Any?>(key, "") as? String)?.trim().orEmpty()
            // "a/b" becomes "a/b/", so relative file names can be appended directly.
            if (url.isNotEmpty()) return if (url.endsWith("/")) url else "$url/"
            // File.toURI ends in "/" only for an existing directory, so the slash is added when
            // the folder is absent.
            return File(ResourceUtils.getHomeDialogDir(), dirName).toURI().toString().let { if (it.endsWith("/")) it else "$it/" }
        }

        /** The base URL of the layouts of [kind], ending in "/". */
        @JvmStatic
        fun getBasePath(kind: LayoutKind): String = base("HomePage.base." + kind.name, kind.name.lowercase())

        @JvmStatic
        fun layoutBasePath(kind: LayoutKind): String = getBasePath(kind)

        /** The debug menus are offered in development mode. */
        @JvmStatic
        fun getDebugOptions(): DebugOptions? = DebugOptions(DevMode.getCubismDevelopment())

        /**
         * For example, "Start" gives "image/home/Start_24x24.png".
         */
        private fun icon(name: String): CIcon = HiDPIUtils.createIcon(ResolutionImageSet("image/home/${name}_24x24.png"))

        @JvmStatic
        fun announcementIcon(): CIcon = icon("Announcement")

        @JvmStatic
        fun releaseNotesIcon(): CIcon = icon("ReleaseNotes")

        @JvmStatic
        fun supportIcon(): CIcon = icon("Support")

        @JvmStatic
        fun startIcon(): CIcon = icon("Start")

        /**
         * These lazy icons are created once. The functions above call createIcon on every call.
         */
        val learnIcon: CIcon by lazy { icon("Learn") }

        val officialProductIcon: CIcon by lazy { icon("OfficialProduct") }

        val officialServiceIcon: CIcon by lazy { icon("OfficialService") }

        val nizimaRankingIcon: CIcon by lazy { icon("NizimaRanking") }
    }
}
