package com.telvifen.cubism.view

import app.text.Messages
import com.telvifen.cubism.AppContext
import com.telvifen.cubism.CEAppCtrl
import com.telvifen.cubism.CommandIds
import com.telvifen.cubism.appCtrlImpl.AnimationController
import com.telvifen.cubism.setting.AppSetting
import com.telvifen.cubism.setting.LicenseManager
import com.telvifen.cubism.view.context.CEViewContext_ModelingView
import com.telvifen.cubism.view.context.CEViewContext_SceneView
import com.telvifen.cubism.view.gl.SGFramework.ClippingMaskPool
import com.telvifen.cubism.view.gl.SGFramework.ViewportHelper
import com.telvifen.cubism.view.palette.project.projectTree.PJWrapper_AnimationResource
import com.telvifen.cubism.view.palette.project.projectTree.PJWrapper_CModelingDocument
import com.telvifen.cubism.view.palette.timeline.InternalCtrl_TimelinePalette
import com.telvifen.cubism.view.palette.timeline.Utils.FrameRate
import com.telvifen.graphics.MultiResImage
import com.telvifen.graphics3d.type.GRectF
import com.telvifen.inspector.inspectorTree.ICTreeAccessible
import com.telvifen.type.CMultiResolutionImageIcon
import com.telvifen.ui.event.filedrop.dropFiles
import com.telvifen.ui.event.filedrop.dropText
import com.telvifen.ui.event.filedrop.dropTreeNodes
import com.telvifen.util.ResourceUtils
import com.telvifen.util.SwingTaskRunner
import com.telvifen.util.UiThreads
import com.telvifen.util.DebugUtil
import com.telvifen.util.UUConfig
import com.telvifen.util.log.AppLogger
import java.awt.Image
import java.awt.dnd.DropTargetAdapter
import java.awt.dnd.DropTargetDropEvent
import java.awt.image.BufferedImage
import java.io.File
import java.util.Locale

class CEMainFrameCtrl : ICTreeAccessible {
    
