/*
 * Chooses, saves and installs the light or dark FlatLaf theme, and hands out colours that follow
 * whichever theme is installed. ThemeManager stores the chosen mode as its enum name in UUConfig.
 * applyThemeMode installs the matching theme class, refreshes any open windows through FlatLaf,
 * and only then saves the mode. The colorTheme property ignores the saved setting and asks FlatLaf
 * whether the installed look and feel is dark. The theme property builds a Theme from that answer
 * and keeps it until UIManager reports a different look-and-feel object. Theme resolves each
 * colour through a chain of keys that ends in a built-in default or the shared fallback grey.
 */
package com.telvifen.ui.FlatLaF

import com.formdev.flatlaf.FlatLaf
import com.formdev.flatlaf.icons.FlatTreeCollapsedIcon
import com.formdev.flatlaf.icons.FlatTreeExpandedIcon
import com.telvifen.graphics.filter.ThemeImageFilter
import com.telvifen.ui.FlatLaF.CubismDarkTheme.CubismDarkTheme
import com.telvifen.ui.FlatLaF.CubismLightTheme.CubismLightTheme
import com.telvifen.util.UUConfig
import java.awt.Color
import java.awt.Window
import javax.swing.Icon
import javax.swing.LookAndFeel
import javax.swing.UIManager

/**
 * FlatLaf のテーマ (light / dark) と、テーマに応じた色.
 *
 * The mode is kept in the settings store; [ThemeManager.applyThemeMode] installs the matching
 * look and feel, at start and whenever the user picks another mode.
 */
object FlatLaFCommon {
    /**
     * Returns the object itself, for callers that expect an instance accessor.
     */
    val instance get() = this

    /** Kotlin callers written in the Java form reach the object this way. */
    val INSTANCE get() = this

    /**
     * Modes are saved and read back by name, so renaming a constant makes currentThemeMode fail to
     * match the saved string and fall back to LightMode.
     */
    enum class ColorThemeMode {
        LightMode,
        DarkMode
    }

    /**
     * テーマの選択と適用
     */
    object ThemeManager {
        /**
         * Returns this nested object itself.
         */
        val instance get() = this

        /**
         * The one settings key that currentThemeMode reads and applyThemeMode writes; changing it
         * leaves earlier choices unread, so every user starts again in LightMode.
         */
        private const val CONFIG_KEY = "FlatLaFCommon.ThemeManager.colorThemeMode"

        /** 保存されているテーマ (light when none was saved) */
        @JvmStatic
        fun currentThemeMode(): ColorThemeMode =
            ColorThemeMode.values().firstOrNull { it.name == UUConfig.get<String>(CONFIG_KEY, ColorThemeMode.LightMode.name) }
                ?: ColorThemeMode.LightMode

        /**
         * テーマを保存して適用する. The look and feel is installed at once; windows already open
         * are updated to it.
         */
        @JvmStatic
        fun applyThemeMode(mode: ColorThemeMode) {
            // Each branch calls its theme's installLafInfo before setup, in the same order for
            // both modes; adding a constant to ColorThemeMode needs a branch here.
            when (mode) {
                ColorThemeMode.LightMode -> {
                    CubismLightTheme.installLafInfo()
                    CubismLightTheme.setup()
                }
                ColorThemeMode.DarkMode -> {
                    CubismDarkTheme.installLafInfo()
                    CubismDarkTheme.setup()
                }
            }
            // With no window open, as at start-up, only the look and feel is installed; otherwise
            // FlatLaf.updateUI refreshes the component trees of the open windows so they pick up
            // the new colours.
            if (Window.getWindows().isNotEmpty()) FlatLaf.updateUI()
            // The mode is saved last: if installing throws, the exception leaves before this line
            // and the previously saved mode stays in the settings.
            UUConfig.set(CONFIG_KEY, mode.name)
        }
    }

    /** 適用中のテーマ (from the installed look and feel) */
    val colorTheme: ColorThemeMode
        get() = if (FlatLaf.isLafDark()) ColorThemeMode.DarkMode else ColorThemeMode.LightMode

    /**
     * The colorTheme property already compiles to a JVM getter named getColorTheme, so this
     * function takes another JVM name to avoid the clash; Java callers reach it as
     * colorThemeValue.
     */
    @JvmName("colorThemeValue")
    fun getColorTheme(): ColorThemeMode = colorTheme

    /**
     * themeLaf and themeCache form one pair, and only the theme getter writes them, always
     * together; themeLaf records the look-and-feel object under which the cached Theme was built.
     */
    private var themeLaf: LookAndFeel? = null
    private var themeCache: Theme? = null

