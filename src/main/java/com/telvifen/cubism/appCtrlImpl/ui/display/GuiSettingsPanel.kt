/*
 * Builds a settings page for theme, editor language, UI scaling, the FPS overlay, the image
 * stretch filter, Windows timer resolution and the GL texture barrier. On construction, each
 * current value is copied into a private field. buildPanel then adds four sections to the content
 * from getContent. Their listeners write each change straight into AppSetting and the live
 * services (theme manager, LocaleSwitcher, WinTimerService, RenderContext). revertSettings sends
 * the stored values back through those same calls, so the fields must keep their construction-time
 * values. The nested item classes give combo boxes their labels through toString.
 */
package com.telvifen.cubism.appCtrlImpl.ui.display

import com.telvifen.cubism.CEAppCtrl
import com.telvifen.cubism.appCtrlImpl.AppCtrlCommands
import com.telvifen.cubism.platform.windows.WinTimerService
import com.telvifen.cubism.setting.AppSetting
import com.telvifen.graphics.HiDPIUtils
import com.telvifen.graphics.ResolutionImageSet
import com.telvifen.graphics3d.RenderContext
import com.telvifen.type.CColor
import com.telvifen.type.CIcon
import com.telvifen.type.CInsets
import com.telvifen.ui.FlatLaF.FlatLaFCommon
import com.telvifen.ui.border.CEmptyBorder
import com.telvifen.ui.container.CHBox
import com.telvifen.ui.container.CVBox
import com.telvifen.ui.control.CComboBox2
import com.telvifen.ui.control.CLabel
import com.telvifen.util.FontFactory
import com.telvifen.util.ResourceUtils
import com.telvifen.util.UUOption
import java.awt.Component
import java.awt.Font
import javax.swing.JCheckBox
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.ListCellRenderer
import app.text.LocaleSwitcher
import app.text.LocaleUtil
import app.text.Messages

class GuiSettingsPanel(appCtrl: CEAppCtrl) : BaseSettingsPanel(appCtrl) {
   private val titleText: String = Messages.translate("CUB3-3444")
   private val themeMode: FlatLaFCommon.ColorThemeMode = FlatLaFCommon.ThemeManager.currentThemeMode()
   /**
    * The locale's language code is matched against the Language enum codes, and a code with no
    * match falls back to EN, so a French locale is stored as English.
    */
   private val language: LocaleUtil.Language = LocaleUtil.Language.values()
      .firstOrNull { it.code == LocaleUtil.currentLocale().language } ?: LocaleUtil.Language.EN
   /**
    * These fields are written once and never updated by the listeners below; revertSettings
    * depends on that.
    */
   private val uiScaleDisabled: Boolean = AppSetting.gui.isUIScaleDisabled
   private val fpsDisplayEnabled: Boolean = AppSetting.gui.isFPSDisplay
   private val fpsDisplayType: AppSetting.GuiSetting.FpsDisplayType = AppSetting.gui.fpsDisplayType
   private val stretchFilter: HiDPIUtils.StretchFilterMode = AppSetting.gui.stretchFilter
   private val timerHighResolution: Boolean = AppSetting.globalPerformanceSetting.timerHighResolutionMode
   private val useGlTextureBarrier: Boolean = AppSetting.gl.useGLTextureBarrier

   override fun getTitle(): String {
      return titleText
   }

   override fun buildPanel() {
      this.buildThemeSection()
      this.buildLanguageSection()
      this.buildDisplaySection()
      this.buildRenderSection()
   }

   private fun buildThemeSection() {
      val themeItemList = listOf(
         ThemeItem(Messages.translate("CUB3-3445"), FlatLaFCommon.ColorThemeMode.LightMode),
         ThemeItem(Messages.translate("CUB3-3446"), FlatLaFCommon.ColorThemeMode.DarkMode)
      )
      // Stays 0, the light entry, if the live theme matches neither listed mode.
      var currentThemeIndex = 0

      // Reads the live theme manager rather than the themeMode field, though both hold the same
      // value while the panel is being built.
      themeItemList.forEachIndexed { index, item ->
         if (item.theme == FlatLaFCommon.ThemeManager.currentThemeMode()) {
            currentThemeIndex = index
         }
      }

      val panel = this.getContent()
      val secionBox = this.createSection(Messages.translate("CUB3-3447"))
      secionBox.apply {
         +createComboBox(currentThemeIndex, themeItemList) { item ->
            val themeItem = item as? ThemeItem
            // Choosing the theme that is already active does nothing, so the restart notice
            // appears only on a real change.
            if (themeItem != null && FlatLaFCommon.ThemeManager.currentThemeMode() != themeItem.theme) {
               FlatLaFCommon.ThemeManager.applyThemeMode(themeItem.theme)
               UUOption.showInformation(Messages.translate("CUB3-3448"), Messages.translate("CUB3-3447"))
            }
         }
      }
      panel.add(secionBox)
   }

