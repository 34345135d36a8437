/*
 * Supplies the colors behind the getters this class overrides from MotionSyncPresetDialog, each
 * cached in a private lazy property. The first call to a getter reads its property, which runs
 * that property's initializer. That initializer is either a create function or a direct
 * ColorUtils.createColor lookup by a "CubismCommon." key string. Every later call returns the
 * stored Color without running the initializer again. Nothing is built when the object is
 * constructed, so getters can be called in any order, and a color that is never asked for is never
 * created.
 */
package com.telvifen.ui.FlatLaF

import java.awt.Color

/**
 * Theme colors, each resolved lazily on first access. A color whose key is
 * missing from the theme falls back to the default color.
 */
abstract class CubismCommonColors : MotionSyncPresetDialog() {
    /**
     * Kotlin's default lazy mode is synchronized: if several threads read this property before it
     * has a value, createBlackColor runs once and every reader gets the same instance. The stored
     * value then stays for the life of this object, so a color change made after the first read
     * does not reach it.
     */
    private val blackColor: Color by lazy { createBlackColor() }
    private val blueColor: Color by lazy { createBlueColor() }
    private val grayColor: Color by lazy { createGrayColor() }
    private val dialogColor: Color by lazy { createDialogColor() }
    private val redColor: Color by lazy { createRedColor() }
    private val greenColor: Color by lazy { createGreenColor() }
    private val yellowColor: Color by lazy { createYellowColor() }
    private val whiteColor: Color by lazy { createWhiteColor() }
    private val darkGrayColor: Color by lazy { createDarkGrayColor() }
    private val inactiveColor: Color by lazy { createInactiveColor() }
    private val accentColor: Color by lazy { createAccentColor() }

    /**
     * If a create function throws, lazy stores nothing and passes the exception to the caller. The
     * next read of the same property calls the create function again rather than returning a
     * partly built value.
     */
    private val blackBackgroundColor: Color by lazy { createBlackBackgroundColor() }
    private val blueBackgroundColor: Color by lazy { createBlueBackgroundColor() }
    private val grayBackgroundColor: Color by lazy { createGrayBackgroundColor() }
    private val dialogBackgroundColor: Color by lazy { createDialogBackgroundColor() }
    private val redBackgroundColor: Color by lazy { createRedBackgroundColor() }
    private val greenBackgroundColor: Color by lazy { createGreenBackgroundColor() }
    private val yellowBackgroundColor: Color by lazy { createYellowBackgroundColor() }
    private val whiteBackgroundColor: Color by lazy { createWhiteBackgroundColor() }
    private val darkGrayBackgroundColor: Color by lazy { createDarkGrayBackgroundColor() }
    private val inactiveBackgroundColor: Color by lazy { createInactiveBackgroundColor() }
    private val accentBackgroundColor: Color by lazy { createAccentBackgroundColor() }

