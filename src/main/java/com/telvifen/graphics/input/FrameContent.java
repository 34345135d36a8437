package com.telvifen.graphics.input;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;

import javax.swing.JPanel;

import jp.telvifen.type_editor.ViewTransform;

/**
 * A panel showing content of contentWidth x contentHeight pixels at a zoom, centred while the
 * panel is larger than the zoomed content; meant to sit in a scroll pane. Subclasses paint the
 * content with {@link #getViewTransform()}.
 */
public class FrameContent extends JPanel implements GraphicsListener
{
  protected int contentWidth = 1;
  protected int contentHeight = 1;
  /** The color of the frame drawn around the content. */
  protected Color foregroundColor = Color.DARK_GRAY;

  double zoom = 1.0;

  public FrameContent()
  {
    setBackground(Color.LIGHT_GRAY);
  }

  /** Sets the content size and lays the panel out for it. */
  public void setContentSize(int width, int height)
  {
    // Sizes below 1 are raised to 1 so the preferred size and the frame never collapse; e.g. 0 x
    // 480 becomes 1 x 480.
    contentWidth = Math.max(1, width);
    contentHeight = Math.max(1, height);
    refreshView();
  }

  public void setZoom(double zoom)
  {
    // Zero, negative and NaN zooms are ignored and the old zoom kept. The view is not refreshed
    // here, so callers follow with refreshView.
    if(zoom > 0) this.zoom = zoom;
  }

  public double getZoom()
  {
    return zoom;
  }

  /** The number of device pixels per view pixel; content pixels are divided by it. */
  public double getScale()
  {
    return 1.0;
  }

  /** Content to view scale. */
  double viewScale()
  {
    // E.g. zoom 2 at scale 1 draws each content pixel as 2 x 2 view pixels.
    return zoom / getScale();
  }

  /** Scrolls back to the top left corner of the content. */
  public void resetPosition()
  {
    scrollRectToVisible(new java.awt.Rectangle(0, 0, 1, 1));
  }

  /** Sizes the panel for the zoomed content and repaints it. */
  public void refreshView()
  {
    setPreferredSize(new Dimension(
        (int) Math.ceil(contentWidth * viewScale()), (int) Math.ceil(contentHeight * viewScale())));
    revalidate();
    repaint();
  }

  /** Maps content coordinates to panel coordinates. */
  public ViewTransform getViewTransform()
  {
    double s = viewScale();
    // Centres the content while the panel is larger than it. Once the content is larger the offset
    // is 0 and it starts at the top left. E.g. a panel 500 wide and content 200 at scale 1.5 give
    // (500 - 300) / 2 = 100.
    AffineTransform t = AffineTransform.getTranslateInstance(
        Math.max(0, (getWidth() - contentWidth * s) / 2), Math.max(0, (getHeight() - contentHeight * s) / 2));
    t.scale(s, s);
    return new ViewTransform(t);
  }

  @Override
  public ViewTransform getTransform()
  {
    return getViewTransform();
  }

  protected void paintBackground(Graphics g)
  {
    g.setColor(getBackground());
    g.fillRect(0, 0, getWidth(), getHeight());
  }

  protected void prepareGraphics(Graphics2D g2)
  {
    g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
    g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
  }

  /** Draws the frame of the content (in the current color) in panel coordinates. */
  protected void paintForeground(Graphics2D g2)
  {
    ViewTransform t = getViewTransform();
    // The rectangle lies one pixel outside the content on every side, so the frame leaves the edge
    // pixels visible.
    g2.drawRect((int) Math.round(t.getTranslateX()) - 1, (int) Math.round(t.getTranslateY()) - 1,
        (int) Math.round(contentWidth * t.getScaleX()) + 1, (int) Math.round(contentHeight * t.getScaleY()) + 1);
  }
}
