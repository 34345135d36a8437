/*
 * Opens frames that show an image, optionally reusing one frame per id. Every overload ends in the
 * six-argument form. That form clones the image and finds or builds the frame. It binds the
 * frame's saved bounds under the title, shows the provider's component in a separate dialog, and
 * stamps the time into the window title.
 */
package jp.lanlanex.graphics.viewer;

import java.awt.Component;
import java.awt.Image;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.WindowConstants;

import jp.lanlanex.graphics.UtImage;
import jp.lanlanex.graphics.viewer.provider.ComponentProvider;
import jp.lanlanex.util.PropertyStore;
import jp.lanlanex.util.SwingUtil;
import i18n.Messages;

public class ImageViewer extends JFrame {
	ViewerPanel panel;
	/**
	 * Frames kept for reuse, keyed by id; entries are added only when reuse is true.
	 */
	static HashMap viewers = new HashMap();

	public static ImageViewer open(String title) {
		return  open(null, WindowConstants.DISPOSE_ON_CLOSE, title);
	}
	public static ImageViewer open(Image img) {
		return open(img, WindowConstants.DISPOSE_ON_CLOSE);
	}
	public static ImageViewer open(Image img, int closeOp) {
		return open(img, closeOp, "ImageViewer");
	}
	public static ImageViewer open(Image img, int closeOp, String title) {
		return open(img, closeOp, title, null, true);
	}
	public static ImageViewer open(Image img, int closeOp, String id, boolean reuse) {
		return open(img, closeOp, id, null, reuse);
	}
	public static ImageViewer open(Image img, int closeOp, String title, ComponentProvider componentProvider) {
		// The componentProvider argument is passed on.
		return open(img, closeOp, title, componentProvider, true);
	}
	public static ImageViewer open(Image img, int closeOp, String title, ComponentProvider componentProvider, boolean reuse ) {
		// componentProvider and reuse are passed on.
		return open(img, closeOp, title, componentProvider, reuse, title);
	}
	public static ImageViewer open(
			Image img, int closeOp, String id, ComponentProvider componentProvider, boolean reuse, String title ) {

		SwingUtil.prepare();
		ImageViewer f = null;
		try {
			// If cloning fails, the message is printed and the original image is used.
			img = UtImage.clone(img);
		}
		catch(Exception e) {
			System.err.printf("failed to clone img : %s\t\t\t\t\t@@ImageViewerFrame\n",
					e.getMessage());
		}
			// A reused frame gets the new provider and the image under the id label with resize
			// off; no new property dialog is made for it.
			if (reuse) {
				ImageViewer f2 = (ImageViewer)viewers.get(id);
				if (f2 !=null) {
					f = f2;
					f.setSource(componentProvider);
					if (img !=null) {
						f.showImage(img, id, false);
					}
				}
			}
			if (f == null) {
				f = new ImageViewer(componentProvider);
				// Bounds are stored per title, so frames with different ids but one title share
				// saved bounds.
				PropertyStore.bindFrameBounds("jp.lanlanex.graphics.imageViewer.ImageViewerFrame", "FRAME_BOUNDS_" + title, f, 500, 500);
				f.setDefaultCloseOperation(closeOp);
				if (componentProvider !=null) {
					Component cm = componentProvider.getComponent();
					if (cm !=null) {
						// The property dialog is non-modal and titled from a message string plus
						// the title.
						JDialog propertyDialog = new JDialog(f, Messages.getString("CORE-0152") + title, false);
						PropertyStore.bindFrameBounds("jp.lanlanex.graphics.imageViewer.ImageViewerFrame", "FRAME_BOUNDS_PI_" + title, propertyDialog, 300, 300);
						propertyDialog.getContentPane().add(cm);
						propertyDialog.setVisible(true);
					}
				}
				if (img != null) {
					f.showImage(img, id);
				}
				if (reuse) {
					viewers.put(id, f);
				}
			}
		// The time stamp changes on each call, showing when the frame was last opened or updated.
		f.setTitle(title + " ( " + new SimpleDateFormat("HH:mm ss").format(new Date()) + " )");
		if(!f.isVisible())
			f.setVisible(true);
		return f;
	}
	
	public ImageViewer() {
		panel = new ViewerPanel();
		initLayout();
	}
	
	public ImageViewer(ComponentProvider componentProvider) {
		panel = new ViewerPanel(componentProvider);
		initLayout();
	}
	private void initLayout() {
		getContentPane().add(panel);
	}
	public void setSource(ComponentProvider componentProvider) {
		panel.setSource(componentProvider);
	}
	public void showImage(Image img, String title) {
		panel.showImage(img, title);
	}
	public void showImage(Image img, String title, boolean resize) {
		panel.showImage(img, title, resize);
	}
	public void addImage(Image img, String title) {
		panel.addImage(img, title, 0, 0, 1, 1);
	}
}
