/*
 * Keeps one static list of error and message items and builds those items from model problems. The
 * report and warn methods format localized text and call addError, which skips any item equal to
 * one already listed. Equality rules differ by item class, as each equals shows. Only reportText,
 * warnText and confirmText schedule a view refresh themselves; after the other report methods a
 * caller needs scheduleErrorUpdate for the view to change. For data errors, execute selects the
 * offending object.
 */
package jp.telvifen.cubism;

import java.util.ArrayList;

import javax.swing.JOptionPane;

import jp.telvifen.cubism.selection.ObjectSelector;
import jp.lanlanex.framework.ID;
import jp.lanlanex.model3Dp.IDa;
import jp.lanlanex.model3Dp.IDa.BaseData;
import jp.lanlanex.model3Dp.IDa.DrawData;
import jp.lanlanex.model3Dp.Model;
import jp.lanlanex.model3Dp.ModelUtil;
import jp.lanlanex.model3Dp.parts.PartsData;
import jp.lanlanex.model3Dp.parts.base.creator.IBaseDataCreator;
import jp.lanlanex.thread.UtThread;
import jp.lanlanex.util.DebugFlags;
import jp.lanlanex.util.SwingUtil;
import i18n.ColorMeshDrawerKey;

public class ErrorManager {
	
	/**
	 * These hold the looked-up text, resolved once when the class initializes, not the keys
	 * themselves.
	 */
	public static final String defaultTitleKey   =  ColorMeshDrawerKey.getString( "CUBI-0500" );
	public static final String defaultMessageKey =  ColorMeshDrawerKey.getString( "CUBI-0501" );
	public static final String defaultDetailKey  =  ColorMeshDrawerKey.getString( "CUBI-0502" );
	
	
	//── フィールド ──
	
	/** エラーの項目 */
	private static ArrayList<ErrorItem> errors=new ArrayList<ErrorItem>() ;
	
	
	
	public static void addError( ErrorItem item ) {
		
		// contains calls the new item's equals against each entry, so duplicates are judged by the
		// new item's class rules.
		if( errors.contains( item ) == false ) errors.add( item ) ;
		
	}
	
	public static void removeError( ErrorItem item ) {
		
		// Removes the first entry the argument equals; no match leaves the list unchanged.
		errors.remove( item ) ;
		
	}
	
	public static void clearErrors() {
		
		errors.clear() ;
		
	}
	
	public static ArrayList<ErrorItem> getErrors() {
		
		// Returns the live list itself, so changes made through it affect what the manager holds.
		return errors ;
		
	}
	
	
	
	
	/**
	 * Any exception from MainMenu.getApp is logged and turned into null, which refreshEditor
	 * treats as nothing to refresh.
	 */
	private static CubismApp getApp()
	{
		try {
			return MainMenu.getApp() ;
			
		} catch( Exception e ) {
			
			System.err.printf("------------"+
					"\t\t\t\t\t"+
					"@@ModelEditorError\n");
			e.printStackTrace() ;
			return null ;
		}
	}
	
	
	/**
	 * エディタ更新
	 */
	public static void scheduleErrorUpdate(){
		
		// Hands the refresh to UtThread.invokeLaterOnce under the name updateError instead of
		// refreshing at once.
		UtThread.invokeLaterOnce( 300, "updateError", true, new Runnable(){
			
			public void run(){
		
				// エディタ更新
				MainMenu.getApp() ;
				ErrorManager.refreshEditorSafely() ;
			}
		});
	}
	
	/**
	 * エディタ更新
	 */
	private static void refreshEditor(){

		try {
			
			if( getApp()==null )return ;
			// Exceptions from the view refresh are printed, not passed to the caller.
			getApp().errorView.refresh() ;		// 更新
			
		} catch( Exception e ) {
			
			System.err.printf("------------2"+
					"\t\t\t\t\t"+
					"@@ModelEditorError\n");
			e.printStackTrace() ;
		}
	}

	static void refreshEditorSafely(){
		
		refreshEditor() ;
	}
	
	// 誤っているベース
	public static void reportDrawBaseError( DrawData draw, BaseData base,Model model )
	{
		// A missing creator leaves its name empty rather than failing the format.
		IBaseDataCreator creatorData=ModelUtil.getCreator( model, base ) ;
		
		String          creator="" ;
		if( creatorData!=null ) creator=creatorData.getLocalName() ;
		
		String message=String.format( ColorMeshDrawerKey.getString( "CUBI-0503" ),
				creator, base ) ;
		
		// The detail repeats the message and adds a second localized paragraph after a blank line;
		// the item is closable.
		addError( new ErrorManager.SelectDataError( 
				draw,
				message,
				message+"\n\n"+ColorMeshDrawerKey.getString( "CUBI-0504" ),true
			)
		);
	}
	