    /**
     * Border colors mix two initializer styles. Most call a create function, while borderWhite,
     * borderPurple, borderPink, borderYellow and borderRed look their key up directly in their own
     * initializer.
     */
    private val borderBlackColor: Color by lazy { createBorderBlackColor() }
    private val borderGrayColor: Color by lazy { createBorderGrayColor() }
    /**
     * createColor returns a nullable Color, and the elvis operator uses ColorUtils.fallbackColor()
     * only when that result is null, so a found color is never replaced. Example: if createColor
     * returns null for "CubismCommon.borderWhite", the first read stores the fallback and every
     * later read returns that same stored fallback.
     */
    private val borderWhiteColor: Color by lazy { ColorUtils.createColor("CubismCommon.borderWhite") ?: ColorUtils.fallbackColor() }
    private val borderOrangeColor: Color by lazy { createBorderOrangeColor() }
    private val borderBlueColor: Color by lazy { createBorderBlueColor() }
    private val borderCyanColor: Color by lazy { createBorderCyanColor() }
    /**
     * Editing this literal changes which key createColor is asked for. A key that yields null
     * falls back silently, with no error raised here.
     */
    private val borderPurpleColor: Color by lazy { ColorUtils.createColor("CubismCommon.borderPurple") ?: ColorUtils.fallbackColor() }
    private val borderPinkColor: Color by lazy { ColorUtils.createColor("CubismCommon.borderPink") ?: ColorUtils.fallbackColor() }
    private val borderGreenColor: Color by lazy { createBorderGreenColor() }
    private val borderYellowColor: Color by lazy { ColorUtils.createColor("CubismCommon.borderYellow") ?: ColorUtils.fallbackColor() }
    private val borderRedColor: Color by lazy { ColorUtils.createColor("CubismCommon.borderRed") ?: ColorUtils.fallbackColor() }
    private val borderDashedColor: Color by lazy { createBorderDashedColor() }
    private val checkBoxBorderColor: Color by lazy { createCheckBoxBorderColor() }
    private val checkBoxOverColor: Color by lazy { createCheckBoxOverColor() }
    private val checkBoxOffColor: Color by lazy { createCheckBoxOffColor() }
    private val checkBoxOnColor: Color by lazy { createCheckBoxOnColor() }
    private val frameColor: Color by lazy { createFrameColor() }
    private val checkBoxBackgroundColor: Color by lazy { createCheckBoxBackgroundColor() }
    private val darkTextColor: Color by lazy { createDarkTextColor() }
    private val lightTextColor: Color by lazy { createLightTextColor() }
    private val selectionColor: Color by lazy { createSelectionColor() }
    private val focusColor: Color by lazy { createFocusColor() }
    private val hoverColor: Color by lazy { createHoverColor() }

    /**
     * The lazy holds whatever list createButtonPartColors returns. buttonParts hands out that same
     * object on every call, so all callers share one list instance.
     */
    private val buttonPartColors: List<Color> by lazy { createButtonPartColors() }
    private val translucentBackgroundColor: Color by lazy { createTranslucentBackgroundColor() }
    /**
     * The two bounding-box keys are resolved independently. One can find a color while the other
     * falls back, and if both return null they end up with the same fallback color.
     */
    private val boundingBoxColor: Color by lazy { ColorUtils.createColor("CubismCommon.boundingBox") ?: ColorUtils.fallbackColor() }
    private val boundingBox2Color: Color by lazy { ColorUtils.createColor("CubismCommon.boundingBox2") ?: ColorUtils.fallbackColor() }
    /**
     * General surface colors. Each property is initialized on its own, so reading background does
     * not create subBackground or any other neighbour.
     */
    private val backgroundColor: Color by lazy { createBackgroundColor() }
    private val subBackgroundColor: Color by lazy { createSubBackgroundColor() }
    private val backgroundTextAreaColor: Color by lazy { createBackgroundTextAreaColor() }
    private val activeColor: Color by lazy { createActiveColor() }
    private val active2Color: Color by lazy { createActive2Color() }
    private val lineColor: Color by lazy { createLineColor() }
    private val veryDarkGrayColor: Color by lazy { createVeryDarkGrayColor() }
    private val lineTextColor: Color by lazy { createLineTextColor() }
    private val mediumGrayColor: Color by lazy { createMediumGrayColor() }
    private val tintTextDisableColor: Color by lazy { createTintTextDisableColor() }
    private val iconColor: Color by lazy { createIconColor() }
    private val lightBackgroundColor: Color by lazy { createLightBackgroundColor() }
    private val lightBorderColor: Color by lazy { createLightBorderColor() }
    private val darkBorderColor: Color by lazy { createDarkBorderColor() }
    private val mediumBorderColor: Color by lazy { createMediumBorderColor() }

