/*
 * Shows a modal start window with a logo, one button per recent file, and start and open buttons.
 * showDialog builds the window into a static field, picks its close behaviour from the flag, adds
 * a fresh StartDialog's panel, and blocks while the window is shown. The app initializer runs only
 * after the window is hidden. Each button asks the app's file controller to act and hides the
 * window only when that call reports success, so a failed attempt leaves the start screen up.
 */
package jp.telvifen.anime.start;

import i18n.ColorMeshDrawerKey;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

import jp.telvifen.anime.AnimeApp;
import jp.lanlanex.framework.progress.Progress;
import jp.lanlanex.framework.progress.ProgressSupport;
import jp.lanlanex.framework.progress.ProgressTask;
import jp.lanlanex.graphics.image.SizedImageIcon;
import jp.lanlanex.ui.button.TextButton;
import jp.lanlanex.ui.layout.ListLayout;
import jp.lanlanex.util.SwingUtil;
import jp.lanlanex.util.UtURL;
import jp.lanlanex.util.LayoutUtil;

public class StartDialog {
	
	
	/**
	 * Static, so every StartDialog, including the second one built inside showDialog, hides and
	 * parents progress on the same window; hideDialog and openFile need showDialog to have set it
	 * first.
	 */
	static JDialog dialog;	// ダイアログオブジェクト
	
	
	AnimeApp app;
	
	
	StartPanel panel ; // 開始画面パネル
	
	FileList  fileList ; // 最近使用したファイル
	
	
	
	
	/**
	 * コンストラクタ
	 * 
	 * @param app アプリケーションオブジェクト
	 * @param fileList 最近使用したファイル
	 */
	public StartDialog( AnimeApp app, FileList fileList ){
		
		// メンバにコピー
		this.app   = app ;
		this.fileList = fileList ;
		
		// Must come after fileList is assigned, because StartPanel builds its layout in its
		// constructor and reads fileList's entries there.
		panel = new StartPanel() ;
		
	}
	
