/*
 * Holds a list of keyed images, where clearImages leaves a placeholder entry, and paints the entry
 * at currentIndex wrapped to the list size. applyImage replaces the placeholder or a same-key
 * entry, or else appends, and then resets content size and view when asked, on the first image, or
 * when the size changes. Painting runs in this order: background, background overlays, the image
 * through the view and per-image transforms, foreground, then foreground overlays. With useCache,
 * the image is first drawn into a pooled buffer the size of the visible area.
 */
package com.telvifen.graphics.input;

import i18n.Messages;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.util.ArrayList;

import jp.telvifen.type_editor.ViewTransform;
import jp.lanlanex.graphics.ImageTools;
import jp.lanlanex.graphics.GraphicsHelper;
import jp.lanlanex.util.UtCache;

/**
 * 画像表示用キャンバス
 * 
 * 
 */
public class ImageCanvas2 extends FrameContent
{
  private static final String emptyImageKey = Messages.get("CORE-0145");

  // 管理して描画する画像
  ArrayList<CanvasImage> images = new ArrayList<>();

  // 描画する画像のインデックス
  int currentIndex = 0;

  boolean useCache = false;

  /** 背景色 */
  Color backgroundColor = Color.LIGHT_GRAY;

  ArrayList<Overlay> foregroundOverlays = new ArrayList<>();
  ArrayList<Overlay> backgroundOverlays = new ArrayList<>();

  RepaintObserver observer;

  boolean firstImage = true;

  /**
   * コンストラクタ
   */
  public ImageCanvas2()
  {
    clearImages();
  }

  /**
   * キャンバスに表示する画像を変更します。
   * @param newImage 描画する画像。
   */
  public void setImage(Image newImage)
  {
    // Uses one fixed key, so repeated calls replace the same entry instead of adding images.
    setNamedImage(newImage, Messages.get("CORE-0150"));
  }

  /**
   * キャンバスに表示する画像を複数設定する事を前提として
   * 画像に名前を振っておく。
   * @param tex
   */
  public void setNamedImage(Image tex, String key)
  {
    setNamedImageUpdate(tex, key, true);
  }

  /**
   * @param tex
   * @param key
   * @param update
   */
  public void setNamedImageUpdate(Image tex, String key, boolean update)
  {
    applyImage(tex, key, update, 0, 0, 1.0, 1.0);
  }

  /**
   * イメージキャンバスに設定されている画像を全て消去します。
   */
  public void clearImages()
  {
    images.clear();
    images.add(new CanvasImage(emptyImageKey));
  }

  /**
   * 画像を設定します。
   * @param tex
   * @param key
   * @param x
   * @param y
   * @param w
   * @param h
   */
  public void applyImage(Image tex, String key, boolean update, double x, double y, double w, double h)
  {
    if(tex == null)
    {
      // A null image puts the placeholder back into slot 0 only, leaves the other entries in
      // place, and returns before firstImage changes.
      images.set(0, new CanvasImage(emptyImageKey));

      fitToView();

      return;
    }

    if(observer != null)
    {
      // The old observer can still receive loading callbacks for its image; disabling it stops
      // them from repainting and, because it then returns false, from asking for more updates.
      observer.setRepaintEnabled(false);
    }
    observer = new RepaintObserver();

    // 適用する画像サイズの取得
    int width = (int) (tex.getWidth(observer) * w);
    // Image.getWidth and getHeight return -1 while the size is not yet known; otherwise an
    // 800-pixel-wide image with w 0.5 gives width 400.
    int height = (int) (tex.getHeight(observer) * h);

    if(width < 0 || height < 0)
    {
      System.out.println(Messages.get("CORE-0151"));
    }

    CanvasImage image = new CanvasImage(tex, key, x, y, w, h);

    // 初期画像が設定されている状態ならそれを置き換える
    if(images.size() == 1 && images.get(0).key.equals(emptyImageKey))
    {
      images.set(0, image);
    }
    // すでにその名前のイメージが定義されている場合はそれを置き換える
    else
    {
      boolean found = false;
      for(int i = 0; i < images.size(); ++i)
      {
        if(images.get(i).key.equals(key))
        {
          images.set(i, image);
          found = true;
          break;
        }
      }

      if(!found)
      {
        images.add(image);
      }
    }

    if(update || firstImage)
    {
      super.setContentSize(width, height);
      fitToView();
    }
    else
    {
      // Without update, a replacement of the same size keeps the current zoom and position; only a
      // size change, such as 512 by 512 to 1024 by 512, triggers a refit.
      if((contentWidth != width || contentHeight != height))
      {
        super.setContentSize(width, height);
        fitToView();
      }
    }

    if(tex != null)
    {
      firstImage = false;
    }

    super.repaint();
  }

  public void fitToView()
  {
    super.setZoom(1.0);
    super.resetPosition();
    super.refreshView();
  }

  /**
   * 画像を追加します。
   * @param tex
   * @param key
   * @param x
   * @param y
   * @param w
   * @param h
   */
  public void addImage(Image tex, String key, double x, double y, double w, double h)
  {
    // Appends without the same-key check, placeholder replacement or resizing that applyImage
    // performs, so a placeholder at index 0 stays in place.
    images.add(new CanvasImage(tex, key, x, y, w, h));
  }

  public Image getImage(int index)
  {
    return images.get(index).image;
  }

  public void setUseCache(boolean useCache)
  {
    this.useCache = useCache;
    repaint();
  }

