/*
 * Holds labelled slides and paints the one chosen by index inside the superclass's view transform.
 * showImage replaces or adds a slide by label and re-lays out the view when asked, when the panel
 * is still empty, or when the size changed. paint draws background painters, the slide, then
 * foreground content. With antialiasing on, the slide goes through a pooled raster first.
 */
package jp.lanlanex.graphics.viewer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.util.ArrayList;
import java.util.Iterator;

import jp.telvifen.type_editor.ViewTransform;
import jp.lanlanex.graphics.GraphicsHelper;
import jp.lanlanex.graphics.ImageTools;
import jp.lanlanex.util.UtCache;
import i18n.Messages;

public class ImagePanel extends TransformPanel {
	
	/**
	 * Label of the placeholder slide; a single slide with this name means no image has been shown.
	 */
	private static final String emptyKey = Messages.getString("CORE-0145");
	ArrayList<Slide> slides = new ArrayList<Slide>();
	int index = 0;
	boolean antialias = false;
	Color backgroundColor = Color.LIGHT_GRAY;
	ArrayList foregroundPainters = new ArrayList();
	ArrayList backgroundPainters = new ArrayList();
	/**
	 * Observer for the current image; each new image gets a fresh one and the old one is switched
	 * off.
	 */
	RepaintObserver observer; 
	/**
	 * Becomes false once a non-null image is shown, so the first image always re-lays out the
	 * view.
	 */
	boolean empty = true;
	public void showImage(Image img, String label) {
		showImage(img, label, true);
	}

	public void showImage(Image img, String label, boolean resize) {
			showImage(img, label, resize, 0, 0, 1, 1);
	}
	public void reset() {
		slides.clear();
		slides.add(new Slide(emptyKey));
	}
	public void showImage(
			Image img, String label, boolean resize,
			double x, double y, double scaleX, double scaleY) {
		// A null image turns slide 0 back into the placeholder and leaves the observer and the
		// empty flag unchanged.
		if (img==null) {
			slides.set(0, new Slide(emptyKey));
			refreshLayout();
			return;
		}

		if (observer !=null) {
			// A disabled observer returns false from imageUpdate, which tells AWT to stop sending
			// updates for the previous image.
			observer.setEnabled(false);
		}
		observer = new RepaintObserver();

		// Sizes may be -1 while the image is still loading. Example: a 200x100 image at scale 0.5
		// gives 100x50.
		int width = (int)(img.getWidth(observer) * scaleX);
		int height = (int)(img.getHeight(observer) * scaleY);
		if (width < 0 || height < 0) {
			System.out.println(Messages.getString("CORE-0151"));
		}
		Slide newSlide = new Slide(img, label,x,y,scaleX,scaleY);
		// The placeholder is replaced in place. Otherwise a slide with the same label is replaced,
		// and a new label is appended.
		if (slides.size() == 1 && slides.get(0).name.equals(emptyKey)) {
			slides.set(0, newSlide);
		}
		else {
			boolean replaced = false;
			for(int i = 0 ; i < slides.size(); i++) {
				if (slides.get(i).name.equals(label)) {
					slides.set(i, newSlide);
					replaced = true;
					break;
				}
			}
			if (!replaced) {
				slides.add(newSlide);
			}
		}
		if (resize || empty) {
			super.setImageSize(width, height);
			refreshLayout();
		}
		else {
			// Without resize, the view is only re-laid out when the scaled size differs from the
			// inherited image size.
			if (imageWidth != width || imageHeight != height) {
				super.setImageSize(width, height);
				refreshLayout();
			}		
		}
		if (img != null) {
			empty = false;
		}
		super.repaint();
	}
	public void refreshLayout() {
		super.setScale(1);
		super.updateSize();
		super.updateView();
	}
	/**
	 * Only appends: it neither lays out nor repaints, and a duplicate label adds a second slide.
	 */
	public void addImage(Image img, String label,
			double x, double y, double scaleX, double scaleY) {
		slides.add(new Slide(img, label,x,y,scaleX,scaleY));
	}
	
