/*
 * Forwards drops: dropped text goes to DropActions.openText and a single dropped file goes to the
 * main menu's openFile, each deferred through UtThread.invokeLater.
 */
package jp.telvifen.cubism;

import java.io.File;

import jp.telvifen.cubism.action.DropActions;
import jp.lanlanex.thread.UtThread;
import jp.lanlanex.ui.dnd.DropAdapter;

class ModelDropHandler
extends DropAdapter
{
	final CubismApp owner ;
	
	ModelDropHandler( CubismApp owner )
	{
		super() ;
		
		this.owner=owner ;
	}
	
	// テキストのドロップを処理する
	@Override
	public void dropText( final String text ) {

		UtThread.invokeLater( new Runnable()
		{
			public void run()
			{
				DropActions.openText( text ) ;
			}
		}
		) ;
	}
	
	
	// ファイルのドロップを処理する
	@Override
	public void dropFiles( final File[] files ) {
		
		// ファイルが1つでなければ無視
		if( files.length!=1 ) return ;
		
		
		// Reached only for exactly one file; zero or several files are ignored.
		UtThread.invokeLater( new Runnable() 
		{
			public void run()
			{
				// ファイルを開く
				MainMenu.actions 
				.openFile( files[0] ) ;
			}
		});
	}
	
}
