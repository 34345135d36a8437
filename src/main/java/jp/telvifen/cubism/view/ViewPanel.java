package jp.telvifen.cubism.view;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

import jp.telvifen.cubism.CubismEditor;
import jp.telvifen.cubism.CubismSettings;
import jp.telvifen.cubism.MainMenu;
import jp.telvifen.cubism.selection.ObjectSelector;
import jp.lanlanex.app.EditorContext;
import jp.lanlanex.app.Renderer;
import jp.lanlanex.app.ViewHost;
import jp.lanlanex.design.layer.ImageCanvas;
import jp.lanlanex.graphics.viewer.TransformPanel;
import jp.lanlanex.model3Dp.Model;
import jp.lanlanex.model3Dp.parts.draw.data.DDMorph;
import jp.lanlanex.model3Dp.parts.draw.data.IDrawData;

/**
 * The view of the model in the workspace: a scrollable, zoomable canvas (getTransform) painted by
 * the attached renderer. By default the model the animator holds is drawn, with the selected
 * objects outlined.
 */
public class ViewPanel extends JPanel implements ViewHost
{
	final CanvasView transform = new CanvasView();
	Renderer renderer;
	Model model;

	public ViewPanel()
	{
		setLayout(new BorderLayout());
		add(new JScrollPane(transform), BorderLayout.CENTER);
		// A renderer is attached during construction, so getRenderer has one from the start.
		attach(new ModelRenderer());
	}

	public TransformPanel getTransform()
	{
		return transform;
	}

	public Renderer getRenderer()
	{
		return renderer;
	}

	/** Lays the canvas out again and repaints it. */
	public void refresh()
	{
		transform.refresh();
		transform.repaint();
	}

	/** Takes the model the animator holds now and repaints. */
	public void refreshAnimator()
	{
		// The animator is read again on each call. With no animator, model becomes null and
		// ModelRenderer draws nothing.
		model = MainMenu.animator != null ? MainMenu.animator.getModel() : null;
		// Only ModelRenderer reads model. Another attached renderer gets the repaint but ignores
		// the new model.
		renderer.repaintAll();
	}

	@Override
	public EditorContext getContext()
	{
		return MainMenu.context != null ? MainMenu.context.getEditor() : null;
	}

	@Override
	public JPanel getPanel()
	{
		return transform;
	}

	@Override
	public void attach(Renderer r)
	{
		// The old renderer drops its host first, so its repaintAll stops reaching this panel.
		if (renderer != null) renderer.detach();
		renderer = r;
		r.attach(this);
		transform.repaint();
	}

	/**
	 * Paints the model in model coordinates: the canvas background, then the image of each morph
	 * in its bounds, in drawing order.
	 */
	public static void paintModel(Graphics2D g, Model model)
	{
		ImageCanvas canvas = model.getCanvas();
		// With no canvas, no background is filled and the morphs are drawn over whatever is
		// beneath.
		if (canvas != null) {
			g.setColor(canvas.getBackground());
			g.fillRect(0, 0, canvas.getLogicalWidth(), canvas.getLogicalHeight());
		}
		// Array order is drawing order, so later entries cover earlier ones.
		for (IDrawData d : model.getDrawContext().getDrawDataArray()) {
			// Only morphs with an image are painted. Other kinds of draw data are skipped here.
			if (d instanceof DDMorph && ((DDMorph) d).getImage() != null) {
				Rectangle2D b = ((DDMorph) d).getBoundsRect();
				// Bounds are rounded to whole units: x 10.5 gives 11 and width 3.4 gives 3.
				g.drawImage(((DDMorph) d).getImage(), (int) Math.round(b.getX()), (int) Math.round(b.getY()),
						(int) Math.round(b.getWidth()), (int) Math.round(b.getHeight()), null);
			}
		}
	}

	/** The canvas: the renderer paints in model coordinates, then the frame of the model is drawn. */
	class CanvasView extends TransformPanel
	{
		@Override
		protected void paintComponent(Graphics g)
		{
			// Work on a copy, so transforms and colors set here don't reach the caller's Graphics.
			Graphics2D g2 = (Graphics2D) g.create();
			paintBackground(g2);
			setupGraphics(g2);
			if (renderer != null) {
				// A second copy holds the view transform for content and overlay only. The
				// foreground is drawn on g2, which lacks it.
				Graphics2D m = (Graphics2D) g2.create();
				m.transform(getViewTransform());
				// Content is painted before the overlay, so selection outlines lie on top.
				renderer.paintContent(m);
				renderer.paintOverlay(m);
				m.dispose();
			}
			g2.setColor(foregroundColor);
			paintForeground(g2);
			g2.dispose();
		}
	}

	/** Draws the model of the view, and outlines the morphs selected in the object selector. */
	class ModelRenderer implements Renderer
	{
		ViewHost host;

		@Override
		public void attach(ViewHost host)
		{
			this.host = host;
		}

		@Override
		public void detach()
		{
			host = null;
		}

		@Override
		public void paintContent(Graphics2D g)
		{
			if (model != null) paintModel(g, model);
		}

		@Override
		public void paintOverlay(Graphics2D g)
		{
			// The overlay is drawn only when the editor context is a CubismEditor, since the
			// selection comes from it.
			if (model == null || !(getContext() instanceof CubismEditor)) return;
			ObjectSelector selector = ((CubismEditor) getContext()).getObjectSelector();
			g.setColor(new Color(CubismSettings.selectColor.getARGB(), true));
			// Dividing by the zoom keeps outlines about one screen unit wide. At scale 4 the
			// stroke is 0.25 model units.
			g.setStroke(new BasicStroke((float) (1 / transform.getScale())));
			for (IDrawData d : model.getDrawContext().getDrawDataArray()) {
				if (d instanceof DDMorph && selector.isSelected(d.getDrawDataID())) {
					g.draw(((DDMorph) d).getBoundsRect());
				}
			}
		}

		@Override
		public void repaintAll()
		{
			// Does nothing once detached.
			if (host != null) host.getPanel().repaint();
		}
	}
}
