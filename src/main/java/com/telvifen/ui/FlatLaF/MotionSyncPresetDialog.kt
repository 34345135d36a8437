/*
 * Declares the colour accessors a theme must supply and the protected factories that build each
 * colour from the look-and-feel defaults. Every factory goes through color. That lookup tries
 * "CubismCommon.<name>", then the factory's FlatLaf keys in order, then an optional built-in
 * default, and ends in the fallback grey, so it never returns null. ColorUtils.createColor copies
 * each hit into a plain Color, so every call returns a new object read from the defaults installed
 * at that moment. The factories are open, so a subclass may replace any chain; which factory backs
 * which accessor is left to the subclass.
 */
package com.telvifen.ui.FlatLaF

import java.awt.Color

/**
 * テーマ色の定義 (the colour set of a theme).
 *
 * [CubismCommonColors] extends this under this name; it declares the accessors that class caches
 * and the factories it calls. Each factory reads the theme key "CubismCommon.<name>" and, when the
 * look and feel has no such key, the matching FlatLaf key, so a theme .properties file can override
 * every colour.
 */
abstract class MotionSyncPresetDialog {
    /**
     * Every accessor is abstract, so a concrete subclass must implement all of them before it can
     * be instantiated.
     */
    abstract fun black(): Color
    abstract fun blue(): Color
    abstract fun gray(): Color
    abstract fun red(): Color
    abstract fun green(): Color
    abstract fun white(): Color
    abstract fun darkGray(): Color
    abstract fun inactive(): Color
    abstract fun blueBackground(): Color
    abstract fun grayBackground(): Color
    abstract fun dialogBackground(): Color
    abstract fun redBackground(): Color
    abstract fun greenBackground(): Color
    abstract fun yellowBackground(): Color
    abstract fun whiteBackground(): Color
    abstract fun darkGrayBackground(): Color
    abstract fun inactiveBackground(): Color
    abstract fun accentBackground(): Color
    abstract fun borderOrange(): Color
    abstract fun borderYellow(): Color
    abstract fun borderDashed(): Color
    abstract fun checkBoxOver(): Color
    abstract fun checkBoxOff(): Color
    abstract fun checkBoxOn(): Color
    abstract fun selection(): Color
    /**
     * buttonParts is the only accessor that returns a list; createButtonPartColors below yields
     * four colours in the order background, hover, pressed, border.
     */
    abstract fun buttonParts(): List<Color>
    abstract fun translucentBackground(): Color
    abstract fun boundingBox(): Color
    abstract fun boundingBox2(): Color
    abstract fun background(): Color
    abstract fun subBackground(): Color
    abstract fun backgroundTextArea(): Color
    abstract fun active(): Color
    abstract fun line(): Color
    abstract fun veryDarkGray(): Color
    abstract fun lineText(): Color
    abstract fun mediumGray(): Color
    abstract fun tintTextDisable(): Color
    abstract fun icon(): Color
    abstract fun lightBackground(): Color
    abstract fun lightBorder(): Color
    abstract fun darkBorder(): Color
    abstract fun compLine(): Color
    abstract fun blueButton(): Color
    abstract fun btnDisabled(): Color
    abstract fun buttonSelected(): Color
    abstract fun buttonHover(): Color
    abstract fun errorBorder(): Color
    abstract fun successBorder(): Color
    abstract fun infoBorder(): Color
    abstract fun errorBackground(): Color
    abstract fun successBackground(): Color
    abstract fun infoBackground(): Color
    abstract fun warningLine(): Color
    abstract fun errorDisabled(): Color
    abstract fun infoDisabled(): Color
    abstract fun tableBackground(): Color
    abstract fun tableSelectedBackground(): Color
    abstract fun trackedBackground(): Color
    abstract fun tableForeground(): Color
    abstract fun tableWait(): Color
    abstract fun tableSelectedForeground(): Color
    abstract fun tableActive(): Color
    abstract fun tableDrop(): Color
    abstract fun tableLine(): Color
    abstract fun inputRowBorder(): Color
    abstract fun inputRowBackground(): Color
    abstract fun inputRowHighlight(): Color
    abstract fun buttonIcon(): Color
    abstract fun presetBlue(): Color
    abstract fun deformer(): Color
    abstract fun simpleBackground(): Color
    abstract fun selectedCellBorder(): Color
    abstract fun cellBorder(): Color
    abstract fun rowBorder(): Color
    abstract fun treeLine(): Color
    abstract fun modelTableBorder(): Color
    abstract fun headerBackground(): Color
    abstract fun headerForeground(): Color

