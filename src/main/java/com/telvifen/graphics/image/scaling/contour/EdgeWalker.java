/*
 * Yields a contour's edges one per next() call. It starts at the contour's start edge and heads
 * forward when the start is inside, backward otherwise. It returns null once the chain has ended.
 */
package com.telvifen.graphics.image.scaling.contour;

import com.telvifen.graphics.image.scaling.EdgeUtils;
import com.telvifen.graphics.image.scaling.edge.Edge;

public class EdgeWalker {

  Contour contour;

  Edge start;
  Edge current;

  boolean forward;

  Edge    last;
  boolean lastForward;

  // Constructors ////////////////////////////////////////////////////////////////

  public EdgeWalker(Contour contour) {
    this.contour = contour;
    start = current = contour.getStartEdge();
    forward = contour.isStartInside();
  }

  // Mutators ////////////////////////////////////////////////////////////////

  public Edge next() {
    if (current == null || current == Edge.NONE)
      return null;
    last = current;
    lastForward = forward;
    current = last.select(forward);
    // Reaching the start again, or an invalid edge, still returns last; only the following call
    // returns null.
    if (current == start || !EdgeUtils.isValid(current)) {
      current = null; // null means final edge
    } else {
      // Neighbours may be linked either way round, so the direction is reset to move away from the
      // edge just left: if last is current's forward neighbour, go backward.
      forward = !current.isForward(last);
    }
    return last;
  }

}