    /**
     * 適用中のテーマの色. A new instance is made whenever the look and feel has changed, since
     * the colours are cached per instance.
     */
    val theme: Theme
        get() {
            // The look and feel is compared by identity (===): installing a new look-and-feel
            // object rebuilds the Theme, while defaults that change inside the same object keep
            // the cached one.
            val laf = UIManager.getLookAndFeel()
            val cached = themeCache
            if (cached != null && themeLaf === laf) return cached
            // The mode comes from colorTheme, that is from FlatLaf.isLafDark, so a dark look and
            // feel installed by other means still yields a DarkMode Theme.
            return Theme(colorTheme).also {
                themeCache = it
                themeLaf = laf
            }
        }

    /**
     * This has the same JVM name clash as getColorTheme, because the theme property's getter is
     * already getTheme.
     */
    @JvmName("themeValue")
    fun getTheme(): Theme = theme

    /** 折り畳みの開閉アイコン (the tree expand and collapse icons of the look and feel) */
    object FoldingIcons {
        /**
         * Falls back to a new FlatLaf tree icon when the look and feel defines no
         * Tree.expandedIcon; the key is read on every call, so a theme change shows at once.
         */
        @JvmStatic
        fun expandedIcon(): Icon = UIManager.getIcon("Tree.expandedIcon") ?: FlatTreeExpandedIcon()

        /**
         * The same lookup for the collapsed state, with FlatTreeCollapsedIcon as the fallback.
         */
        @JvmStatic
        fun collapsedIcon(): Icon = UIManager.getIcon("Tree.collapsedIcon") ?: FlatTreeCollapsedIcon()
    }

    /** [FoldingIcons] under the other name callers use. */
    object FoldIcons {
        /**
         * Both methods delegate, so FoldIcons and FoldingIcons always return the same icons.
         */
        @JvmStatic
        fun expandedIcon(): Icon = FoldingIcons.expandedIcon()

        @JvmStatic
        fun collapsedIcon(): Icon = FoldingIcons.collapsedIcon()
    }

    /**
     * テーマ色. Each colour is read from the theme key "CubismCommon.<name>" first, then from the
     * FlatLaf keys named, so a theme .properties file can override it.
     */
    class Theme internal constructor(val mode: ColorThemeMode) : CubismCommonColors() {

        /**
         * isDark comes from the mode passed to the constructor, not from the installed look and
         * feel; it only picks the built-in defaults of the blend-mode label colours.
         */
        private val isDark: Boolean get() = mode == ColorThemeMode.DarkMode

        /**
         * Shorthand for the inherited color lookup: the theme key "CubismCommon.<name>", then each
         * of lafKeys in order, then default, then the fallback grey.
         */
        private fun c(name: String, vararg lafKeys: String, default: Color? = null): Color = color(name, *lafKeys, default = default)

        // ---- general ----
        fun foreground(): Color = c("foreground", "Label.foreground")
        fun foregroundColor(): Color = foreground()
        fun textColor(): Color = c("textColor", "Label.foreground")

        @JvmName("textColorValue")
        fun getTextColor(): Color = textColor()
        fun defaultTextColor(): Color = textColor()
        fun labelForeground(): Color = c("labelForeground", "Label.foreground")
        fun panelForegroundColor(): Color = labelForeground()
        /**
         * This is a getter, so every read looks the colour up again instead of keeping a stored
         * value.
         */
        val defaultColor: Color get() = c("defaultColor", "Label.foreground")
        val strongColor: Color get() = c("strongColor", "Label.foreground")
        val neutralColor: Color get() = c("neutralColor", "Label.disabledForeground")
        val secondaryColor: Color get() = c("secondaryColor", "Label.disabledForeground")

        /**
         * The secondaryColor property and this function share a Kotlin name; on the JVM this
         * function is secondaryColorFunc.
         */
        @JvmName("secondaryColorFunc")
        fun secondaryColor(): Color = secondaryColor
        val tertiaryColor: Color get() = c("tertiaryColor", "Separator.foreground")
        /**
         * primaryColor, accent and highlight share one FlatLaf fallback chain, but each has its
         * own theme key, so a theme can give them different colours.
         */
        fun primaryColor(): Color = c("primaryColor", "Component.accentColor", "Component.focusColor")
        fun accent(): Color = c("accent", "Component.accentColor", "Component.focusColor")
        fun accentColor(): Color = accent()
        fun highlight(): Color = c("highlight", "Component.accentColor", "Component.focusColor")
        val highlightColor: Color get() = c("highlightColor", "Component.accentColor", "Component.focusColor")
        fun highlightBackground(): Color = c("highlightBackground", "List.selectionBackground")