    private val compLineColor: Color by lazy { createCompLineColor() }
    private val buttonDefaultColor: Color by lazy { createButtonDefaultColor() }
    private val blueButtonColor: Color by lazy { createBlueButtonColor() }
    private val buttonPressedColor: Color by lazy { createButtonPressedColor() }
    /**
     * This is the only button color here that is built by a direct key lookup instead of a create
     * function.
     */
    private val btnDisabledColor: Color by lazy { ColorUtils.createColor("CubismCommon.btnDisabled") ?: ColorUtils.fallbackColor() }
    private val buttonSelectedColor: Color by lazy { createButtonSelectedColor() }

    private val buttonHoverColor: Color by lazy { createButtonHoverColor() }
    private val errorBorderColor: Color by lazy { createErrorBorderColor() }
    private val successBorderColor: Color by lazy { createSuccessBorderColor() }
    private val infoBorderColor: Color by lazy { createInfoBorderColor() }
    private val errorBackgroundColor: Color by lazy { createErrorBackgroundColor() }
    private val successBackgroundColor: Color by lazy { createSuccessBackgroundColor() }
    private val infoBackgroundColor: Color by lazy { createInfoBackgroundColor() }
    private val warningBackgroundColor: Color by lazy { createWarningBackgroundColor() }
    private val warningLineColor: Color by lazy { createWarningLineColor() }
    private val errorDisabledColor: Color by lazy { createErrorDisabledColor() }
    private val infoDisabledColor: Color by lazy { createInfoDisabledColor() }

    private val tableBackgroundColor: Color by lazy { createTableBackgroundColor() }
    private val tableSelectedBackgroundColor: Color by lazy { createTableSelectedBackgroundColor() }
    private val trackedBackgroundColor: Color by lazy { createTrackedBackgroundColor() }
    private val tableForegroundColor: Color by lazy { createTableForegroundColor() }
    private val tableWaitColor: Color by lazy { createTableWaitColor() }
    private val tableSelectedForegroundColor: Color by lazy { createTableSelectedForegroundColor() }
    private val tableActiveColor: Color by lazy { createTableActiveColor() }
    private val tableDropColor: Color by lazy { createTableDropColor() }
    private val tableLineColor: Color by lazy { createTableLineColor() }
    private val tableHashColor: Color by lazy { createTableHashColor() }

    private val inputRowBorderColor: Color by lazy { createInputRowBorderColor() }
    private val inputRowBackgroundColor: Color by lazy { createInputRowBackgroundColor() }
    private val inputRowHighlightColor: Color by lazy { createInputRowHighlightColor() }
    private val buttonIconColor: Color by lazy { createButtonIconColor() }
    /**
     * The field name differs from its getter, presetBlue. Search for the field name when tracing
     * where the "CubismCommon.colorPresetBlue" key is read.
     */
    private val colorPresetBlue: Color by lazy { ColorUtils.createColor("CubismCommon.colorPresetBlue") ?: ColorUtils.fallbackColor() }
    private val deformerColor: Color by lazy { createDeformerColor() }
    private val simpleBackgroundColor: Color by lazy { createSimpleBackgroundColor() }

    private val selectedCellBackgroundColor: Color by lazy { createSelectedCellBackgroundColor() }
    private val selectedCellBorderColor: Color by lazy { createSelectedCellBorderColor() }
    private val cellBackgroundColor: Color by lazy { createCellBackgroundColor() }
    private val cellBorderColor: Color by lazy { createCellBorderColor() }
    private val rowBorderColor: Color by lazy { createRowBorderColor() }
    private val treeLineColor: Color by lazy { createTreeLineColor() }
    private val modelTableBorderColor: Color by lazy { createModelTableBorderColor() }
    private val headerBackgroundColor: Color by lazy { createHeaderBackgroundColor() }
    private val headerForegroundColor: Color by lazy { createHeaderForegroundColor() }

    /**
     * This override adds no logic, so changing the returned color means changing the initializer
     * or the create function behind blackColor. The first call here is the moment createBlackColor
     * runs.
     */
    override fun black(): Color {
        return this.blackColor
    }

