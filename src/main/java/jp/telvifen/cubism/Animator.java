package jp.telvifen.cubism;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

import jp.telvifen.cubism.view.ViewPanel;
import jp.lanlanex.design.layer.ImageCanvas;
import jp.lanlanex.model3Dp.Model;
import jp.lanlanex.model3Dp.ModelUtil;
import jp.lanlanex.thread.UtThread;

/**
 * Holds the model the view shows (and the file it came from), and exports it as an image.
 */
public class Animator
{
	Model model;
	File file;

	/** File > Export Image..., enabled while the model may be edited. */
	public final JMenuItem exportItem = new JMenuItem("Export Image...");

	Animator()
	{
		// Stays disabled until a model that may be edited is set.
		exportItem.setEnabled(false);
		exportItem.addActionListener(e -> exportImage());
	}

	/** Takes the model and its file; the view takes it at once, or 400 ms later when delayed. */
	public void load(Model model, File file, boolean delayed)
	{
		this.file = file;
		setModel(model, delayed);
	}

	/** Takes the model (the one being edited) and shows it in the view. */
	public void setModel(Model model)
	{
		setModel(model, false);
	}

	private void setModel(Model model, boolean delayed)
	{
		this.model = model;
		// A null model or one that may not be edited disables export.
		exportItem.setEnabled(model != null && ModelUtil.isEditable(model));
		if (delayed) {
			// The model is already set above, so getModel returns it at once; only the view's
			// refresh waits 400 ms.
			UtThread.invokeLaterOnce(400, "animator_load", true, () -> CubismUpdater.refreshAnimator());
		} else {
			CubismUpdater.refreshAnimator();
		}
	}

	public Model getModel()
	{
		return model;
	}

	public File getFile()
	{
		return file;
	}

	/** Writes the model, as the view draws it, to a PNG file the user chooses. */
	public void exportImage()
	{
		if (model == null) return;
		// Starts in the folder of the model's file; with no file, the chooser's default folder.
		JFileChooser chooser = new JFileChooser(file != null ? file.getParentFile() : null);
		chooser.setFileFilter(CubismSettings.pngFileFilter[0]);
		if (chooser.showSaveDialog(MainMenu.mainFrame) != JFileChooser.APPROVE_OPTION) return;
		File out = chooser.getSelectedFile();
		// The check ignores case: "face.PNG" is kept as is, "face" becomes "face.png".
		if (!out.getName().toLowerCase().endsWith(".png")) out = new File(out.getPath() + ".png");

		// A model without its own canvas is drawn on the editor's canvas.
		ImageCanvas canvas = model.getCanvas() != null ? model.getCanvas() : MainMenu.context.getEditor().getCanvas();
		// BufferedImage refuses a zero size, so each side is at least 1 pixel.
		BufferedImage image = new BufferedImage(Math.max(1, canvas.getPixelWidth()), Math.max(1, canvas.getPixelHeight()),
				BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		// Maps logical units to pixels: a canvas 1000 logical wide and 2000 pixels wide scales by
		// 2.0. The max(1) avoids a division by zero.
		g.scale(canvas.getPixelWidth() / (double) Math.max(1, canvas.getLogicalWidth()),
				canvas.getPixelHeight() / (double) Math.max(1, canvas.getLogicalHeight()));
		ViewPanel.paintModel(g, model);
		g.dispose();
		try {
			ImageIO.write(image, "png", out);
		} catch (IOException e) {
			// A failed write is reported to the user and nothing is thrown.
			e.printStackTrace();
			JOptionPane.showMessageDialog(MainMenu.mainFrame, e.getMessage(), "Export Image", JOptionPane.ERROR_MESSAGE);
		}
	}
}
