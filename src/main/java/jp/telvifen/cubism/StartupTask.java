/*
 * Runnable given the launch arguments: it shows the splash window, then schedules MainMenu.startup
 * through UtThread.invokeLater and hides the splash afterwards whether startup returns or throws.
 */
package jp.telvifen.cubism;

import java.awt.Color;

import jp.lanlanex.thread.UtThread;
import jp.lanlanex.util.SplashWindow;
import jp.lanlanex.util.UtURL;
import res.ResourceRoot;

class StartupTask implements Runnable {
	StartupTask( String[] args) {
		paths = args ;
	}
	
	private final String[] paths ;
	
	@Override
    public void run() {
		try {
	    	MainMenu.splash = SplashWindow.create( 
	    			UtURL.getResource( ResourceRoot.getInstance(), "jp_telvifen_cubism_picts/splash_modeler.png" ),
	    			SplashText.getTitle(), "Version 2.1.17", 120, 208, 0x02, Color.GRAY, 0x0b
	    	) ;
	    	MainMenu.splash.setVisible( true );
		}
		catch(Throwable t) {
			// A splash failure is only printed, so startup is still scheduled; MainMenu.splash may
			// then be null, which the hide step checks.
			t.printStackTrace() ;
		}
    	
    	UtThread.invokeLater( new Runnable() {
	    	@Override
	    	public void run() {
	    		try {
	    			MainMenu.startup( paths) ;
	    		}
	    		finally {
	    	    	try {
	    	    		if(MainMenu.splash != null) MainMenu.splash.setVisible( false );
					} catch (Exception e) {
						e.printStackTrace() ;
					}
	    		}
	    	}
    	} ) ;
	}
}