    /**
     * The colour under "CubismCommon.[name]", else the first of [lafKeys] the look and feel defines,
     * else [default] (or the shared fallback colour).
     */
    protected fun color(name: String, vararg lafKeys: String, default: Color? = null): Color =
        ColorUtils.createColor("CubismCommon.$name")
            ?: lafKeys.firstNotNullOfOrNull { ColorUtils.createColor(it) }
            ?: default
            ?: ColorUtils.fallbackColor()

    /**
     * The open factories follow in alphabetical order; each pairs a theme key with its FlatLaf
     * keys and runs the whole lookup again on every call.
     */
    protected open fun createAccentBackgroundColor(): Color = color("accentBackground", "List.selectionBackground")
    protected open fun createAccentColor(): Color = color("accent", "Component.accentColor", "Component.focusColor")
    /**
     * active2 follows the focus colour, while active below follows the accent colour.
     */
    protected open fun createActive2Color(): Color = color("active2", "Component.focusColor")
    protected open fun createActiveColor(): Color = color("active", "Component.accentColor")
    protected open fun createBackgroundColor(): Color = color("background", "Panel.background")
    protected open fun createBackgroundTextAreaColor(): Color = color("backgroundTextArea", "TextArea.background")
    /**
     * This falls back to the panel background rather than to black, so only the theme key can make
     * it differ from the background.
     */
    protected open fun createBlackBackgroundColor(): Color = color("blackBackground", "Panel.background")
    /**
     * There is no FlatLaf key: the result is the theme key or Color.BLACK, so the fallback grey is
     * never reached here.
     */
    protected open fun createBlackColor(): Color = color("black", default = Color.BLACK)
    protected open fun createBlueBackgroundColor(): Color = color("blueBackground", "Panel.background")
    protected open fun createBlueButtonColor(): Color = color("blueButton", "Button.default.background")
    protected open fun createBlueColor(): Color = color("blue", "Actions.Blue")
    protected open fun createBorderBlackColor(): Color = color("borderBlack", "Component.borderColor")
    protected open fun createBorderBlueColor(): Color = color("borderBlue", "Actions.Blue")
    /**
     * The cyan border here and the orange border below both default to Color constants, so without
     * a theme key they look the same under light and dark themes.
     */
    protected open fun createBorderCyanColor(): Color = color("borderCyan", default = Color.CYAN)
    protected open fun createBorderDashedColor(): Color = color("borderDashed", "Component.borderColor")
    protected open fun createBorderGrayColor(): Color = color("borderGray", "Component.borderColor")
    protected open fun createBorderGreenColor(): Color = color("borderGreen", "Actions.Green")
    protected open fun createBorderOrangeColor(): Color = color("borderOrange", default = Color.ORANGE)
    /**
     * The default-button background is tried first and the plain button background second.
     */
    protected open fun createButtonDefaultColor(): Color = color("buttonDefault", "Button.default.background", "Button.background")
    protected open fun createButtonHoverColor(): Color = color("buttonHover", "Button.hoverBackground")
    /**
     * buttonIcon, gray and icon all end at Actions.Grey; only their theme keys tell them apart.
     */
    protected open fun createButtonIconColor(): Color = color("buttonIcon", "Actions.Grey")
    /** ボタン各部の色 (background, hover, pressed, border) */
    protected open fun createButtonPartColors(): List<Color> = listOf(
        color("buttonPartBackground", "Button.background"),
        color("buttonPartHover", "Button.hoverBackground"),
        color("buttonPartPressed", "Button.pressedBackground"),
        color("buttonPartBorder", "Button.borderColor", "Component.borderColor")
    )
    protected open fun createButtonPressedColor(): Color = color("buttonPressed", "Button.pressedBackground")
    protected open fun createButtonSelectedColor(): Color = color("buttonSelected", "Button.selectedBackground")
    protected open fun createCellBackgroundColor(): Color = color("cellBackground", "Table.background")
    protected open fun createCellBorderColor(): Color = color("cellBorder", "Table.gridColor")
    /**
     * checkBoxBackground and checkBoxOff go through the same FlatLaf keys and differ only in their
     * theme keys.
     */
    protected open fun createCheckBoxBackgroundColor(): Color = color("checkBoxBackground", "CheckBox.icon.background", "Panel.background")
    protected open fun createCheckBoxBorderColor(): Color = color("checkBoxBorder", "CheckBox.icon.borderColor", "Component.borderColor")
    protected open fun createCheckBoxOffColor(): Color = color("checkBoxOff", "CheckBox.icon.background", "Panel.background")
    protected open fun createCheckBoxOnColor(): Color = color("checkBoxOn", "CheckBox.icon.checkmarkColor", "Component.accentColor")
    protected open fun createCheckBoxOverColor(): Color = color("checkBoxOver", "CheckBox.icon.hoverBorderColor", "Component.focusColor")
    protected open fun createCompLineColor(): Color = color("compLine", "Separator.foreground")
    protected open fun createDarkBorderColor(): Color = color("darkBorder", "Component.borderColor")
    protected open fun createDarkGrayBackgroundColor(): Color = color("darkGrayBackground", "Panel.background")
    /**
     * darkGray, mediumGray and veryDarkGray use fixed Color defaults, so without theme keys they
     * stay the same in both modes.
     */
    protected open fun createDarkGrayColor(): Color = color("darkGray", default = Color.DARK_GRAY)
    protected open fun createDarkTextColor(): Color = color("darkText", "Label.foreground")
    protected open fun createDeformerColor(): Color = color("deformer", "Actions.Green")
    protected open fun createDialogBackgroundColor(): Color = color("dialogBackground", "Panel.background")
    /**
     * dialog and dialogBackground both end at Panel.background.
     */
    protected open fun createDialogColor(): Color = color("dialog", "Panel.background")
    protected open fun createErrorBackgroundColor(): Color = color("errorBackground", "Panel.background")
    /**
     * FlatLaf's error border key is tried first, and the generic red action colour is used when a
     * look and feel lacks it.
     */
    protected open fun createErrorBorderColor(): Color = color("errorBorder", "Component.error.borderColor", "Actions.Red")
    protected open fun createErrorDisabledColor(): Color = color("errorDisabled", "Label.disabledForeground")
    protected open fun createFocusColor(): Color = color("focus", "Component.focusColor")
    protected open fun createFrameColor(): Color = color("frame", "Component.borderColor")
    protected open fun createGrayBackgroundColor(): Color = color("grayBackground", "Panel.background")
    protected open fun createGrayColor(): Color = color("gray", "Actions.Grey")
    protected open fun createGreenBackgroundColor(): Color = color("greenBackground", "Panel.background")
    /**
     * green, deformer and successBorder share Actions.Green as their fallback.
     */
    protected open fun createGreenColor(): Color = color("green", "Actions.Green")
    protected open fun createHeaderBackgroundColor(): Color = color("headerBackground", "TableHeader.background")
    protected open fun createHeaderForegroundColor(): Color = color("headerForeground", "TableHeader.foreground")
    protected open fun createHoverColor(): Color = color("hover", "Button.hoverBackground")
    protected open fun createIconColor(): Color = color("icon", "Actions.Grey")
    protected open fun createInactiveBackgroundColor(): Color = color("inactiveBackground", "Panel.background")
    protected open fun createInactiveColor(): Color = color("inactive", "Label.disabledForeground")
    protected open fun createInfoBackgroundColor(): Color = color("infoBackground", "Panel.background")
    protected open fun createInfoBorderColor(): Color = color("infoBorder", "Actions.Blue")
    protected open fun createInfoDisabledColor(): Color = color("infoDisabled", "Label.disabledForeground")
    protected open fun createInputRowBackgroundColor(): Color = color("inputRowBackground", "TextField.background")
    protected open fun createInputRowBorderColor(): Color = color("inputRowBorder", "Component.borderColor")
    protected open fun createInputRowHighlightColor(): Color = color("inputRowHighlight", "List.selectionBackground")
    /**
     * Unlike Theme.lightBackgroundColor, which blends the background towards white, this falls
     * back to the plain panel background.
     */
    protected open fun createLightBackgroundColor(): Color = color("lightBackground", "Panel.background")
    protected open fun createLightBorderColor(): Color = color("lightBorder", "Component.borderColor")
    /**
     * lightText defaults straight to white, with no FlatLaf key in between.
     */
    protected open fun createLightTextColor(): Color = color("lightText", default = Color.WHITE)
    protected open fun createLineColor(): Color = color("line", "Separator.foreground")
    protected open fun createLineTextColor(): Color = color("lineText", "Label.foreground")
    protected open fun createMediumBorderColor(): Color = color("mediumBorder", "Component.borderColor")
    protected open fun createMediumGrayColor(): Color = color("mediumGray", default = Color.GRAY)
    protected open fun createModelTableBorderColor(): Color = color("modelTableBorder", "Component.borderColor")
    protected open fun createRedBackgroundColor(): Color = color("redBackground", "Panel.background")
    protected open fun createRedColor(): Color = color("red", "Actions.Red")
    /**
     * rowBorder, cellBorder, tableHash and tableLine all end at Table.gridColor, so without theme
     * keys every table line has one colour.
     */
    protected open fun createRowBorderColor(): Color = color("rowBorder", "Table.gridColor")
    protected open fun createSelectedCellBackgroundColor(): Color = color("selectedCellBackground", "Table.selectionBackground")
    protected open fun createSelectedCellBorderColor(): Color = color("selectedCellBorder", "Component.focusColor")
    protected open fun createSelectionColor(): Color = color("selection", "List.selectionBackground")
    protected open fun createSimpleBackgroundColor(): Color = color("simpleBackground", "Panel.background")
    protected open fun createSubBackgroundColor(): Color = color("subBackground", "Panel.background")
    protected open fun createSuccessBackgroundColor(): Color = color("successBackground", "Panel.background")
    protected open fun createSuccessBorderColor(): Color = color("successBorder", "Actions.Green")
    protected open fun createTableActiveColor(): Color = color("tableActive", "Table.selectionBackground")
    protected open fun createTableBackgroundColor(): Color = color("tableBackground", "Table.background")
    /**
     * The drop highlight falls back to the table selection colour when the look and feel defines
     * no drop colour.
     */
    protected open fun createTableDropColor(): Color = color("tableDrop", "Table.dropCellBackground", "Table.selectionBackground")
    protected open fun createTableForegroundColor(): Color = color("tableForeground", "Table.foreground")
    protected open fun createTableHashColor(): Color = color("tableHash", "Table.gridColor")
    protected open fun createTableLineColor(): Color = color("tableLine", "Table.gridColor")
    protected open fun createTableSelectedBackgroundColor(): Color = color("tableSelectedBackground", "Table.selectionBackground")
    protected open fun createTableSelectedForegroundColor(): Color = color("tableSelectedForeground", "Table.selectionForeground")
    protected open fun createTableWaitColor(): Color = color("tableWait", "Label.disabledForeground")
    protected open fun createTintTextDisableColor(): Color = color("tintTextDisable", "Label.disabledForeground")
    protected open fun createTrackedBackgroundColor(): Color = color("trackedBackground", "Table.background")
    /**
     * Without the theme key this is black at alpha 64 of 255, about one quarter opaque.
     */
    protected open fun createTranslucentBackgroundColor(): Color = color("translucentBackground", default = Color(0, 0, 0, 64))
    /**
     * Tree.hash is the Swing key for the colour of the lines that connect tree nodes.
     */
    protected open fun createTreeLineColor(): Color = color("treeLine", "Tree.hash")
    protected open fun createVeryDarkGrayColor(): Color = color("veryDarkGray", default = Color(32, 32, 32))
    protected open fun createWarningBackgroundColor(): Color = color("warningBackground", "Panel.background")
    /**
     * The component warning border key is tried first, then Actions.Yellow.
     */
    protected open fun createWarningLineColor(): Color = color("warningLine", "Component.warning.borderColor", "Actions.Yellow")
    protected open fun createWhiteBackgroundColor(): Color = color("whiteBackground", "Panel.background")
    protected open fun createWhiteColor(): Color = color("white", default = Color.WHITE)
    protected open fun createYellowBackgroundColor(): Color = color("yellowBackground", "Panel.background")
    /**
     * There is no default, so when Actions.Yellow is undefined the result is the fallback grey, as
     * with every factory here that names only FlatLaf keys.
     */
    protected open fun createYellowColor(): Color = color("yellow", "Actions.Yellow")
}
