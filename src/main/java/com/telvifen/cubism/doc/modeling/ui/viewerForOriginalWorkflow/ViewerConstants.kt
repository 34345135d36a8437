/*
 * Holds shared values for the viewer: window title and icons, file filters, the log folder,
 * highlight and theme colors, and the frame rates 30 and 60. Plain vals are computed once, in
 * declaration order, when the object is first touched, so later entries can read earlier ones such
 * as productName and model3Extension. The log folder joins the app data directory, a fixed folder
 * name, the version folder for VIEWER mode and "logs" with File.separator. Lazy entries load icons
 * or read the theme only on first access and keep that result. isAudioFile routes a file through
 * audioFileFilter.
 */
package com.telvifen.cubism.doc.modeling.ui.viewerForOriginalWorkflow

import com.telvifen.cubism.AppContext
import com.telvifen.graphics.CImage
import com.telvifen.sdk.cubism.core.Live2DCubismCore
import com.telvifen.type.CColor
import com.telvifen.ui.FlatLaF.FlatLaFCommon
import com.telvifen.ui.window.ExtensionFileFilter
import com.telvifen.util.ResourceUtils
import java.io.File
import res.Cubism3_Res

/**
 * OWViewer関連の共通定数
 */
object ViewerConstants {
    /**
     * Returns this object itself, so access through instance and direct access see the same
     * values.
     */
    val instance get() = this

  //-----------------------------------------------------------------------------------
  /** 製品名 */
  val productName = AppContext.productName()

  /** ウィンドウ名 */
  val windowTitle = "Live2D Cubism Viewer (for OW) $productName" + AppContext.titleSuffix()

  /** CubismCore バージョン */
  val coreVersion = Live2DCubismCore.getVersion().toString()

  /** ウィンドウアイコン */
  val windowIcons by lazy {
    // The images load from resources only on the first read of windowIcons and are then reused;
    // the list keeps the written order, five small-icon variants followed by four larger sizes.
    listOf(
      CImage.fromUrl(Cubism3_Res.loadResource("image/window/Cubism5-OWViewer_16x16.scale-100.png")).jImage,
      CImage.fromUrl(Cubism3_Res.loadResource("image/window/Cubism5-OWViewer_16x16.scale-125.png")).jImage,
      CImage.fromUrl(Cubism3_Res.loadResource("image/window/Cubism5-OWViewer_16x16.scale-150.png")).jImage,
      CImage.fromUrl(Cubism3_Res.loadResource("image/window/Cubism5-OWViewer_16x16.scale-175.png")).jImage,
      CImage.fromUrl(Cubism3_Res.loadResource("image/window/Cubism5-OWViewer_16x16.scale-200.png")).jImage,
      CImage.fromUrl(Cubism3_Res.loadResource("image/window/Viewer-OW_48.png")).jImage,
      CImage.fromUrl(Cubism3_Res.loadResource("image/window/Viewer-OW_64.png")).jImage,
      CImage.fromUrl(Cubism3_Res.loadResource("image/window/Viewer-OW_128.png")).jImage,
      CImage.fromUrl(Cubism3_Res.loadResource("image/window/Viewer-OW_256.png")).jImage,
    )
  }

  val defaultPath = AppContext.defaultPath()

  /** Model3.jsonの拡張子 */
  val model3Extension = AppContext.model3Extension()

  val buildInfo = AppContext.buildInfo()

  /** 各ファイルのファイルフィルタ */
  val expressionFileFilter = ExtensionFileFilter("Expression3 Json (*.exp3.json)", ".exp3.json", ".exp3.json")
  val poseFileFilter = ExtensionFileFilter("Pose3 Json (*.pose3.json)", ".pose3.json", ".pose3.json")
  /**
   * A dot is prepended to model3Extension, so that value must not already start with one; it is
   * declared above, so it is set before this line runs.
   */
  val modelFileFilter = ExtensionFileFilter("Model3 Json (*.model3.json)", ".$model3Extension", ".$model3Extension")
  val defaultFileFilter = AppContext.defaultFileFilter()
  /**
   * isAudioFile decides by this filter alone, so changing these arguments changes which files
   * count as audio.
   */
  val audioFileFilter = ExtensionFileFilter("MP3 (*.mp3|*.wav)", "mp3|wav", ".mp3")

  /** ログファイルの保存先 */
  val logDirectory = ResourceUtils.appDataDir +
    File.separator +
    "Live2D" +
    File.separator +
    ResourceUtils.getCurrentVersionFolder(ResourceUtils.AppMode.VIEWER) +
    File.separator +
    "logs"

  //-----------------------------------------------------------------------------------

  /** ハイライト用のカラー（乗算済みアルファ） */
  val highlightColor = CColor(255, 175, 175, 128).toPremultiplied()

  /** 透明なカラー */
  val transparentColor = CColor(0, 0, 0, 0)

  /** テーマ参照用のカラー */
  val themeColor1 by lazy { CColor(FlatLaFCommon.getTheme().primaryColor()) }
  /**
   * Like themeColor1, each of these wraps the theme value read at its first access and keeps it
   * afterwards, so a later theme switch leaves them unchanged.
   */
  val themeColor2 by lazy { CColor(FlatLaFCommon.getTheme().secondaryColor()) }
  val themeColor3 by lazy { CColor(FlatLaFCommon.getTheme().selectionColor()) }
  val themeColor4 by lazy { CColor(FlatLaFCommon.getTheme().borderColor()) }
  val themeColor5 by lazy { CColor(FlatLaFCommon.getTheme().textColor()) }
  val themeColor6 by lazy { CColor(FlatLaFCommon.getTheme().backgroundColor()) }


  /** テーマ参照用の色 */
  val themeAwtColor1 by lazy { FlatLaFCommon.getTheme().panelBackgroundColor() }
  /**
   * These keep the theme's own color objects without CColor wrapping, each fetched once on first
   * access.
   */
  val themeAwtColor2 by lazy { FlatLaFCommon.getTheme().panelForegroundColor() }
  val themeAwtColor3 by lazy { FlatLaFCommon.getTheme().panelBorderColor() }
  val themeAwtColor4 by lazy { FlatLaFCommon.getTheme().accentColor() }
  val themeAwtColor5 by lazy { FlatLaFCommon.getTheme().disabledColor() }
  /**
   * This and themeColor6 both read backgroundColor, one as the theme's own value and one wrapped
   * in CColor.
   */
  val themeAwtColor6 by lazy { FlatLaFCommon.getTheme().backgroundColor() }

  //-----------------------------------------------------------------------------------

  /** フレームレート候補 */
  val frameRates = listOf(30, 60)

  /**
   * オーディオファイルかどうか判定する
   *
   * @param file 判定対象のファイル
   * @return オーディオファイルかどうか
   */
  fun isAudioFile(file: File) = audioFileFilter.accept(file)

}
