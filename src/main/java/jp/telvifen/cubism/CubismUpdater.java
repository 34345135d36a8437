/*
 * Static helpers that push editor and selection changes into the Swing workspace reached through
 * MainMenu: repainting views and panels, rebuilding palette, layers, params and tree from the
 * current selection, resetting the viewport and reinitializing the GL context. Many methods
 * dereference MainMenu.workspace or the current editor without null checks, so they assume the
 * main window and an editor exist. updatePalette and updateLayers schedule deferred work through
 * UtThread.invokeLaterOnce under the same "update_palette" key.
 */
package jp.telvifen.cubism;

import javax.swing.SwingUtilities;

import i18n.ColorMeshDrawerKey;
import jp.telvifen.cubism.item.ArtMeshItem;
import jp.telvifen.cubism.item.ParamItem;
import jp.telvifen.cubism.view.ViewPanel;
import jp.lanlanex.app.Renderer;
import jp.lanlanex.design.jogl.GlContext;
import jp.lanlanex.design.layer.ImageCanvas;
import jp.lanlanex.graphics.viewer.TransformPanel;
import jp.lanlanex.model3Dp.Model;
import jp.lanlanex.model3Dp.ModelUtil;
import jp.lanlanex.thread.UtThread;
import jp.lanlanex.util.DebugFlags;

public class CubismUpdater {

	/**
	 * A missing view or renderer is skipped, but MainMenu.workspace itself is assumed non-null.
	 */
	public static void refreshCanvas() {
		ViewPanel v = MainMenu.workspace.getView() ;
		if(v != null) {
			Renderer r = v.getRenderer() ;
			if(r != null) {
				r.repaintAll() ;
			}
		}
	}
	
	public static void refreshPanels() {
		MainMenu.workspace.getPalette().refresh() ;
		MainMenu.workspace.getLayers().refresh() ;
	}
	
	public static void repaintPanels() {
		MainMenu.workspace.getPalette().repaint() ;
		MainMenu.workspace.getLayers().repaint() ;
	}
	
	public static void reloadModel(boolean delayed) {
		// Off the event dispatch thread this only warns with a stack dump in debug mode; the
		// reload still proceeds.
		if(DebugFlags.isDebugEnabled() && !SwingUtilities.isEventDispatchThread() ) {
			System.err.printf( ColorMeshDrawerKey.getString( "CUBI-1448")
			) ;
			Thread.dumpStack() ;
		}
		CubismEditor editor = MainMenu.editorContext.getEditor() ;
		if(editor == null) return ;
		// The steps run in order: load into the animator, refresh the view, fit the viewport,
		// update the palette at once, and reset GL last.
		MainMenu.animator.load( editor.getModel(), editor.getFile(), delayed) ;
		CubismUpdater.refreshView() ;
		// viewport を初期化
		CubismUpdater.resetViewport() ;
		CubismUpdater.updatePalette( false) ;
		
		// 環境再初期化
		CubismUpdater.resetGl() ;
	}

	public static void refreshAnimator() {
		MainMenu.workspace.getView().refreshAnimator() ;
	}

	public static void refreshPanelsAndPalette(boolean delayed) {
		MainMenu.workspace.refreshLayout() ;
		updatePalette( delayed) ;
	}
	
	// 編集中のモデルをアニメータへ設定し直す
	public static void updateSelection() {
		CubismEditor editor = MainMenu.editorContext.getEditor() ;
		if(editor == null) return ;
		MainMenu.animator.setModel( editor.getModel()) ;
	}
	
	public static void resetViewport() {
		CubismEditor editor = MainMenu.editorContext.getEditor() ;
		if(editor == null) return ;
		ImageCanvas canvas = editor.getCanvas() ;
		TransformPanel tp = MainMenu.workspace.getView().getTransform() ;
		// The transform gets the canvas logical size and a scale of 1.0 before fitView runs.
		tp.setLogicalSize( canvas.getLogicalWidth(), canvas.getLogicalHeight()) ;
		tp.setScale( 1.0) ;
		tp.fitView() ;
		tp.refresh() ;
	}
	

