package com.telvifen.graphics.input;

import java.awt.Image;

/**
 * One keyed image of an {@link ImageCanvas2}, placed at (x, y) and scaled; an entry without
 * image is the placeholder named by its key.
 */
class CanvasImage
{
  final Image image;
  final String key;
  final double x, y, scaleX, scaleY;

  /**
   * A placeholder with no image, at the origin and unscaled, so only its key matters.
   */
  CanvasImage(String key)
  {
    this(null, key, 0, 0, 1, 1);
  }

  CanvasImage(Image image, String key, double x, double y, double scaleX, double scaleY)
  {
    this.image = image;
    this.key = key;
    this.x = x;
    this.y = y;
    this.scaleX = scaleX;
    this.scaleY = scaleY;
  }
}
