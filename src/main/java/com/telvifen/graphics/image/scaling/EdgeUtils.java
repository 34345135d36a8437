/*
 * Tests that an edge is real, meaning it is neither null nor the shared NONE sentinel.
 */
package com.telvifen.graphics.image.scaling;

import com.telvifen.graphics.image.scaling.edge.Edge;

public class EdgeUtils {

  public static boolean isValid(Edge edge) {
    return edge != null && edge != Edge.NONE;
  }

}
