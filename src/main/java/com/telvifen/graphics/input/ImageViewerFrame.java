/*
 * Opens image viewer windows through static methods, reusing the window registered under the same
 * title when recycling is on. A new window gets bounds stored under the full title, an optional
 * non-modal dialog holding the panel from panelSource, and the image. Every call then stamps the
 * current time into the window title, shows the window if it is hidden, and resets the canvas zoom
 * to 1.0.
 */
package com.telvifen.graphics.input;

import i18n.Messages;

import java.awt.Component;
import java.awt.Image;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import javax.swing.JDialog;
import javax.swing.JFrame;

import jp.lanlanex.graphics.UtImage;
import jp.lanlanex.graphics.viewer.panel.ComponentProvider;
import jp.lanlanex.util.PropertyStore;
import jp.lanlanex.util.SwingUtil;

public class ImageViewerFrame extends JFrame
{
  ImageCanvas canvas;

  static HashMap<String, ImageViewerFrame> framesByKey = new HashMap<>();

  /**
   * 画像の表示を行います。
   */
  public static ImageViewerFrame open(Image image, int closeOps, String title)
  {
    return open(image, closeOps, title, null, true);
  }

  /**
   * Uses title both as the reuse key and as the shown title.
   */
  public static ImageViewerFrame open(Image image, int closeOps, String title,
      ComponentProvider panelSource, boolean recycle)
  {
    // panelSource and recycle are passed on as given.
    return openTitled(image, closeOps, title, panelSource, recycle, title);
  }

  public static ImageViewerFrame openTitled(Image image, int closeOps, String title, ComponentProvider panelSource,
      boolean recycle, String fullTitle)
  {
    SwingUtil.prepare();

    try
    {
      // If cloning throws, the error is printed and the caller's image is used as given.
      image = UtImage.clone(image);
    }
    catch(Exception ex)
    {
      System.err.printf("failed to clone img : %s\t\t\t\t\t@@ImageViewerFrame\n", ex.getMessage());
    }

    ImageViewerFrame frame = null;

    if(recycle)
    {
      // Reuse is keyed by title alone. A reused window gets the new panel source but no new panel
      // dialog, and a null image leaves its current image unchanged.
      ImageViewerFrame oldFrame = framesByKey.get(title);
      if(oldFrame != null)
      {
        frame = oldFrame;
        frame.setPanelSource(panelSource);
        if(image != null)
        {
          frame.setImageUpdate(image, title, false);
        }
      }
    }

    if(frame == null)
    {
      // ウィンドウを開く
      frame = new ImageViewerFrame(panelSource);
      {
        PropertyStore.factory(
            "jp.lanlanex.graphics.imageViewer.ImageViewerFrame", "FRAME_BOUNDS_" + fullTitle,
            frame, 500, 500);

        frame.setDefaultCloseOperation(closeOps);

        if(panelSource != null)
        {
          Component panel = panelSource.getPanel();
          if(panel != null)
          {
            // The third argument, false, makes this dialog non-modal, so it stays open beside the
            // viewer without blocking it.
            JDialog dia = new JDialog(frame, Messages.get("CORE-0152") + fullTitle, false);
            PropertyStore.factory("jp.lanlanex.graphics.imageViewer.ImageViewerFrame", "FRAME_BOUNDS_PI_" + fullTitle,
                dia, 300, 300);

            dia.getContentPane().add(panel);
            dia.setVisible(true);
          }
        }

        if(image != null)
        {
          frame.setImage(image, title);
        }
      }

      if(recycle)
      {
        // Only recycling calls register the window here, so a later recycling call with this title
        // finds and reuses it.
        framesByKey.put(title, frame);
      }
    }
    // Appends the hours, minutes and seconds of this call, so a reused window shows when it was
    // last refreshed.
    frame.setTitle(
        fullTitle + " ( " + new SimpleDateFormat("HH:mm ss").format(new Date()) + " )");
    if(!frame.isVisible()) frame.setVisible(true);
    frame.canvas.setZoom(1.0);

    return frame;
  }

  public ImageViewerFrame()
  {
    canvas = new ImageCanvas();

    addCanvas();
  }

  public ImageViewerFrame(ComponentProvider panelSource)
  {
    canvas = new ImageCanvas(panelSource);

    addCanvas();
  }

  /**
   * キャンバスを貼付けます。
   */
  private void addCanvas()
  {
    getContentPane().add(canvas);
  }

  public void setPanelSource(ComponentProvider panelSource)
  {
    canvas.setPanelSource(panelSource);
  }

  /**
   * イメージをセットします。
   */
  public void setImage(Image image, String key)
  {
    canvas.setNamedImage(image, key);
  }

  public void setImageUpdate(Image image, String key, boolean update)
  {
    canvas.setNamedImageUpdate(image, key, update);
  }

  public void setImageActual(Image image, String imageName)
  {
    canvas.addImage(image, imageName, 0.0, 0.0, 1.0, 1.0);
  }

  // キャンバスを返すゲッターです。
  public FrameContent getCanvas()
  {
    // Returns the FrameContent that the ImageCanvas provides, not the ImageCanvas itself.
    return canvas.getCanvas();
  }
}
