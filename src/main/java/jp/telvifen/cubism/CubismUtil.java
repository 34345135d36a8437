/*
 * Helpers bound to the current editor: releasing image and GL resources at shutdown, loading a
 * motion or parameter set into the edited model with an error dialog on failure, and building an
 * analytics parameter map.
 */
package jp.telvifen.cubism;

import java.util.HashMap;

import javax.swing.JOptionPane;

import i18n.ColorMeshDrawerKey;
import jp.telvifen.cubism.motion.Motion;
import jp.telvifen.cubism.motion.ParameterSet;
import com.telvifen.cubism.setting.LicenseManager;
import jp.telvifen.type_editor.image.LDImage;
import jp.lanlanex.design.jogl.GlContext;
import jp.lanlanex.model3Dp.Model;
import jp.lanlanex.ui.edit.LoadException;
import jp.lanlanex.ui.edit.UndoManager;
import jp.lanlanex.util.SwingUtil;

public class CubismUtil {
	
	
	public static void shutdownResources() {
		LDImage.dumpState() ;
		GlContext.shutdown() ;
	}
	
	static public Motion loadMotion(String s) {
		// Assumes a current editor; ce is dereferenced right away.
		CubismEditor ce = MainMenu.editorContext.getEditor() ;
		Model m = ce.getModel() ;
		UndoManager um = ce.getUndoRedoManager() ;
		try {
			return Motion.load( s, ce, m) ;
		}
		catch(LoadException le) {
			le.printStackTrace() ;
			JOptionPane.showMessageDialog( SwingUtil.getMainFrame(),
					ColorMeshDrawerKey.getString( "CUBI-1465")
			) ;
			// On a LoadException the user sees a dialog, the undo history is cleared and null is
			// returned, so callers must check for null.
			um.clear() ;
		}
		return null ;
	}

	static public ParameterSet loadParameterSet(String s) {
		CubismEditor ce = MainMenu.editorContext.getEditor() ;
		Model m = ce.getModel() ;
		UndoManager um = ce.getUndoRedoManager() ;
		try {
			return ParameterSet.load( s, ce, m) ;
		}
		catch(LoadException le) {
			le.printStackTrace() ;
			JOptionPane.showMessageDialog( SwingUtil.getMainFrame(),
					ColorMeshDrawerKey.getString( "CUBI-1465")
			) ;
			um.clear() ;
		}
		return null ;
	}

	// プラン種別("t")を含むパラメータを作る
	public static HashMap<String, String> buildAnalyticsParams() {
		HashMap<String, String> pms = new HashMap<>() ;
		// "t" is "p" for a trial license and "f" otherwise.
		pms.put( "t", LicenseManager.isTrial()  ? "p" : "f") ;
		return pms ;
	}
	
}