        /**
         * lightBackgroundColor, darkBackgroundColor and contrastForeground below all read this
         * value, so overriding "CubismCommon.backgroundColor" shifts them as well.
         */
        val backgroundColor: Color get() = c("backgroundColor", "Panel.background")

        @JvmName("backgroundColorFunc")
        fun backgroundColor(): Color = backgroundColor
        fun normalBackground(): Color = backgroundColor
        fun panelBackground(): Color = c("panelBackground", "Panel.background")

        @JvmName("panelBackgroundValue")
        fun getPanelBackground(): Color = panelBackground()
        fun panelBackgroundColor(): Color = panelBackground()
        /**
         * There is no FlatLaf key here: without the theme key the colour lies 30% of the way from
         * the background to white, so a background of (60,63,65) gives (118,120,122). The blend is
         * computed even when the theme key exists.
         */
        fun lightBackgroundColor(): Color = c("lightBackgroundColor", default = ColorUtils.blend(backgroundColor, Color.WHITE, 0.3f))
        /**
         * Works like the light variant but blends towards black: a background of (60,63,65) gives
         * (42,44,45).
         */
        fun darkBackgroundColor(): Color = c("darkBackgroundColor", default = ColorUtils.blend(backgroundColor, Color.BLACK, 0.3f))
        fun overlayBaseColor(): Color = c("overlayBaseColor", "Panel.background")
        fun meshEditBackground(): Color = c("meshEditBackground", "Panel.background")
        val viewportBackground: Color get() = c("viewportBackground", "Viewport.background", "Panel.background")

        // ---- borders / lines ----
        val borderColor: Color get() = c("borderColor", "Component.borderColor", "Separator.foreground")

        /**
         * On the JVM this is borderColorFunc, next to borderColorValue below.
         */
        @JvmName("borderColorFunc")
        fun borderColor(): Color = borderColor

        /**
         * The borderColor property's getter is already getBorderColor on the JVM, so this
         * zero-argument form is renamed; the getBorderColor(fill) overload needs no rename because
         * its parameter list differs.
         */
        @JvmName("borderColorValue")
        fun getBorderColor(): Color = borderColor

        /** A border that stays visible around a swatch of [fill]. */
        fun getBorderColor(fill: Color): Color = ColorUtils.blend(fill, contrastColor(fill), 0.5f)
        fun border(): Color = borderColor
        fun fieldBorder(): Color = c("fieldBorder", "Component.borderColor")
        fun panelBorderColor(): Color = c("panelBorderColor", "Component.borderColor")
        fun menuBorderColor(): Color = c("menuBorderColor", "PopupMenu.borderColor", "Component.borderColor")
        val outlineColor: Color get() = c("outlineColor", "Component.borderColor")
        fun separatorColor(): Color = c("separatorColor", "Separator.foreground")

        @JvmName("separatorColorValue")
        fun getSeparatorColor(): Color = separatorColor()

        @JvmName("lineColorValue")
        fun getLineColor(): Color = c("lineColor", "Separator.foreground")

        // ---- fields / tables / trees ----
        val fieldBackground: Color get() = c("fieldBackground", "TextField.background")

        @JvmName("fieldBackgroundFunc")
        fun fieldBackground(): Color = fieldBackground
        fun fieldBackgroundColor(): Color = fieldBackground
        fun textFieldBackground(): Color = c("textFieldBackground", "TextField.background")
        fun textAreaBackgroundColor(): Color = c("textAreaBackgroundColor", "TextArea.background")
        fun disabledFieldBackground(): Color = c("disabledFieldBackground", "TextField.disabledBackground", "TextField.inactiveBackground")
        fun disabledBackground(): Color = c("disabledBackground", "ComboBox.disabledBackground", "Panel.background")
        fun editableForeground(): Color = c("editableForeground", "TextField.foreground")
        fun disabledForeground(): Color = c("disabledForeground", "Label.disabledForeground")
        fun disabledColor(): Color = disabledForeground()
        fun disabledTextColor(): Color = disabledForeground()
        fun hintTextColor(): Color = c("hintTextColor", "TextField.placeholderForeground", "Label.disabledForeground")
        fun noteTextColor(): Color = c("noteTextColor", "Label.disabledForeground")