	// ビューを再描画する
	public static void refreshView() {
		// The only method here that tolerates a missing workspace, so it can run before the window
		// is built.
		if(MainMenu.workspace == null) return ;
		ViewPanel vp = MainMenu.workspace.getView() ;
		if(vp != null) {
			vp.refresh() ;
			vp.getTransform().repaint() ;
			
			// ボタン状態も更新
			refreshButtonState() ;
		}
	}

	
	public static void repaintAll() {
		MainMenu.workspace.repaint() ;
	}
	
	public static void refreshAnimatorView() {
		MainMenu.workspace.refreshTools() ;
		updatePalette( false) ;
	}
	
	public static void repaintBoth() {
		MainMenu.workspace.repaintViews() ;
	}

	public static void refreshPalette() {
		updatePalette( false) ;
	}
	
	// delayed なら 400ms 後にまとめて更新する
	public static void updatePalette(boolean delayed) {
		if(delayed == false) {
			// The immediate path registers a null task under the shared key with zero delay, then
			// updates on the calling thread.
			UtThread.invokeLaterOnce( 0, "update_palette", true, null ) ;
			updatePaletteNow() ;

		}
		else {
			UtThread.invokeLaterOnce( 400, "update_palette", true, new Runnable() {
				@Override
				public void run() {
					try {
				    	// The deferred task catches and prints exceptions so a failure does not
				    	// escape the scheduled runnable.
				    	updatePaletteNow() ;
					} catch (Exception e) { e.printStackTrace() ; }
				}
			} ) ;
		}
	}
	private static void updatePaletteNow() {
		// Requires a current editor; getEditor() is dereferenced without the null check that
		// reloadModel makes.
		ParamItem paramItem = (ParamItem) MainMenu.editorContext.getEditor().getSelectionManager().getSelection( ParamItem.KEY ) ;
		ArtMeshItem meshItem = (ArtMeshItem) MainMenu.editorContext.getEditor().getSelectionManager().getSelection( ArtMeshItem.KEY ) ;
		
		// Layers are shown first; the selected parameter then goes to palette, layers, params and
		// tree, and only the palette also gets the selected art mesh.
		updateLayersNow() ;
		
		MainMenu.workspace.setPalette( paramItem, meshItem) ;
		MainMenu.workspace.setLayers( paramItem) ;
		MainMenu.workspace.setParams( paramItem) ;
		// ツリータブ
		MainMenu.workspace.setTree( paramItem) ;
		
		repaintPanels() ;
	}
	// delayed なら 400ms 後にまとめて更新する
	static public void updateLayers(boolean delayed) {
		if(delayed == false) {
			// Uses the same "update_palette" key as updatePalette.
			UtThread.invokeLaterOnce( 0, "update_palette", true, null ) ;
			updateLayersNow() ;

		}
		else {
			UtThread.invokeLaterOnce( 400, "update_palette", true, new Runnable() {
				@Override
				public void run() {
					try {
				    	updateLayersNow() ;
					} catch (Exception e) { e.printStackTrace() ; }
				}
			} ) ;
		}
	}
	static private void updateLayersNow() {
		ParamItem paramItem = (ParamItem) MainMenu.editorContext.getEditor().getSelectionManager().getSelection( ParamItem.KEY ) ;
		MainMenu.workspace.showPalette( paramItem) ;
	}
	
	
	// opengl の再描画の準備をする
	public static void resetGl() {
		System.out.printf( "--- reset gl ---\t\t\t\t\t@@CubismUpdator\n" ) ;
		// After reinitializing, two repaints are scheduled, at 100 ms and 500 ms, each under its
		// own key.
		GlContext.reinit() ;
		
		UtThread.invokeLaterOnce( 100, "resetGL1", true, new Runnable() {
			@Override
			public void run() {
				repaintAll() ;
			}
		} ) ;
		UtThread.invokeLaterOnce( 500, "resetGL2", true, new Runnable() {
			@Override
			public void run() {
				repaintAll() ;
			}
		} ) ;
	}
	
	// model の編集状態に応じてボタンを変化
	private static void refreshButtonState() {
		CubismEditor ce= MainMenu.editorContext.getEditor();
		if(ce == null) return ;
		Model model = ce.getModel() ;
		if(model == null)return ;
		// The export item is enabled only while ModelUtil reports the model editable; with no
		// editor or model it is left unchanged.
		boolean modelEditable = ModelUtil.isEditable( model) ;
		MainMenu.animator.exportItem.setEnabled(modelEditable);
	}
	
		
}