    inner class DropHandler : DropTargetAdapter() {
      override fun drop(e: DropTargetDropEvent) {
        val point = e.location
        val mainViewPanel = viewManager.currentView.mainViewPanel
        val v = ViewportHelper.toVector(mainViewPanel, point)
        val window = viewManager.currentView.activeViewWindow
        val tabbox = window?.getActiveCEViewTabboxInNDC(v)
        val ctx = tabbox?.activeArea?.getViewContext__testImpl()
        // The tab box under the drop point becomes the current view context before any file is
        // handled, so later commands act on that view.
        if (ctx != null) {
          completePack.setCurrentViewContext(ctx)
        }
        val mCtx = ctx as? CEViewContext_ModelingView
        val aCtx = ctx as? CEViewContext_SceneView
        // Header strip of the tab box; drops on it count as drops on the tab, not the view
        val largeRect = GRectF().apply {
          val rect = tabbox?.getBounds01onComp()
          if (rect != null) {
            setRect(rect)
            // Converts the header height from pixels into the 0..1 space of getBounds01onComp; a
            // 24 px header on a 600 px panel gives 0.04. Without a tab box the raw pixel height is
            // kept.
            height = ClippingMaskPool.Sizes.headerHeight() / viewManager.currentView.mainViewPanel.height
          } else {
            height = ClippingMaskPool.Sizes.headerHeight()
          }
        }
        // True when the drop lands in the header strip; a scene view then handles the drop like a
        // modeling view instead of opening the file.
        val priority = largeRect.contains(v)
        
        val treeValues = e.dropTreeNodes()
        val treeValuesText = treeValues?.joinToString { t ->
          "dragValue(${t.javaClass.name}) treeValues : $t"
        }
        AppLogger.info("treeValues : $treeValuesText")
        if (treeValues != null) {
          for (treeValue in treeValues) {
            // Only modeling documents and animation resources that have a file are handled; other
            // tree nodes are skipped.
            var file = (treeValue as? PJWrapper_CModelingDocument)?.doc?.getFile()
            if (file != null) {
            } else {
              file = (treeValue as? PJWrapper_AnimationResource)?.resourceRef?.srcFile
              if (file != null) {
              } else {
                continue
              }
            }
            // In a scene view, a drop outside the header opens the file instead of loading it as a
            // task.
            if (aCtx != null && !priority) {
              openFile(file)
              continue
            }
            
            if (AppContext.getMoc3Extension() == file.extension) {
              AnimationController.reset()
            }
            SwingTaskRunner.runSynchronously {
              loadFileTask(this@CEMainFrameCtrl, file)
            }
          }
        }
        
        val text = e.dropText()
        val text2 = text?.let { "string : $it" }
        
        val dragValues = e.dropFiles()
        if (dragValues != null) {
          for (value in dragValues) {
            // A missing file ends the whole drop, so the files after it are not handled either.
            if (!value.exists()) {
                return
            }
            val isAnimeView = aCtx != null && !priority
  
            // PSD and moc files always go through openFile; model, cmo and sound files do so only
            // in a scene view.
            if (AppContext.isPsdFile(value) || value.extension == AppContext.getMocExtension() ||
                isAnimeView && (AppContext.isModelFile(value) || AppContext.isCmoFile(value)
                        || AppContext.isSoundFile(value))
            ) {
              // Outside a scene view the default action must switch the view context first; if the
              // context guid is unchanged, including both being null, the drop is abandoned.
              if (!isAnimeView) {
                val c0 = completePack.getCurrentViewContext()
                val guid = c0?.getViewContextGuid()
                completePack.actionPerformed(CommandIds.getDefaultAction())
                val c = completePack.getCurrentViewContext()
                if (guid == c?.getViewContextGuid()) return
              }
              openFile(value)
              continue
            }
            
            // The extension is lowercased here, so the moc3 check matches any case.
            val ext = value.extension.lowercase(Locale.getDefault())
            if (ext == AppContext.getMoc3Extension()) {
              // moc3取込み後はモーションを停止する
              AnimationController.reset()
            }
            
            SwingTaskRunner.runSynchronously {
              loadFileCopyTask(this@CEMainFrameCtrl, value)
            }
          }
        }
      }
  
      /**
       * Chooses the handler by file type; null and unsupported types open nothing.
       */
      private fun openFile(value: File?) {
        if (value == null) return
        if (AppContext.isModelFile(value)) {
          SwingTaskRunner.runSynchronously {
            exportToFileTask(
              value
            )
          }
        } else if (AppContext.isPsdFile(value)) {
          InternalCtrl_TimelinePalette.prepare()
          SwingTaskRunner.runSynchronously {
            saveFileTask(
              value
            )
          }
        } else if (value.extension == AppContext.getMocExtension()) {
          // A moc file is converted first; if conversion gives null, nothing is prepared or saved.
          val moc3 = InternalCtrl_TimelinePalette.convertFile(value)
          if (null != moc3) {
            InternalCtrl_TimelinePalette.prepare()
            SwingTaskRunner.runSynchronously {
              saveFileCopyTask(
                moc3
              )
            }
          }
        } else if (AppContext.isCmoFile(value)) {
          SwingTaskRunner.runSynchronously {
            exportFileTask(
              value
            )
          }
        } else if (AppContext.isSoundFile(value)) {
          // An unsupported sound file resets the frame rate and is not exported.
          if (!FrameRate.isSupported(value)) {
            FrameRate.reset()
            return
          }
          SwingTaskRunner.runSynchronously {
            exportFileCopyTask(
              value
            )
          }
        } else {
          AppLogger.info("not supported : $value")
        }
      }
    }
    
