/*
 * Shows one image panel inside a scroll view at the centre of a border layout and passes every
 * image call straight to it; the component provider is only stored.
 */
package jp.lanlanex.graphics.viewer;

import java.awt.BorderLayout;
import java.awt.Image;

import javax.swing.JPanel;

import jp.lanlanex.graphics.viewer.provider.ComponentProvider;

/**
 * An {@link ImagePanel} in a {@link ScrollView}, with the source of the component shown beside
 * it.
 */
public class ViewerPanel extends JPanel {
	final ImagePanel imagePanel = new ImagePanel();
	ComponentProvider source;

	public ViewerPanel() {
		this(null);
	}

	public ViewerPanel(ComponentProvider source) {
		super(new BorderLayout());
		this.source = source;
		add(new ScrollView(imagePanel), BorderLayout.CENTER);
	}

	/**
	 * Only replaces the stored provider; the layout built in the constructor stays as it is.
	 */
	public void setSource(ComponentProvider source) {
		this.source = source;
	}

	public void showImage(Image img, String title) {
		imagePanel.showImage(img, title);
	}

	public void showImage(Image img, String title, boolean resize) {
		imagePanel.showImage(img, title, resize);
	}

	public void addImage(Image img, String title, double x, double y, double scaleX, double scaleY) {
		imagePanel.addImage(img, title, x, y, scaleX, scaleY);
	}
}
