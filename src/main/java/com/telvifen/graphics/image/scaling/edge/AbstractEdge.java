/*
 * Base for edges linked into a chain, each holding a forward neighbour, a backward neighbour and
 * its owning contour. select picks a neighbour by direction, and isForward reports which side a
 * given neighbour is on, so a walker can keep moving away from where it came.
 */
package com.telvifen.graphics.image.scaling.edge;

import i18n.Messages;

import com.telvifen.graphics.image.scaling.contour.Contour;

public abstract class AbstractEdge implements Edge {

  boolean inverted = false;

  public int low;
  public int high;

  Edge forward;
  Edge backward;

  Contour owner;

  static int initialCapacity = 256 - 8;
  static int maxCapacity     = initialCapacity + 92;

  // Accessors //////////////////////////////////////////////////////////////////

  @Override
  public Edge select(boolean isForward) {
    return isForward ? forward : backward;
  }

  @Override
  public boolean isForward(Edge edge) {
    // The same edge on both sides gives no answer, and an edge on neither side is not a neighbour;
    // both cases throw.
    if (edge == forward && edge == backward) {
      throw new RuntimeException(Messages.get("IMAG-0042") + this);
    } else if (edge == forward) {
      return true;
    } else if (edge == backward) {
      return false;
    } else {
      throw new RuntimeException(Messages.get("IMAG-0043") + this);
    }
  }

  @Override
  public void setOwner(Contour contour) {
    owner = contour;
  }

  @Override
  public Contour getOwner() {
    return owner;
  }

}