   private fun buildLanguageSection() {
      val items = listOf(
         LanguageItem(Messages.raw("日本語"), LocaleUtil.Language.JA),
         LanguageItem(Messages.raw("English"), LocaleUtil.Language.EN),
         LanguageItem(Messages.raw("简体中文"), LocaleUtil.Language.ZH),
         LanguageItem(Messages.raw("한국어"), LocaleUtil.Language.KO)
      )
      val box = CComboBox2<LanguageItem>(items)
      box.apply {
         // Each language name is drawn with a font able to show its own script
         jComboBox.renderer = object : ListCellRenderer<LanguageItem> {
            // One label instance is reused for every cell, so each call must overwrite its colors,
            // font and text or values from the previous cell would leak through.
            private val label = JLabel().apply { isOpaque = true }

            override fun getListCellRendererComponent(
               list: JList<out LanguageItem>?,
               value: LanguageItem?,
               index: Int,
               isSelected: Boolean,
               cellHasFocus: Boolean
            ): Component {
               // When no list is passed, the label keeps whatever colors the last rendered cell
               // left on it.
               if (list != null) {
                  if (isSelected) {
                     label.background = list.selectionBackground
                     label.foreground = list.selectionForeground
                  } else {
                     label.background = list.background
                     label.foreground = list.foreground
                  }
               }

               // A null value leaves the previous text and font in place rather than clearing
               // them.
               if (value != null) {
                  label.font = languageFont(box, value.language)
                  label.text = value.text
               }

               return label
            }
         }
         // The combo's own font is swapped first, then the locale is changed, then
         // refreshLanguageSelection re-derives selection and font from the new locale, and only
         // then does the shared refresh run.
         onSelected = { item ->
            if (item != null) {
               box.jComboBox.font = languageFont(box, item.language)
               LocaleSwitcher.changeLocale(LocaleUtil.Target2.EDITOR, item.language)
               refreshLanguageSelection(items, box)
               refreshAfterChange(true)
            }
         }
      }
      val panel = this.getContent()
      val sectionBox = this.createSection(Messages.translate("CUB3-3220"))
      sectionBox.apply {
         // On macOS only a note is shown: the combo box is still built and has its index set
         // below, but it is never added to the layout.
         if (ResourceUtils.isMac) {
            +CLabel().apply {
               text = Messages.translate("CUB3-3727")
               textColor = CColor(FlatLaFCommon.theme.noteTextColor())
            }
         } else {
            +CHBox(box)
            +createButton(LocaleSwitcher.notice) {
               LocaleSwitcher.resetLocale(LocaleUtil.Target2.EDITOR)
            }
         }
      }

      panel.add(sectionBox)
      // Runs after the section is added so that the initial selected item and the combo font both
      // follow the current locale.
      refreshLanguageSelection(items, box)
   }

   private fun buildDisplaySection() {
      val panel = this.getContent()
      val secionBox = this.createSection(Messages.translate("CUBI-0885"))
      secionBox.apply {
         if (ResourceUtils.isWindows) {
            +createCheckBox(Messages.translate("CUB3-3449"), uiScaleDisabled) { widgetEvent ->
               val cb = widgetEvent.getEvent().source as JCheckBox
               // Only turning scaling off asks for confirmation; unchecking applies at once. On
               // cancel, the box is reset from the stored setting, which the listener has not yet
               // changed, and the method returns before saving.
               if (cb.isSelected) {
                  if (!UUOption.confirmYesCancel(Messages.translate("CUB3-3450"))) {
                     cb.isSelected = AppSetting.gui.isUIScaleDisabled
                     return@createCheckBox
                  }
               }

               AppSetting.gui.isUIScaleDisabled = cb.isSelected
               refreshAfterChange(true)
               UUOption.showInformation(Messages.translate("CUB3-3451"))
            }
         }

         +createButton(Messages.translate("CUB3-3372"), compact = false) {
            AppCtrlCommands.runDisplayAction(getAppCtrl())
         }
      }
      panel.add(secionBox)
   }