	/**
	 * 開始画面パネルのオブジェクトを取得
	 */
	public JPanel getPanel(){ return panel ; }

	
	/**
	 * モデルロードパネル表示
	 */
	public void showDialog( final Frame owner ,boolean bLive2dStart ) {
		
		
		// 作成
		dialog = new JDialog( owner, ColorMeshDrawerKey.getString( "CUBI-0104" ), true );
		dialog.setSize( 500, 400 ); // サイズ
		
		// ダイアログを閉じる時の処理
		if( bLive2dStart==true ){
			
			// With the flag set, closing disposes the window and showDialog goes on to the
			// initializer.
			dialog.setDefaultCloseOperation( JDialog.DISPOSE_ON_CLOSE );
			
		} else {
			
			// Otherwise the close is intercepted: answering yes exits the process with status 0,
			// and any other answer leaves the window open.
			dialog.setDefaultCloseOperation( JDialog.DO_NOTHING_ON_CLOSE ); // 何もしない

			// リスナ追加 : 確認ダイアログで「はい」なら終了
			dialog.addWindowListener( new WindowAdapter(){
				
				public void windowClosing( WindowEvent e ){
					
					var opt=JOptionPane.showConfirmDialog(
							app.getFrame(),
							ColorMeshDrawerKey.getString( "CUBI-0315" ),
							ColorMeshDrawerKey.getString( "CUBI-0003" ),
							JOptionPane.YES_NO_OPTION
					);
					
					if( opt==JOptionPane.YES_OPTION ) System.exit( 0 );
				}
				
				public void windowClosed( WindowEvent e ){
				}
			});
		}
		
		SwingUtil.initComponent( (Component)dialog );
		
		
		// 開始パネル
		StartDialog startPanel=new StartDialog( app, fileList ) ; // 開始パネル
		dialog.getContentPane().add( startPanel.getPanel() ) ;

		// The dialog is modal, so this call blocks until hideDialog or a dispose closes it.
		dialog.setVisible( true ) ; // ダイアログ表示
		
		// Anything thrown by initialize, errors included, is printed and swallowed rather than
		// propagated.
		try {
			app.getInitializer().initialize();
		} catch ( Throwable e ) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 「開始」ボタンが押された時の処理
	 */
	public void onStartClicked(){
		
		// A false result from start() keeps the window open.
		if( app.getFileController().start() ) hideDialog() ;
		
	}
	
	/**
	 * 「開く」ボタンが押された時の処理
	 */
	public void onOpenClicked(){
		
		if( app.getFileController().open() ) hideDialog() ;
		
	}
	
	/**
	 * ファイルを開き、モデルを読み込む
	 */
	private void openFile( final File file ) {
		
		// The file controller opens the file and reports progress against the dialog; only a true
		// result hides it.
		ProgressSupport.runWithProgress( dialog, new ProgressTask() {
			@Override
			public void run( Progress p ) {
				
				if( app.getFileController().openFile( file, p ) == true ) hideDialog() ;
			}
		});
		
	}
	
	/**
	 * ダイアログを閉じる
	 */
	private void hideDialog() {
		
		// Hiding rather than disposing releases the blocked setVisible call in showDialog and
		// keeps the window object.
		dialog.setVisible( false ) ;
		
	}
	
	
	
	// Inner classes
	
	/* 開始画面パネルのクラス */
	private class StartPanel extends JPanel {
		
		TextButton firstButton  = new TextButton( ColorMeshDrawerKey.getString( "CUBI-0311" ) ) ; // 開始ボタン
		TextButton secondButton = new TextButton( ColorMeshDrawerKey.getString( "CUBI-0312" ) ) ; // 開くボタン
		
		
		public StartPanel(){
			
			buildLayout();
			
		}
		
		/**
		 * レイアウト作成
		 */
		private void buildLayout() {
			
			// タイトル画像の作成
			SizedImageIcon   logoImg =new SizedImageIcon(
					UtURL.getResource( res.ResourceRoot.getBase(),
							"jp_telvifen_anime_ui_start_picts/start.png" ),
					500, 99 );
			
			
			// The logo above is sized 500 by 99, matching the 500-pixel dialog width set in
			// showDialog.
			JLabel logoLabel = new JLabel( logoImg ) ;	// タイトル画像
			
			
			// 背景が白
			setBackground( Color.WHITE ) ;
			
			// 「開始」ボタン
			firstButton.addActionListener( new ActionListener(){
				public void actionPerformed( ActionEvent e ) {
					onStartClicked() ;
				}
			} ) ;
			
			// 「開く」ボタン
			secondButton.addActionListener( new ActionListener(){
				public void actionPerformed( ActionEvent e ) {
					onOpenClicked() ;
				}
			} ) ;
			
			
			// 上下左右のスペースを空けるためのパネル
			JPanel spaceBoxPanel = new JPanel( new BorderLayout() );
			
			// ファイルリストのボタン用のパネル
			JPanel filesPanel    = new JPanel( new ListLayout(  0, 4, 20 ) );
			// Transparent panels let the white background set on StartPanel show through.
			filesPanel.setOpaque( false );
			filesPanel.setBorder( new CompoundBorder(
					new EmptyBorder( LayoutUtil.uniformInsets( 10 ) ),
					new TitledBorder( ColorMeshDrawerKey.getString( "CUBI-0313" ) )
				)
			);	// 枠線
			
			// 最近使用したファイルのリスト
			final FileList.FileEntry[] fileList=StartDialog.this.fileList.getEntries();
			// One button per entry, in list order; with no entries the titled panel stays empty.
			for( int i = 0; i < fileList.length; ++i ) {
				
				// A final local per iteration, so each listener opens its own file.
				final File file = fileList[ i ].getFile() ;
				
				// ボタン
				JButton button = new JButton( file.getName() ) ;
				SwingUtil.initComponent( button ) ;
				SwingUtil.initButton( (AbstractButton)button ) ;
				// The button label is only the file name; the full path goes in the tooltip.
				button.setToolTipText( file.getAbsolutePath() ) ;
				
				// リスナ追加
				button.addActionListener( new ActionListener(){
					public void actionPerformed( ActionEvent e ) {
						openFile( file ) ;
					}
				} ) ;
				
				// ファイル選択パネルに追加
				filesPanel.add( button ) ;
			}
			
			// 上下左右のスペースを空けるためのパネル
			spaceBoxPanel.setBorder( new EmptyBorder( LayoutUtil.uniformInsets( 10 ) ) );
			spaceBoxPanel.setOpaque( false );
			
			// レイアウト
			spaceBoxPanel.add( new JLabel( ColorMeshDrawerKey.getString( "CUBI-0314" )), BorderLayout.NORTH ) ;
			spaceBoxPanel.add( filesPanel, BorderLayout.CENTER ) ;
			
			JPanel buttonsPanel =new JPanel( new FlowLayout() ) ;	// ボタンのパネル
			
			// パネルを設定
			buttonsPanel.setOpaque( false ) ;
			
			// 枠線の設定
			buttonsPanel.setBorder(
					new EmptyBorder( LayoutUtil.insets( 0, 10, 20, 10 ) ) );
			
			// レイアウト
			buttonsPanel.add( firstButton ) ;
			buttonsPanel.add( Box.createHorizontalStrut( 10 ) ) ;
			buttonsPanel.add( secondButton ) ;
			
			// Logo on top, recent files in the middle, start and open buttons along the bottom.
			setLayout( new BorderLayout() ) ;
			add( logoLabel,      BorderLayout.NORTH  ) ;
			add( spaceBoxPanel,  BorderLayout.CENTER ) ;
			add( buttonsPanel,  BorderLayout.SOUTH ) ;
		}
	}
}