        @JvmName("statusTextColorValue")
        fun getStatusTextColor(): Color = c("statusTextColor", "Label.disabledForeground")
        fun textHighlightColor(): Color = c("textHighlightColor", "TextField.selectionBackground")
        fun selectionColor(): Color = c("selectionColor", "List.selectionBackground")
        fun selectionBackground(): Color = selectionColor()
        fun selectionBackgroundColor(): Color = selectionColor()
        fun selectionForegroundColor(): Color = c("selectionForegroundColor", "List.selectionForeground")
        /**
         * Without a theme key, the colour lies 35% of the way from the field background to
         * (255,200,0); on a white field this gives (255,235,165).
         */
        fun matchBackgroundColor(): Color = c("matchBackgroundColor", default = ColorUtils.blend(fieldBackground, Color(255, 200, 0), 0.35f))
        fun selectedMatchBackgroundColor(): Color =
            c("selectedMatchBackgroundColor", default = ColorUtils.blend(fieldBackground, Color(255, 150, 0), 0.6f))
        fun headerBackgroundColor(): Color = c("headerBackgroundColor", "TableHeader.background")
        fun tableColor(): Color = c("tableColor", "Table.background")
        fun cellBackground(): Color = c("cellBackground", "Table.background")
        /**
         * The inactive selection colour is tried first, so when the look and feel defines it, a
         * selected cell uses it ahead of the focused selection colour.
         */
        fun selectedCellBackground(): Color = c("selectedCellBackground", "Table.selectionInactiveBackground", "Table.selectionBackground")
        fun selectedFocusedCellBackground(): Color = c("selectedFocusedCellBackground", "Table.selectionBackground")
        /**
         * The colour lies a quarter of the way from cellBackground to errorColor; a white cell
         * with the built-in red (219,88,96) gives (246,213,215).
         */
        fun errorCellBackground(): Color = c("errorCellBackground", default = ColorUtils.blend(cellBackground(), errorColor(), 0.25f))
        fun warningCellBackground(): Color = c("warningCellBackground", default = ColorUtils.blend(cellBackground(), warnColor(), 0.25f))
        fun treeBackground(): Color = c("treeBackground", "Tree.background")
        fun treeForeground(): Color = c("treeForeground", "Tree.foreground")
        fun treeSelectionBackground(): Color = c("treeSelectionBackground", "Tree.selectionBackground")
        fun treeSelectionForeground(): Color = c("treeSelectionForeground", "Tree.selectionForeground")
        fun treeInactiveSelectionBackground(): Color =
            c("treeInactiveSelectionBackground", "Tree.selectionInactiveBackground", "Tree.selectionBackground")
        fun treeInactiveSelectionForeground(): Color =
            c("treeInactiveSelectionForeground", "Tree.selectionInactiveForeground", "Tree.foreground")
        fun treeFocusBorderColor(): Color = c("treeFocusBorderColor", "Tree.selectionBorderColor", "Component.focusColor")
        fun treeDropBackground(): Color = c("treeDropBackground", "Tree.dropCellBackground", "Tree.selectionBackground")

        // ---- states ----
        fun error(): Color = c("error", "Actions.Red", default = Color(0xDB, 0x58, 0x60))
        fun errorColor(): Color = c("errorColor", "Actions.Red", default = Color(0xDB, 0x58, 0x60))
        /**
         * There is no default, so when none of the three keys is defined the result is the
         * fallback grey, not the red of errorColor.
         */
        fun errorTextColor(): Color = c("errorTextColor", "Component.error.focusedBorderColor", "Actions.Red")
        fun warnColor(): Color = c("warnColor", "Actions.Yellow", default = Color(0xED, 0xA2, 0x00))
        fun warningTextColor(): Color = c("warningTextColor", "Component.warning.focusedBorderColor", "Actions.Yellow")
        fun noticeColor(): Color = c("noticeColor", "Actions.Blue", default = Color(0x38, 0x9F, 0xD6))
        fun noticeForegroundColor(): Color = c("noticeForegroundColor", "Actions.Blue", default = Color(0x38, 0x9F, 0xD6))
        fun debugColor(): Color = c("debugColor", "Label.disabledForeground")
        fun recordingTextColor(): Color = c("recordingTextColor", "Actions.Red", default = Color(0xDB, 0x58, 0x60))
        fun orange(): Color = c("orange", default = Color(0xF0, 0x8C, 0x1E))
        fun badgeForeground(): Color = c("badgeForeground", default = Color.WHITE)
        fun artMeshForeground(): Color = c("artMeshForeground", "Label.foreground")
        fun deformerForeground(): Color = c("deformerForeground", "Actions.Green")
        fun itemColor(): Color = c("itemColor", "List.foreground", "Label.foreground")
        fun modifiedItemColor(): Color = c("modifiedItemColor", "Actions.Blue", default = Color(0x38, 0x9F, 0xD6))
        fun specialItemColor(): Color = c("specialItemColor", "Actions.Green", default = Color(0x59, 0xA8, 0x69))