    override fun blue(): Color {
        return this.blueColor
    }

    override fun gray(): Color {
        return this.grayColor
    }

    override fun red(): Color {
        return this.redColor
    }

    override fun green(): Color {
        return this.greenColor
    }

    override fun white(): Color {
        return this.whiteColor
    }

    override fun darkGray(): Color {
        return this.darkGrayColor
    }

    override fun inactive(): Color {
        return this.inactiveColor
    }

    /**
     * Background getters repeat the same pattern. For example, three calls to grayBackground run
     * createGrayBackgroundColor once and return one identical object three times.
     */
    override fun blueBackground(): Color {
        return this.blueBackgroundColor
    }

    override fun grayBackground(): Color {
        return this.grayBackgroundColor
    }

    override fun dialogBackground(): Color {
        return this.dialogBackgroundColor
    }

    override fun redBackground(): Color {
        return this.redBackgroundColor
    }

    override fun greenBackground(): Color {
        return this.greenBackgroundColor
    }

    override fun yellowBackground(): Color {
        return this.yellowBackgroundColor
    }

    override fun whiteBackground(): Color {
        return this.whiteBackgroundColor
    }

    override fun darkGrayBackground(): Color {
        return this.darkGrayBackgroundColor
    }

    override fun inactiveBackground(): Color {
        return this.inactiveBackgroundColor
    }

    override fun accentBackground(): Color {
        return this.accentBackgroundColor
    }

    /**
     * borderOrange comes from a create function and borderYellow from a direct key lookup with
     * fallback. Callers get a plain non-null Color either way and cannot tell the two apart.
     */
    override fun borderOrange(): Color {
        return this.borderOrangeColor
    }

    override fun borderYellow(): Color {
        return this.borderYellowColor
    }

    override fun borderDashed(): Color {
        return this.borderDashedColor
    }

    override fun checkBoxOver(): Color {
        return this.checkBoxOverColor
    }

    override fun checkBoxOff(): Color {
        return this.checkBoxOffColor
    }

    override fun checkBoxOn(): Color {
        return this.checkBoxOnColor
    }

    override fun selection(): Color {
        return this.selectionColor
    }

    /**
     * The return type is List<Color> rather than Color. It is still resolved once and then shared,
     * as the other colors are.
     */
    override fun buttonParts(): List<Color> {
        return this.buttonPartColors
    }

    override fun translucentBackground(): Color {
        return this.translucentBackgroundColor
    }

    /**
     * The bounding-box getters may return identical colors when both keys miss, so code that tells
     * the two boxes apart by color cannot rely on them differing.
     */
    override fun boundingBox(): Color {
        return this.boundingBoxColor
    }

    override fun boundingBox2(): Color {
        return this.boundingBox2Color
    }

    /**
     * Reading background only initializes backgroundColor. A caller that uses background and
     * subBackground together pays for two separate first-time lookups.
     */
    override fun background(): Color {
        return this.backgroundColor
    }

    override fun subBackground(): Color {
        return this.subBackgroundColor
    }

    override fun backgroundTextArea(): Color {
        return this.backgroundTextAreaColor
    }

    override fun active(): Color {
        return this.activeColor
    }

    override fun line(): Color {
        return this.lineColor
    }

    override fun veryDarkGray(): Color {
        return this.veryDarkGrayColor
    }

    override fun lineText(): Color {
        return this.lineTextColor
    }

    override fun mediumGray(): Color {
        return this.mediumGrayColor
    }

    override fun tintTextDisable(): Color {
        return this.tintTextDisableColor
    }

    override fun icon(): Color {
        return this.iconColor
    }

    override fun lightBackground(): Color {
        return this.lightBackgroundColor
    }

    override fun lightBorder(): Color {
        return this.lightBorderColor
    }

    override fun darkBorder(): Color {
        return this.darkBorderColor
    }

    override fun compLine(): Color {
        return this.compLineColor
    }