    companion object {
      val INITIAL_EDIT_LEVEL: Int = 0
      /** 社内版か  */
      val IS_IH: Boolean = false
      /**
       * デバッグバージョンの文字列を表示するか
       */
      var showDebugVersionString: Boolean = false
      
      /**
       * Replaces every {LANG} with ja, zh or en; any other language falls back to en.
       */
      private fun localizeLanguageTag(txt:String):String{
          val lang = ResourceUtils.getLanguage3()
          val tag = when(lang) {
              ResourceUtils.Language.JA -> "ja"
              ResourceUtils.Language.ZH -> "zh"
              else -> "en"
          }
    
          return txt.replace("{LANG}",tag)
      }
      
      val windowTitle: String
        /**
         * ウインドウタイトルを返します。
         *
         * @return ウインドウタイトル
         */
        get() {
          // Built on each read, so changing showDebugVersionString takes effect on the next title
          // update; both markers also need it set, otherwise two spaces stand in their place.
          return DEBUG_TITLE + AppContext.getAppName() + " " + AppContext.getVersion() +
                  (if (showDebugVersionString) AppContext.getDebugSuffix() else "") +
                  (if (IS_IH && showDebugVersionString) Messages.identity("   ## 社内版 ##  ") else "  ") +
                  (if (DebugUtil.isDebug() && showDebugVersionString) "   ## DEBUG ##  " else "  ") +
                  LicenseManager.getLicenseName() + "  - "
        }
      
      val DEBUG_TITLE: String = ""
      
      /**
       * Built once on first access from the 32 and 64 px icons drawn into ARGB images.
       */
      val WINDOW_ICON_IMAGE: MultiResImage by lazy {
          val folder = ImagePath.APP_ICONS
          
          val file32 = File(folder,"icon_32.png")
          val file64 = File(folder,"icon_64.png")
          val image32 = BufferedImage(32,32,BufferedImage.TYPE_INT_ARGB)
          val image64 = BufferedImage(64,64,BufferedImage.TYPE_INT_ARGB)
  
          ImagePath.drawImage(file32,image32,0)
          ImagePath.drawImage(file64,image64,0)
  
          MultiResImage(ArrayList(listOf(image32,image64)))
        }
        
      val WINDOW_ICON_IMAGES_LIST : List<Image> by lazy {
        listOf(
          ImagePath.getImage(ImagePath.APP_ICONS, "icon_16.png"),
          ImagePath.getImage(ImagePath.APP_ICONS, "icon_32.png"),          
          ImagePath.getImage(ImagePath.APP_ICONS, "icon_48.png"),
          ImagePath.getImage(ImagePath.APP_ICONS, "icon_64.png"))
      }
      
      val SURVEY_ICON_DEFAULT: CMultiResolutionImageIcon = CMultiResolutionImageIcon(
          DebugInfo.debugName,
          arrayOf(
            ResourceUtils.getFile(ImagePath.APP_ICONS,"questionnaire_16.png"),
            ResourceUtils.getFile(ImagePath.APP_ICONS,"questionnaire_32.png")
          )
        )
      
      val SURVEY_ICON_PRESSED: CMultiResolutionImageIcon = CMultiResolutionImageIcon(
          DebugInfo.debugName,
          arrayOf(
            ResourceUtils.getFile(ImagePath.APP_ICONS,"questionnaire_16_onpress.png"),
            ResourceUtils.getFile(ImagePath.APP_ICONS,"questionnaire_32_onpress.png")
          )
        )
      
      
      val SURVEY_ICON_HOVER: CMultiResolutionImageIcon = CMultiResolutionImageIcon(
          DebugInfo.debugName,
          arrayOf(
            ResourceUtils.getFile(ImagePath.APP_ICONS,"questionnaire_16_hover.png"),
            ResourceUtils.getFile(ImagePath.APP_ICONS,"questionnaire_32_hover.png")
          )
        )
      
      /**
       * Keeps the menu check box in step with the grid state of this view context.
       */
      fun toggleGridVisible(viewContext: CEViewContext_ModelingView) {
        val display = !viewContext.isGridVisible()
        viewContext.setGridVisible(display)
        
        val ctrl = viewContext.completePack.getMainFrameCtrl().viewCtrl
        ctrl.menuDisplayGrid.isSelected = display
      }
      
      fun toggleArtMeshPoints(appCtrl: CEAppCtrl) {
        val display = !AppSetting.ArtMesh.showArtMeshPoint
        AppSetting.ArtMesh.showArtMeshPoint = display
        // 選択状態を変更
        val ctrl = appCtrl.getMainFrameCtrl().viewCtrl
        ctrl.menuShowArtMeshPoint.isSelected = display
        
        // 再描画
        appCtrl.completePack.repaintCanvas()
      }
      
      /**
       * Warpデフォーマ・回転デフォーマ変形コントロールモード時に、 子デフォーマ点を表示するかどうかを切り替えます。
       */
      fun toggleChildDeformerUnderCtrlMode(appCtrl: CEAppCtrl) {
        // Unlike the art mesh point toggle, this setting is written to UUConfig under this key.
        val key = "cemainframectrl.MenuBar.Menu.Display.showChildDeformerUnderCtrlMode"
        val display = !AppSetting.developer.showChildUnderWarpDeformerCtrlMode
        AppSetting.developer.showChildUnderWarpDeformerCtrlMode = display
        // 選択状態を変更
        val ctrl = appCtrl.getMainFrameCtrl().viewCtrl
        ctrl.menuShowChildUnderWarpDeformerCtrlMode.isSelected = display
        // 永続化
        UUConfig.set(key, display)
        
        // 再描画
        appCtrl.completePack.repaintCanvas()
      }
      
      fun createMainFrameCtrl(): CEMainFrameCtrl {
        val c = CEAppCtrl.get()
        return CEMainFrameCtrl(c, c.completePack)
      }
      
      @JvmStatic
      fun launch(s: Array<String>) {
    
        DebugUtil.autoTerminate()
        
        // The frame controller is created on the UI thread, after autoTerminate has been set up.
        UiThreads.invokeLater {
          createMainFrameCtrl()
        }
      }
    }
  }
