/*
 * Holds the editing state of one open model: its file, the model, a modified flag, a selection
 * manager with three registered selectors, and an undo manager. Every edit the undo manager
 * accepts sets the modified flag. An edit listener keeps the undo and redo actions enabled only
 * while there is something to undo or redo. installUndoRedo and uninstallUndoRedo bind those
 * actions to the shared main menu, and reset returns the editor to an empty, unmodified state.
 */
package jp.telvifen.cubism;

import java.awt.Dimension;
import java.awt.datatransfer.Clipboard;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.Action;

import jp.telvifen.cubism.selection.ObjectSelector;
import com.telvifen.doc.selection.PointSelector;
import jp.telvifen.cubism.selection.SelectionTool;
import jp.lanlanex.app.EditorContext;
import jp.lanlanex.design.layer.ImageCanvas;
import jp.lanlanex.framework.debug.inspect.DebugContext;
import jp.lanlanex.framework.selection.SelectionManager;
import jp.lanlanex.model3Dp.Model;
import jp.lanlanex.ui.edit.event.EditEvent;
import jp.lanlanex.ui.edit.event.EditListener;
import jp.lanlanex.ui.undo.SelectionUndoManager;
import jp.lanlanex.ui.undo.UndoKeyBinder;
import jp.lanlanex.ui.undo.UndoManager2;
import jp.lanlanex.util.DebugFlags;
import jp.lanlanex.util.PropertyStore;
import jp.lanlanex.util.SwingUtil;

/**
 * Live2D Cubism Editorのアプリクラス
 * 
 */
public class CubismEditor implements CubismColors, EditorContext {

	File       file;
	Model model;
	/**
	 * Set by every edit added to undoManager and cleared only through setModified or reset.
	 */
	boolean    modified             =false;
	final SelectionManager 
	selectionManager = new SelectionManager();
	
	
	/** Point Selector */
	final PointSelector pointSelector = 
		new PointSelector();

	/** Object Selector */
	final ObjectSelector objectSelector = 
		new ObjectSelector();

	/** Parameter Selector */
	final SelectionTool paramSelector = 
		new SelectionTool();


	SelectionUndoManager
	undoManager=
			// Undo を行うためのクラス
			new SelectionUndoManager( selectionManager, 100 )
	{
		// Marks the document modified before passing the edit on, so recording any undoable edit
		// is what flags unsaved changes.
		public synchronized boolean addEdit(
				javax.swing.undo.UndoableEdit anEdit )
		{
			modified = true; // 編集マークを付ける
			
			return super.addEdit( anEdit );
		}
	};


	/* 名前付きのアクション（初期状態は無効）
	 */
	abstract class NamedAction extends AbstractAction {
		
		public NamedAction( String name ) {
			super( name );
			
			// Starts disabled; the edit listener registered in the constructor enables it once the
			// undo manager reports something to undo or redo.
			setEnabled( false ); // とりあえず使用不可
		}
		
		public String toString() {
			return "AAction : " + getValue( Action.NAME );
		}
	}
	
	NamedAction redoAction = new NamedAction( "Redo" ) {
		public void actionPerformed( java.awt.event.ActionEvent e ) {
			// The canRedo check makes a trigger with an empty redo history do nothing.
			if( undoManager.canRedo() ) undoManager.redo();
		}
	};
	
	NamedAction undoAction = new NamedAction( "Undo" ) {
		public void actionPerformed( java.awt.event.ActionEvent e ) {
			if( undoManager.canUndo() ) undoManager.undo();
		}
	};
	
	
	/**
	 * コンストラクタ
	 *
	 */
	public CubismEditor() {
		
		// Undo Manager
		undoManager.setActive( true );
		
		// デバッグモード時のみundoハンドラを登録
		if( DebugFlags.isDebug() ) {
			
			// Keyboard undo is bound to the main frame here; the menu binding is separate and goes
			// through installUndoRedo.
			UndoKeyBinder.install( SwingUtil.getMainFrame(), undoManager );
		}
		
		
		// セレクタ追加
		selectionManager.register( PointSelector.KEY, pointSelector );
		// Selectors are stored under their KEY constants; ErrorManager's SelectDataError looks the
		// object selector up by ObjectSelector.KEY.
		selectionManager.register(
				ObjectSelector.KEY, objectSelector );
		selectionManager.register(
				SelectionTool.KEY, paramSelector );
		
		undoManager.addEditListener(
				new  EditListener()
				{
					@Override
					public void editStateChanged( EditEvent e ) {
						// Recomputed on each edit state change, so the actions follow the undo
						// history.
						undoAction.setEnabled( undoManager.canUndo() );
						redoAction.setEnabled( undoManager.canRedo() );
					}
				} );
	}


