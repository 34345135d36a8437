/*
 * A horizontal run of pixels on row y from startX to endX inclusive, with a real crossing position
 * x. Its statistics come from HsvConverter.sum over low and high. Its point is (x, y + 0.5) until
 * a fixed point is stored.
 */
package com.telvifen.graphics.image.scaling.edge;

import jp.telvifen.type_editor.EditorPoint;
import jp.telvifen.type_editor.IntPoint;
import jp.lanlanex.graphics.color.HsvConverter;
import jp.lanlanex.util.L;

public class XEdge extends MeasuredEdge {

  public int startX;
  public int endX;

  public int y;

  public float x;

  public static int counter = 0;

  /**
   * -999999 means unset; the point getters treat any fixedX below -1000 as unset.
   */
  float fixedX = -999999;
  float fixedY = -999999;

  // Accessors //////////////////////////////////////////////////////////////////

  public boolean contains(int x, int y) {
    return this.y == y && startX <= x && x <= endX;
  }

  @Override
  public double getMean() {
    // Divides by the inclusive run length; for example, startX 3 and endX 7 give 5 pixels.
    return HsvConverter.sum(low, high) / (endX - startX + 1);
  }

  @Override
  public double getSum() {
    return HsvConverter.sum(low, high);
  }

  
  @Override
  public int getCount() {
    return (endX - startX + 1);
  }

  public double getX() {
    return x;
  }

  @Override
  public EditorPoint getPoint() {
    if (fixedX < -1000)
      return new EditorPoint(x, y + 0.5);
    return new EditorPoint(fixedX, fixedY);
  }

  @Override
  public IntPoint getIntPoint() {
    // The cast truncates, so (int) (y + 0.5) stays y whenever y is 0 or more.
    if (fixedX < -1000)
      return new IntPoint((int) x, (int) (y + 0.5));
    return new IntPoint((int) fixedX, (int) fixedY);
  }

  @Override
  public String toString() {
    return "EdgeX " + L.format(getPoint()) + " [" + Integer.toHexString(hashCode()) + "]";
  }

}