   private fun buildRenderSection() {
      val linearFilterItems = listOf(
         LinearFilterItems(HiDPIUtils.StretchFilterMode.AUTO, Messages.translate("CUBI-1509")),
         LinearFilterItems(HiDPIUtils.StretchFilterMode.BILINEAR, Messages.translate("CUBI-1258")),
         LinearFilterItems(HiDPIUtils.StretchFilterMode.NEAREST, Messages.translate("CUB3-3452"))
      )
      val pnl = this.getContent()
      val sectionBody = CVBox()
      pnl.apply {
         +createSectionWith(Messages.translate("CUB3-3453"), sectionBody)
      }
      sectionBody.apply {
         +CHBox().apply {
            +CLabel().apply {
               padding = CInsets(6, 0, 6, 6)
               icon = warningIcon
            }
            +CVBox().apply {
               +CLabel().apply {
                  padding = CInsets(2, 2, 2, 2)
                  text = wrapHtml(Messages.translate("CUB3-3454"))
                  textColor = CColor(FlatLaFCommon.theme.warningTextColor())
               }
            }
         }
         // Every enum constant becomes an option, and the stored type is one of them, so the index
         // lookup finds a match.
         val fpsDisplayTypes = AppSetting.GuiSetting.FpsDisplayType.values().toList()
         val fpsTypeIndex = fpsDisplayTypes.indexOf(fpsDisplayType)
         // The combo is created before the checkbox because the checkbox listener needs it, and it
         // is placed in the indented row further down.
         val fpsCombo = createComboBox(fpsTypeIndex, fpsDisplayTypes) { displayMode ->
            AppSetting.gui.fpsDisplayType = displayMode as AppSetting.GuiSetting.FpsDisplayType
            repaintFrame()
         }
         +createCheckBox(Messages.translate("CUB3-3455"), fpsDisplayEnabled) { widgetEvent ->
            val checkBox = widgetEvent.getEvent().source as JCheckBox
            AppSetting.gui.isFPSDisplay = checkBox.isSelected
            // Each child of the FPS type combo follows the checkbox, so the type can be changed
            // only while the overlay is on.
            fpsCombo.children.forEach { component ->
               component.isEnabled = checkBox.isSelected
            }

            repaintFrame()
         }
         +CHBox().apply {
            // The 20-pixel left inset sets the FPS type row under its checkbox.
            border = CEmptyBorder(0, 20, 0, 0)
            +CLabel(Messages.translate("CUB3-4009"))
            +fpsCombo.apply {
               margin = CInsets(0, 0, 0, 0)
               padding = BaseSettingsPanel.createComboPadding()
            }
         }
         +CHBox().apply {
            padding = BaseSettingsPanel.createDefaultPadding()
            val linearFilterIndex = linearFilterItems.indexOfFirst { lfi -> lfi.filterMode == stretchFilter }
            // A stored filter that matches none of the three entries shows as the first one, AUTO,
            // without changing the setting.
            val selectedIndex = if (linearFilterIndex == -1) 0 else linearFilterIndex
            +CLabel(Messages.translate("CUB3-3456"))
            +createComboBox(selectedIndex, linearFilterItems) { item ->
               val linearFilterItem = item as? LinearFilterItems ?: return@createComboBox
               AppSetting.gui.stretchFilter = linearFilterItem.filterMode
               repaintFrame()
            }.apply {
               margin = CInsets(0, 0, 0, 0)
               padding = BaseSettingsPanel.createComboPadding()
            }
         }
         if (ResourceUtils.isWindows) {
            +CHBox().apply {
               padding = BaseSettingsPanel.createDefaultPadding()
               +createCheckBox(Messages.translate("CUB3-4010"), timerHighResolution) { widgetEvent ->
                  val isSelected = (widgetEvent.getEvent().source as JCheckBox).isSelected
                  // The choice is both saved and handed to the timer service in the same step, so
                  // it applies as soon as it is clicked.
                  AppSetting.globalPerformanceSetting.timerHighResolutionMode = isSelected
                  WinTimerService.setTimerResolution(isSelected, true)
               }
            }
         }

         +CVBox().apply {
            +createCheckBox(Messages.translate("CUB3-4184"), useGlTextureBarrier) { widgetEvent ->
               val checkBox = widgetEvent.getEvent().source as JCheckBox
               // The flag is written to the stored GL setting and also pushed to RenderContext, so
               // rendering picks it up, and the frame is repainted to show it.
               AppSetting.gl.useGLTextureBarrier = checkBox.isSelected
               RenderContext.setUseGLTextureBarrier(checkBox.isSelected)
               repaintFrame()
            }
         }
      }
   }

