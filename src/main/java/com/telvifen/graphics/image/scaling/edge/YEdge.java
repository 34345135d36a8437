/*
 * A vertical run of pixels in column x from startY to endY inclusive, with a real crossing
 * position y. Its statistics mirror XEdge, with the run measured along y. Its point is (x + 0.5,
 * y) until a fixed point is stored.
 */
package com.telvifen.graphics.image.scaling.edge;

import jp.telvifen.type_editor.EditorPoint;
import jp.telvifen.type_editor.IntPoint;
import jp.lanlanex.graphics.color.HsvConverter;
import jp.lanlanex.util.L;

public class YEdge extends MeasuredEdge {

  public int startY;
  public int endY;

  public int x;

  public float y;

  public static int counter = 0;

  /**
   * Like XEdge these start below -1000, so getPoint returns the column/row position until the
   * fixed point is set.
   */
  float fixedX = Float.NEGATIVE_INFINITY;
  /**
   * Defaults to 0 and is read only after fixedX has been set to -1000 or more.
   */
  float fixedY;

  // Accessors //////////////////////////////////////////////////////////////////

  public boolean contains(int x, int y) {
    return this.x == x && startY <= y && y <= endY;
  }

  @Override
  public double getMean() {
    // The mean is the sum over the inclusive length; for example, startY 10 to endY 10 is one
    // pixel, so the mean equals the sum.
    return HsvConverter.sum(low, high) / (endY - startY + 1);
  }

  @Override
  public double getSum() {
    return HsvConverter.sum(low, high);
  }

  
  @Override
  public int getCount() {
    return (endY - startY + 1);
  }

  public double getY() {
    return y;
  }

  @Override
  public EditorPoint getPoint() {
    if (fixedX < -1000)
      return new EditorPoint(x + 0.5, y);
    return new EditorPoint(fixedX, fixedY);
  }

  @Override
  public IntPoint getIntPoint() {
    // The cast truncates, so (int) (x + 0.5) stays x whenever x is 0 or more.
    if (fixedX < -1000)
      return new IntPoint((int) (x + 0.5), (int) y);
    return new IntPoint((int) fixedX, (int) fixedY);
  }

  @Override
  public String toString() {
    return "EdgeY " + L.format(getPoint()) + " [" + Integer.toHexString(hashCode()) + "]";
  }

}