  /**
   * キャンバス部分の再描画
   */
  @Override
  public void paint(Graphics g)
  {
    // 背景の描画
    super.paintBackground(g);

    // 画像の描画
    Graphics2D g2 = (Graphics2D) g;

    super.prepareGraphics(g2);

    AffineTransform oldTransform = g2.getTransform();
    ViewTransform transform = super.getViewTransform();
    {
      g2.transform(transform);

      g2.setTransform(oldTransform);
    }

    // 背面のオーバーレイ処理
    for(Overlay overlay : backgroundOverlays)
    {
      // Background overlays run before the view transform is applied, in the coordinates set up by
      // prepareGraphics, and they receive null params.
      overlay.drawOverlay(this, g2, null);
    }

    // 変形処理をセットして、次に画像の描画
    {
      g2.transform(transform);

      if(useCache)
      {
        GraphicsHelper.setupForCache(g2);
      }
      else
      {
        GraphicsHelper.setupDefault(g2);
      }

      // The modulo keeps any non-negative index in range: index 5 with 3 images paints entry 2.
      CanvasImage img = images.get(currentIndex % images.size());

      AffineTransform imgTransform = new AffineTransform();
      {
        // Translating before scaling maps image pixel (px, py) to (x + px*scaleX, y + py*scaleY);
        // for example, x 10, scaleX 0.5 and px 100 give 60.
        imgTransform.translate(img.x, img.y);
        imgTransform.scale(img.scaleX, img.scaleY);
      }
      g2.transform(imgTransform);

      Rectangle rect = getVisibleRect();

      BufferedImage cache = null;
      try
      {
        {
          boolean enableCache = true;
          if(enableCache)
          {
            if(useCache)
            {
              int type = (img.image instanceof BufferedImage)
                  ? ((BufferedImage) img.image).getType() : BufferedImage.TYPE_INT_ARGB;

              // キャッシュ（ダブルバッファ）を作成
              cache = UtCache.getBufferedImage(rect.width, rect.height, type);
            }
          }
        }

        // 非キャッシュで描く
        if(cache == null)
        {
          g2.drawImage(img.image, 0, 0, observer);
        }
        // キャッシュで描く
        else
        {
          ImageTools.fill(cache, 0xffffff);

          // cacheへの変形したGraphics2Dを用意する

          Graphics2D g2_do = cache.createGraphics();
          {
            // 環境から設定されたGraphics2Dのレンダリングヒントをコピー
            RenderingHints rh = g2.getRenderingHints();
            g2_do.setRenderingHints(rh);

            // Shifts by the visible rectangle's origin so that buffer pixel (0, 0) matches the
            // top-left visible point, for example component point (100, 50) when the rectangle
            // starts there.
            g2_do.translate(-rect.x, -rect.y);

            // 変形行列を設定して描く
            g2_do.transform(transform);
            g2_do.transform(imgTransform);

            g2_do.drawImage(img.image, 0, 0, observer);
          }

          // 描いたキャッシュを表示
          {
            // レンダリングモードを一時的に上書き
            Object oldMode = g2.getRenderingHint(RenderingHints.KEY_INTERPOLATION);
            {
              // 無変形の座標系に戻し、最近傍補間で描く
              g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                  RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);

              // Returns to the transform in force before the view transform, shifted so the buffer
              // lands on the visible rectangle; nearest-neighbour interpolation copies its pixels
              // without blending.
              g2.setTransform(oldTransform);
              g2.translate(rect.x, rect.y);

              g2.drawImage(cache, 0, 0, observer);
            }
            // レンダリングモードを復元
            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, oldMode);
          }
        }
      }
      finally
      {
        if(cache != null)
        {
          // Released in finally so the buffer goes back to UtCache even if drawing throws.
          UtCache.release(cache);
        }
      }
    }

    // 変形のパラメータを解除
    g2.setTransform(oldTransform);

    // 前景の描画
    g2.setColor(foregroundColor);
    super.paintForeground(g2);

    // 前面のオーバーレイ処理
    for(Overlay overlay : foregroundOverlays)
    {
      overlay.drawOverlay(this, g2, null);
    }
  }

  /**
   * 描画対象となる画像の番号を設定します。
   * @param index
   */
  public void setCurrentIndex(int index)
  {
    // Negative values clamp to 0; there is no upper clamp because paint wraps the index with a
    // modulo.
    if(index < 0)
    {
      index = 0;
    }
    currentIndex = index;
  }

  /**
   * 画像再描画時に呼び出されます。
   *
   */
  class RepaintObserver implements ImageObserver
  {
    boolean repaintEnabled = true;

    public void setRepaintEnabled(boolean e)
    {
      repaintEnabled = e;
    }

    @Override
    public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height)
    {
      // Returning the flag follows the ImageObserver contract: false tells the image producer that
      // this observer needs no further updates.
      if(repaintEnabled)
      {
        repaint();
      }
      return repaintEnabled;
    }
  }

  /**
   * @return 画面のDPIに応じたスケールが返されます。
   */
  @Override
  public double getScale()
  {
    double dpiscale = 1.0d;

    // DPI情報を取り出す
    GraphicsConfiguration gc = this.getGraphicsConfiguration();
    {
      // Takes the horizontal scale of the screen's default transform, such as 2.0 on a 200 percent
      // display, and falls back to 1.0 when no configuration is available.
      if(gc != null) dpiscale = gc.getDefaultTransform().getScaleX();
    }

    return dpiscale;
  }
}
