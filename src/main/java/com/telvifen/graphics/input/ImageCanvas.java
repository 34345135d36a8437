/*
 * Puts an ImageCanvas2 in the centre of a border layout, inside a scroll pane, and passes zoom and
 * image calls straight to it.
 */
package com.telvifen.graphics.input;

import java.awt.BorderLayout;
import java.awt.Image;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

import jp.lanlanex.graphics.viewer.panel.ComponentProvider;

/**
 * An {@link ImageCanvas2} in a scroll pane, with the source of the panel shown beside it.
 */
public class ImageCanvas extends JPanel
{
  final ImageCanvas2 canvas = new ImageCanvas2();
  ComponentProvider panelSource;

  public ImageCanvas()
  {
    this(null);
  }

  public ImageCanvas(ComponentProvider panelSource)
  {
    super(new BorderLayout());
    this.panelSource = panelSource;
    add(new JScrollPane(canvas), BorderLayout.CENTER);
  }

  public void setPanelSource(ComponentProvider panelSource)
  {
    this.panelSource = panelSource;
  }

  public void setZoom(double zoom)
  {
    canvas.setZoom(zoom);
    // refreshView recomputes the canvas's preferred size from the zoom and repaints, so the scroll
    // pane follows the new extent.
    canvas.refreshView();
  }

  public void setNamedImage(Image image, String key)
  {
    canvas.setNamedImage(image, key);
  }

  public void setNamedImageUpdate(Image image, String key, boolean update)
  {
    canvas.setNamedImageUpdate(image, key, update);
  }

  public void addImage(Image image, String key, double x, double y, double w, double h)
  {
    canvas.addImage(image, key, x, y, w, h);
  }

  /**
   * The canvas is returned typed as FrameContent, which gives callers its zoom and view transform.
   */
  public FrameContent getCanvas()
  {
    return canvas;
  }
}
