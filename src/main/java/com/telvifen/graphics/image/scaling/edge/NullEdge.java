/*
 * Type of the NONE sentinel: every point and statistic query throws, so callers check with
 * EdgeUtils.isValid before reading an edge. Its neighbour links stay unset, so select on it
 * returns null.
 */
package com.telvifen.graphics.image.scaling.edge;

import i18n.Messages;

import jp.telvifen.type_editor.EditorPoint;
import jp.telvifen.type_editor.IntPoint;

public class NullEdge extends MeasuredEdge {

  @Override
  public double getMean() {
    throw new RuntimeException(Messages.get("IMAG-0044"));
  }

  @Override
  public double getSum() {
    throw new RuntimeException(Messages.get("IMAG-0044"));
  }

  @Override
  public EditorPoint getPoint() {
    throw new RuntimeException(Messages.get("IMAG-0044"));
  }

  @Override
  public IntPoint getIntPoint() {
    throw new RuntimeException(Messages.get("IMAG-0044"));
  }

  @Override
  public int getCount() {
    throw new RuntimeException(Messages.get("IMAG-0044"));
  }

}