	// 誤っている描画
	public static void reportDrawError( DrawData draw ) 
	{
		String message=String.format( ColorMeshDrawerKey.getString( "CUBI-0505" ),
				draw ) ;
		
		addError( new ErrorManager.SelectDataError( 
				draw,
				message,
				message+"\n\n"+ColorMeshDrawerKey.getString( "CUBI-0504" ),true
			)
		);
	}
	
	// 誤っているDeformer
	public static void reportBaseError( BaseData base )
	{
		// エラー表示を行う
		
		String message=String.format( ColorMeshDrawerKey.getString( "CUBI-0506" ),
				base ) ;
		
		addError( new ErrorManager.SelectDataError( 
				base,
				message,
				message+"\n\n"+ColorMeshDrawerKey.getString( "CUBI-0504" ),true
			)
		);
	}
	
	// Messageを通知する
	public static void reportMessage( String title, String message )
	{
		// エラー表示を行う
		
		addError( new ErrorManager.MessageError( 
				title, message, true
			)
		);
	}
	/**
	 * The short text formats one key with other; the detail concatenates two keyed strings and
	 * formats the result with other.
	 */
	public static void reportDrawPairError( DrawData draw, DrawData other )
	{
		addError( new ErrorManager.SelectDataError( 
				draw,
				String.format( ColorMeshDrawerKey.getString( "CUBI-0507" ),
						other ),
						String.format( 
								ColorMeshDrawerKey.getString( "CUBI-0508" )
								+ColorMeshDrawerKey.getString( "CUBI-0509" ),
								other ),true
			));
	}
	
	// ドロー警告通知
	public static void warnDrawPair( DrawData draw, DrawData other )
	{
		// Not closable, unlike confirmDrawPair, and message and detail come from the same key.
		addError( new ErrorManager.SelectDataError( 
				draw,
				String.format( ColorMeshDrawerKey.getString( "CUBI-0510" ),
						other ),
						String.format( 
								ColorMeshDrawerKey.getString( "CUBI-0510" )
								, other ),
								false
						));
	}
	
	// ドローペアを通知
	public static void confirmDrawPair( DrawData draw, DrawData other )
	{
		addError( new ErrorManager.SelectDataError( 
				draw,
				String.format( ColorMeshDrawerKey.getString( "CUBI-0511" ),
						other ),
						String.format( 
								ColorMeshDrawerKey.getString( "CUBI-0511" )
								, other ),
								true
						));
	}
	
	// パーツ情報付きでベースデータのエラーを通知する
	public static void reportBaseWithParts( BaseData base ,Model model )
	{
		// エラー表示を行う
		// Base
		IBaseDataCreator creatorData=ModelUtil.getCreator( model, base ) ;
		
		String          creator="" ;
		if( creatorData!=null ) creator=creatorData.getLocalName() ;
		
		PartsData      partsData=ModelUtil.getParts( model, (ID) base ) ;
		String          parts="" ;
		
		// When parts are found the suffix is " @ " plus the parts name, so a name Head gives " @
		// Head"; otherwise the suffix is empty.
		if( partsData!=null ) parts=" @ "+partsData.getLocalName() ;
		
		String message=String.format( ColorMeshDrawerKey.getString( "CUBI-0512" ),
				creator, base, parts ) ;
		
		// A plain ErrorItem, so it carries no target and its execute only prints in debug mode.
		addError( new ErrorManager.ErrorItem(
				message,
				message, true
			)
		);
	}
	
	// 描画オブジェクトに指定され文字列を通知する
	public static void reportDrawWithText( DrawData draw, String message )
	{
		// エラー表示を行う
		
		addError( new ErrorManager.SelectDataError( 
				draw,
				message,
				message, true
			)
		);
	}
	
	// GUI全体の文字列を通知する
	public static void reportText( String message )
	{
		// エラー表示を行う
		
		addError( new ErrorManager.ErrorItem(
				message,
				message, false
			)
		);
		
		// エディタ更新
		scheduleErrorUpdate() ;
	}
	
	// 警告のtextを通知する
	public static void warnText( String message )
	{
		// エラー表示を行う
		
		addError( new ErrorManager.ErrorItem(
				message,
				message, false
			)
		);
		
		// エディタ更新
		scheduleErrorUpdate() ;
	}
	
	// 指定のtextのエラーを削除する
	public static void confirmText( String message )
	{
		// エラーリストから削除する
		removeError( new ErrorManager.ErrorItem(message, message, false) ) ;
		
		// エディタ更新
		scheduleErrorUpdate() ;
	}
	
	

	/**
	 * Erroe項目を参照して通知処理を行う
	 */
	public static class ErrorItem
	{
		String   message ;	//	エラーメッセージ（短文）
		String   detail ;	//	エラーメッセージ（詳細）
		boolean closable ;
		