	public Image getImage(int index) {
		return slides.get(index).image;
	}
	public void setAntialias(boolean antialias) {
		this.antialias = antialias;
		repaint();
	}
	@Override
	public void paint(Graphics g) {
		super.paintBackground(g);
		Graphics2D g2 = (Graphics2D)g;
		super.setupGraphics(g2);
		AffineTransform atBack = g2.getTransform();
		ViewTransform transform = super.getViewTransform();
		// Background painters receive the graphics with the transform restored, so they paint in
		// untransformed coordinates.
		g2.transform(transform);
		g2.setTransform(atBack);
		Iterator i;
		for(i = backgroundPainters.iterator(); i.hasNext();) {
			OverlayPainter op = (OverlayPainter)i.next();
			op.paintOverlay(this, g2, null);
		}
		g2.transform(transform);
		if (antialias) {
			GraphicsHelper.enableAntialias(g2);
		}
		else {
			GraphicsHelper.disableAntialias(g2);
		}
		// The modulo wraps an index past the end. reset in the constructor keeps the list
		// non-empty, so the divisor is never zero.
		Slide slide = slides.get(index % slides.size());
		AffineTransform at = new AffineTransform();
		at.translate(slide.x, slide.y);
		at.scale(slide.scaleX, slide.scaleY);
		g2.transform(at);
		Rectangle rc = getVisibleRect();
		BufferedImage tmpRaster = null;
		try {
			boolean fastRender = true;
			if (fastRender && antialias) {
				int type = BufferedImage.TYPE_INT_ARGB;
				if (slide.image instanceof BufferedImage) {
					type = ((BufferedImage)slide.image).getType();
				}
				// The raster covers only the visible rectangle and keeps the source type when it
				// is a BufferedImage; a null result falls back to drawing directly.
				tmpRaster = UtCache.getBufferedImage(rc.width, rc.height, type);
			}
			if (fastRender && tmpRaster !=null) {
				//draw antialiased image
				ImageTools.fill(tmpRaster, 0xffffff);
				Graphics2D g2b = tmpRaster.createGraphics();
				g2b.setRenderingHints(g2.getRenderingHints());
				// Shifting by the visible origin makes raster pixel 0,0 match the top-left of the
				// visible area.
				g2b.translate(-rc.x, -rc.y);
				g2b.transform(transform);
				g2b.transform(at);
				g2b.drawImage(slide.image, 0, 0, observer);
				
				//compose onto the screen with nearest-neighbor interpolation
				Object oldHint = g2.getRenderingHint(RenderingHints.KEY_INTERPOLATION);
				// Nearest-neighbour copies the rendered raster pixel for pixel; the previous hint
				// is restored afterwards.
				g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
				g2.setTransform(atBack);
				g2.translate(rc.x, rc.y);
				g2.drawImage(tmpRaster, 0, 0, observer);
				g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, oldHint);
			}
			else {
				g2.drawImage(slide.image, 0, 0, observer);
			}
		}
		finally {
			// Returns the raster to the cache even if drawing throws.
			if (tmpRaster !=null) {
				UtCache.release(tmpRaster);
			}
		}
		g2.setTransform(atBack);
		g2.setColor(foregroundColor);

		super.paintForeground(g2);
		for(i = foregroundPainters.iterator(); i.hasNext();) {
			OverlayPainter op = (OverlayPainter)i.next();
			op.paintOverlay(this, g2, null);
		}
	}

	public void setIndex(int index) {
		// Negative indexes become 0, and large ones wrap when painting.
		if (index < 0) index = 0;
		this.index = index;
	}
	
	public ImagePanel() {
		reset();
	}
	class RepaintObserver implements ImageObserver {
		boolean enabled = true;
		public void setEnabled(boolean b) {
			enabled = b;
		}

		@Override
		public boolean imageUpdate(
				Image img, int infoflags, int x, int y, int width, int height) {
			if (enabled) {
				ImagePanel.this.repaint();
			}
			return enabled;
		}
	}
}