    override fun blueButton(): Color {
        return this.blueButtonColor
    }

    /**
     * The getter keeps the shortened btn prefix of its field and key, unlike its buttonSelected
     * and buttonHover neighbours.
     */
    override fun btnDisabled(): Color {
        return this.btnDisabledColor
    }

    override fun buttonSelected(): Color {
        return this.buttonSelectedColor
    }

    override fun buttonHover(): Color {
        return this.buttonHoverColor
    }

    /**
     * Status getters are independent. A first call to errorBorder creates only the error border
     * color and leaves errorBackground untouched until that getter is called.
     */
    override fun errorBorder(): Color {
        return this.errorBorderColor
    }

    override fun successBorder(): Color {
        return this.successBorderColor
    }

    override fun infoBorder(): Color {
        return this.infoBorderColor
    }

    override fun errorBackground(): Color {
        return this.errorBackgroundColor
    }

    override fun successBackground(): Color {
        return this.successBackgroundColor
    }

    override fun infoBackground(): Color {
        return this.infoBackgroundColor
    }

    override fun warningLine(): Color {
        return this.warningLineColor
    }

    override fun errorDisabled(): Color {
        return this.errorDisabledColor
    }

    override fun infoDisabled(): Color {
        return this.infoDisabledColor
    }

    /**
     * Table colors are grouped together but have no initialization order between them. Any one can
     * be read first, and each is created at most once.
     */
    override fun tableBackground(): Color {
        return this.tableBackgroundColor
    }

    override fun tableSelectedBackground(): Color {
        return this.tableSelectedBackgroundColor
    }

    override fun trackedBackground(): Color {
        return this.trackedBackgroundColor
    }

    override fun tableForeground(): Color {
        return this.tableForegroundColor
    }

    override fun tableWait(): Color {
        return this.tableWaitColor
    }

    override fun tableSelectedForeground(): Color {
        return this.tableSelectedForegroundColor
    }

    override fun tableActive(): Color {
        return this.tableActiveColor
    }

    override fun tableDrop(): Color {
        return this.tableDropColor
    }

    override fun tableLine(): Color {
        return this.tableLineColor
    }

    /**
     * Input-row getters cover border, background and highlight. Each returns its own cached value,
     * created by its own create function on first read.
     */
    override fun inputRowBorder(): Color {
        return this.inputRowBorderColor
    }

    override fun inputRowBackground(): Color {
        return this.inputRowBackgroundColor
    }

    override fun inputRowHighlight(): Color {
        return this.inputRowHighlightColor
    }

    override fun buttonIcon(): Color {
        return this.buttonIconColor
    }

    /**
     * Backed by a direct lookup of "CubismCommon.colorPresetBlue" with the same null fallback rule
     * as the other key-based properties.
     */
    override fun presetBlue(): Color {
        return this.colorPresetBlue
    }

    override fun deformer(): Color {
        return this.deformerColor
    }

    override fun simpleBackground(): Color {
        return this.simpleBackgroundColor
    }

    /**
     * Cell and row getters return their own caches, so selectedCellBorder and cellBorder can
     * differ even though both are borders of cells.
     */
    override fun selectedCellBorder(): Color {
        return this.selectedCellBorderColor
    }

    override fun cellBorder(): Color {
        return this.cellBorderColor
    }

    override fun rowBorder(): Color {
        return this.rowBorderColor
    }

    override fun treeLine(): Color {
        return this.treeLineColor
    }

    override fun modelTableBorder(): Color {
        return this.modelTableBorderColor
    }

    override fun headerBackground(): Color {
        return this.headerBackgroundColor
    }

    /**
     * All backing properties are private, so subclasses reach these colors only through the
     * getters. Kotlin keeps an override member open unless it is marked final, so a subclass can
     * override a getter again and bypass its cached property.
     */
    override fun headerForeground(): Color {
        return this.headerForegroundColor
    }
}