		public ErrorItem(){
		}

		
		public ErrorItem( String message, String detail, boolean closable ) {
			
			this.message  = message;
			this.detail   = detail;	
			this.closable = closable;
		}
		
		
		public String toString() {
			
			return message ;
		}
		
		
		/**
		 * Errorpanelでこの行がクリックされた時の処理
		 */
		public void execute() {
			
			// The base item has no action; in debug mode it only prints its message.
			if( DebugFlags.isDebug() )
			{
				System.out.printf(
						"Undefined error def : %s"+
								"\t\t\t\t"+
								"(DEBUG_MODE )@IErrorData#clicked",
								message);
			}
		}
		
		
		// 一致をみる
		public boolean equals( Object other ) {
			
			if( other == null )return false ;
			// Requires the exact same runtime class, then compares messages only, so detail and
			// closable are ignored. The throwaway item built in confirmText therefore matches only
			// plain ErrorItem entries with the same message.
			if( getClass().equals( other.getClass() ) == false )			return false ;

			return message.equals( ((ErrorItem)other).message ) ;
		}
		
		
		/**
		 * 閉じるボタンを持つか
		 * @return 閉じるボタンを持つならtrue
		 */
		public boolean isClosable(){
			return closable ;
		}
	}
	
	/**
	 * SelectData項目を参照して通知処理を行う
	 */
	public static class SelectDataError extends ErrorItem
	{
		/**
		 * The model object this error points at, set by either constructor and compared in equals.
		 */
		IDa target;
		
		public SelectDataError(
				DrawData obj, String message, String detail,boolean closable )
		{
			super( message, detail, closable ) ;
			target=obj ;
		}
		
		public SelectDataError(
				BaseData obj, String message, String detail,boolean closable )
		{
			super( message, detail, closable ) ;
			target=obj ;
		}
		
		// Errorpanelでこの行がクリックされた時の処理
		@Override
		public void execute()
		{
			try
			{	// エディタ インスタンスを取得する
				CubismEditor editor=MainMenu.context
						.getEditor() ;
				
				// ベースデータを選択する
				ObjectSelector
				objectSelector=(ObjectSelector)
						editor.getSelectionManager()
								.getSelector( ObjectSelector.KEY ) ;
				
				// Replaces the current object selection with the target alone and announces the
				// change.
				objectSelector.clear() ;
				objectSelector.add( target ) ;
				objectSelector.fireSelectionChanged(0) ;
				
				
				// Draw data is also selected in the tree; base data is selected only in the object
				// selector.
				if( target instanceof DrawData ) {
					
					MainMenu.treeSelector
					.select(editor.getModel(), new DrawData[]{(DrawData)target});
				}

				CubismUpdater.refreshView();
				
			}catch( RuntimeException e ){
				// Runtime exceptions are printed rather than raised.
				e.printStackTrace();
			}
		}
		
		// 一致をみる
		public boolean equals( Object other )
		{
			// Two data errors match when both message and target match; the detail text is
			// ignored.
			if( (other instanceof SelectDataError)	==false ) return false ;

			SelectDataError
			i=(SelectDataError)other ;
			
			if( message.equals(i.message)==false )
			{
				return false ;
			}
			
			if( target.equals(i.target)==false )
			{
				return false ;
			}
			
			return true ;
		}
	}
	
	public static class MessageError extends ErrorItem
	{
		public MessageError( String title, String message, boolean closable )
		{
			// The title goes into message and the body into detail; the null check below replaces
			// a null body with an empty string before storing it, so detail is not null after
			// construction.
			super( title, message, closable ) ;
			if( message==null ) message="" ;
			this.detail=message ;
		}
		
		// Errorpanelでこの行がクリックされた時の処理
		@Override
		public void execute()
		{
			try
			{	// エディタ インスタンスを取得する
				CubismEditor editor=MainMenu.context
						.getEditor() ;
				
				// ベースデータを選択する
				ObjectSelector
				objectSelector=(ObjectSelector)
						editor.getSelectionManager()
								.getSelector( ObjectSelector.KEY ) ;
				
				// Clears the selection without adding anything, then shows the title and body
				// separated by a blank line.
				objectSelector.clear() ;
				objectSelector.fireSelectionChanged(0) ;
				
				JOptionPane.showMessageDialog(
						 SwingUtil.getMainFrame(),
						message+"\n\n"+detail
					) ;

				CubismUpdater.refreshView();
				
			}catch( RuntimeException e ){
				e.printStackTrace();
			}
		}
		
		// 一致をみる
		public boolean equals( Object other )
		{
			if( (other instanceof MessageError) == false ) return false ;

			MessageError
			i=(MessageError)other ;
			
			// Matches on both title and body, unlike the rules in the base and data error classes.
			if( message.equals( i.message )==false || detail.equals( i.detail )==false )
			{
				return false ;
			}
			
			return true ;
		}
	}
}