   // Restores the values captured when the panel was created
   override fun revertSettings() {
      // Every value captured here is restored, including the FPS display type and the GL texture
      // barrier.
      LocaleSwitcher.changeLocale(LocaleUtil.Target2.EDITOR, language, false)
      // Applied without comparing to the current mode, unlike the theme combo listener, and
      // without showing the notice.
      FlatLaFCommon.ThemeManager.applyThemeMode(themeMode)
      AppSetting.gui.isUIScaleDisabled = uiScaleDisabled
      AppSetting.gui.isFPSDisplay = fpsDisplayEnabled
      AppSetting.gui.fpsDisplayType = fpsDisplayType
      AppSetting.gui.stretchFilter = stretchFilter
      AppSetting.gl.useGLTextureBarrier = useGlTextureBarrier
      RenderContext.setUseGLTextureBarrier(useGlTextureBarrier)
      AppSetting.globalPerformanceSetting.timerHighResolutionMode = timerHighResolution
      WinTimerService.setTimerResolution(timerHighResolution, true)
      this.repaintFrame()
   }

   /**
    * Repaints the whole main frame so that overlay, filter and barrier changes show at once.
    */
   private fun repaintFrame() {
      this.getAppCtrl().mainFrameCtrl.mainFrame.repaint()
   }

   companion object {
      private val warningIcon: CIcon =
         HiDPIUtils.createIcon(ResolutionImageSet("image/icons/Warning_24x24_Default.png"))

      /**
       * The size comes from the combo's current font, so only the typeface changes. For example, a
       * 13-point combo picking KO gets the Korean font at 13 points; JA and EN both use the
       * default font.
       */
      private fun languageFont(box: CComboBox2<LanguageItem>, language: LocaleUtil.Language): Font {
         val comboboxSize: Int = box.jComboBox.font.size
         return when (language) {
            LocaleUtil.Language.KO -> FontFactory.koreanFont(comboboxSize).jFont
            LocaleUtil.Language.ZH -> FontFactory.chineseFont(comboboxSize).jFont
            else -> FontFactory.defaultFont(comboboxSize).jFont
         }
      }

      private fun refreshLanguageSelection(items: List<LanguageItem>, box: CComboBox2<LanguageItem>) {
         // Uses the same lookup as the language field, including the EN fallback for unknown
         // codes.
         val curLang: LocaleUtil.Language = LocaleUtil.Language.values()
            .firstOrNull { it.code == LocaleUtil.currentLocale().language } ?: LocaleUtil.Language.EN

         // The loop does not stop early. Each item has a different language, so at most one index
         // is set, and if none matches, the previous selection stays.
         items.forEachIndexed { i, item ->
            if (item.language == curLang) {
               box.selectedIndex = i
            }
         }

         box.jComboBox.font = languageFont(box, curLang)
      }

      private fun wrapHtml(s: String): String {
         // Wrapping the text in html tags makes the Swing label render it as HTML instead of as a
         // single plain run.
         return Messages.raw("<html>") + s + Messages.raw("</html>")
      }
   }

   /**
    * Two items are equal when both text and language match. hashCode mixes the same two values as
    * text hash times 31 plus language hash, so equal items always hash alike.
    */
   class LanguageItem(val text: String, val language: LocaleUtil.Language) {

      override fun toString(): String {
         return this.text
      }

      override fun hashCode(): Int {
         return this.text.hashCode() * 31 + this.language.hashCode()
      }

      override operator fun equals(other: Any?): Boolean {
         if (this === other) {
            return true
         } else if (other !is LanguageItem) {
            return false
         } else {
            if (this.text != other.text) {
               return false
            } else {
               return this.language === other.language
            }
         }
      }
   }

   /**
    * Only toString is overridden, for the combo label. Equality stays by reference, which is
    * enough because the index is found by comparing filterMode.
    */
   class LinearFilterItems(val filterMode: HiDPIUtils.StretchFilterMode, private val text: String) {

      override fun toString(): String {
         return this.text
      }
   }

   /**
    * Follows the same pattern as LanguageItem: the label comes from toString, and equality and
    * hash cover both the text and the theme mode.
    */
   class ThemeItem(private val text: String, val theme: FlatLaFCommon.ColorThemeMode) {

      override fun toString(): String {
         return this.text
      }

      override fun hashCode(): Int {
         return this.text.hashCode() * 31 + this.theme.hashCode()
      }

      override operator fun equals(other: Any?): Boolean {
         if (this === other) {
            return true
         } else if (other !is ThemeItem) {
            return false
         } else {
            if (this.text != other.text) {
               return false
            } else {
               return this.theme === other.theme
            }
         }
      }
   }
}