        // ---- blend mode labels ----
        val addColor: Color get() = c("addColor", default = if (isDark) Color(0x6F, 0xB8, 0xFF) else Color(0x1F, 0x6F, 0xD0))
        /**
         * The dark or light default applies only when the theme does not define
         * "CubismCommon.multiplyColor"; addColor and overwriteColor work the same way.
         */
        val multiplyColor: Color get() = c("multiplyColor", default = if (isDark) Color(0xFF, 0x9E, 0x6F) else Color(0xC0, 0x50, 0x20))
        val overwriteColor: Color get() = c("overwriteColor", default = if (isDark) Color(0x9E, 0xE0, 0x7F) else Color(0x3A, 0x8A, 0x2A))

        /** トラックの色 (cycled by index) */
        val paletteColors: List<Color>
            get() = listOf(
                c("palette0", default = Color(0xE0, 0x6C, 0x75)),
                c("palette1", default = Color(0xE5, 0xC0, 0x7B)),
                c("palette2", default = Color(0x98, 0xC3, 0x79)),
                c("palette3", default = Color(0x56, 0xB6, 0xC2)),
                c("palette4", default = Color(0x61, 0xAF, 0xEF)),
                c("palette5", default = Color(0xC6, 0x78, 0xDD)),
                c("palette6", default = Color(0xD1, 0x9A, 0x66)),
                c("palette7", default = Color(0xAB, 0xB2, 0xBF))
            )

        /**
         * Filter for icons on a dark background: brighter, from the theme key
         * "CubismCommon.darkIconBrightness" when present.
         */
        fun darkIconFilterParameter(): ThemeImageFilter.Parameter =
            ThemeImageFilter.Parameter(brightness = ColorUtils.getInt("CubismCommon.darkIconBrightness") ?: 40)

        /**
         * Filter for icons on a light background: unchanged, unless the theme key
         * "CubismCommon.lightIconBrightness" says otherwise.
         */
        fun lightIconFilterParameter(): ThemeImageFilter.Parameter =
            ThemeImageFilter.Parameter(brightness = ColorUtils.getInt("CubismCommon.lightIconBrightness") ?: 0)

        // ---- derived colours ----

        /** 背景 [background] の上で読める文字色 (black or white) */
        fun contrastColor(background: Color): Color = if (isDarkColor(background)) Color.WHITE else Color.BLACK

        /** 背景 [background] に合わせた文字色 (the theme's text colour, inverted on a contrasting background) */
        fun contrastForeground(background: Color): Color =
            if (isDarkColor(background) == isDarkColor(backgroundColor)) textColor() else contrastColor(background)

        /**
         * foregroundFor, textColorFor and adjustTextColor all return contrastForeground. That
         * gives the theme's text colour when background is as dark or as light as the theme
         * background, and otherwise black or white from contrastColor.
         */
        fun foregroundFor(background: Color): Color = contrastForeground(background)

        fun textColorFor(background: Color): Color = contrastForeground(background)

        fun adjustTextColor(background: Color): Color = contrastForeground(background)

        /**
         * alpha is clamped to 0..1 and scaled by 255 with truncation, so 0.5 gives 127; the
         * colour's own alpha is dropped.
         */
        fun withAlpha(color: Color, alpha: Float): Color =
            Color(color.red, color.green, color.blue, (alpha.coerceIn(0f, 1f) * 255).toInt())

        /** A plain copy of a look-and-feel colour. */
        fun resolveColor(color: Color): Color = Color(color.rgb, true)

        /**
         * isDarkColor weights red, green and blue by 0.299, 0.587 and 0.114. The fallback grey
         * (128,128,128) scores exactly 128, so it counts as light and contrastColor returns black
         * on it.
         */
        companion object {
            /** Perceived brightness below the middle counts as dark. */
            @JvmStatic
            fun isDarkColor(color: Color): Boolean =
                (0.299 * color.red + 0.587 * color.green + 0.114 * color.blue) < 128
        }
    }
}