	/**
	 * ImageCanvasを返す。モデルがnullなら空のキャンバスを返す
	 * @return
	 */
	public ImageCanvas getCanvas() {
		// Without a model, a new blank canvas is built on every call; nothing is cached.
		if( model == null  )
		{
			Dimension size=
					ImageCanvas.getDefaultSize( 800, 800 ) ;
			return new ImageCanvas( size.width, size.height ) ;
		}
		
		return model.getCanvas() ;
	}


	/**
	 * Undoアクションのインストール
	 *
	 */
	public void installUndoRedo() {
		// The menu items are shared through MainMenu; uninstallUndoRedo binds null to them again.
		MainMenu.actions.undoItem.bindAction( undoAction );
		MainMenu.actions.redoItem.bindAction( redoAction );
	}


	/**
	 * Undoアクションのアンインストール
	 *
	 */
	public void uninstallUndoRedo() {
		MainMenu.actions.undoItem.bindAction( (Action)null );
		MainMenu.actions.redoItem.bindAction( (Action)null );
	}

	public SelectionManager getSelectionManager() {
		return selectionManager;
	}

	public SelectionUndoManager getUndoRedoManager() {
		return undoManager;
	}
	
	/**
	 * ファイルが変更されたかを返す
	 * @return
	 */
	public boolean isModified(){ return modified ; }
	
	/**
	 * 変更フラグを設定する<br>
	 * ファイルを保存したときに消去されるためメソッドを用意
	 * @param mod
	 */
	public void setModified( boolean mod ){ modified=mod ; }


	/**
	 * ファイルを取得
	 * @return
	 */
	public File getFile() { return file; }


	/**
	 * ファイルを設定
	 * @param file
	 */
	public void setFile( File file ) { this.file = file; 
		// A null file is stored in the field but not persisted, so the last path saved under this
		// key stays.
		if( this.file != null ) {
			PropertyStore.set( "jp.lanlanex.model3Dp.app.ModelEditorController", "CUR_MODEL_FILE", (Object)this.file.getAbsolutePath() );
		}
	}


	/**
	 * モデルを取得
	 * @return
	 */
	public Model getModel() { return model; }

	/**
	 * モデルを設定。デバッグインスペクター用に登録
	 * @param model
	 */
	public void setModel( Model model ) { 
		this.model = model; 
		
		// In debug mode the model, the three selectors and the undo manager's delegate are
		// registered between the begin and end calls.
		if( DebugFlags.isDebug() ) {
			DebugContext.getInstance().begin();
			DebugContext.getInstance().register( "Model", this.model );
			DebugContext.getInstance().register( "Object Selector", objectSelector );
			DebugContext.getInstance().register( "Point Selector", pointSelector );
			DebugContext.getInstance().register( "Param Selector", paramSelector );
			DebugContext.getInstance().register( "Undo Manager", undoManager.getDelegate() );
			DebugContext.getInstance().end();
		}
	}

	public void reset() {
		// Clears file, model, undo history and selections; the modified flag is cleared last.
		file  = null;
		model = null;
		undoManager.reset();
		selectionManager.clearAll();
		selectionManager.reset();
		modified  = false;
	}


	/* (非 Javadoc)
	 * @see EditorContext#getClipboard()
	 */
	public Clipboard getClipboard() {
		// The clipboard comes from the shared MainMenu context, not from this editor.
		return MainMenu.context.clipboard;
	}


	/**
	 * ポイント選択マネージャ
	 * @return 
	 */
	public PointSelector getPointSelector() {
		return pointSelector;
	}


	/**
	 * オブジェクト選択マネージャ
	 * @return 
	 */
	public ObjectSelector    getObjectSelector(){
		return objectSelector;
	}

	
	
	// ----------------------------- EditorContext 実装 -----------------------------
	
	/* (非 Javadoc)
	 * @see EditorContext#getUndoManager()
	 */
	public UndoManager2 getUndoManager() {
		// Returns the same object as getUndoRedoManager, so EditorContext users and the menu
		// actions share one history.
		return getUndoRedoManager();
	}
	
	
	// ----------------------------- /EditorContext 実装 -----------------------------

}
