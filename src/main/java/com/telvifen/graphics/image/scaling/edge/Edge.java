/*
 * Contract for a contour edge: its position as a real and an integer point, neighbour lookup by
 * direction, and an owning contour. NONE is one shared sentinel meaning no edge.
 */
package com.telvifen.graphics.image.scaling.edge;

import com.telvifen.graphics.image.scaling.contour.Contour;

import jp.telvifen.type_editor.EditorPoint;
import jp.telvifen.type_editor.IntPoint;

public interface Edge {

  public static final Edge NONE = new NullEdge();

  EditorPoint getPoint();

  IntPoint getIntPoint();

  Edge select(boolean isForward);

  boolean isForward(Edge p);

  void setOwner(Contour contour);

  Contour getOwner();

}
