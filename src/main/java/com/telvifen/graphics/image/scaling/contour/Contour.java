/*
 * Describes a chain of linked edges, with a start edge, an end edge and flags saying whether each
 * end lies inside. Its summary (edge count, bounding box, and averaged mean, sum and count) is
 * filled in lazily. The first getEdgeCount call runs computeBounds, which walks the chain with an
 * EdgeWalker and also records this contour as each edge's owner. Each instance takes its index
 * from a counter shared by all contours.
 */
package com.telvifen.graphics.image.scaling.contour;

import com.telvifen.graphics.image.scaling.edge.Edge;
import com.telvifen.graphics.image.scaling.edge.Measurable;

import jp.telvifen.type_editor.EditorPoint;
import jp.telvifen.type_editor.LDRectF;

public class Contour {

  Edge startEdge;
  Edge endEdge;

  boolean startInside;
  boolean endInside;

  LDRectF bounds;

  /**
   * -1 marks the summary as not yet computed, because getEdgeCount recomputes only while the value
   * is negative.
   */
  int edgeCount = -1;

  int index;

  static int instanceCount = 0;

  double averageMean;
  double averageSum;
  double averageCount;

  // Constructors ////////////////////////////////////////////////////////////////

  public Contour(Edge startEdge, boolean startInside, Edge endEdge, boolean endInside) {
    this.startEdge = startEdge;
    this.startInside = startInside;
    this.endEdge = endEdge;
    this.endInside = endInside;
    index = instanceCount++;
  }

  // Accessors ///////////////////////////////////////////////////////////////

  public Edge getStartEdge() {
    return startEdge;
  }

  public boolean isStartInside() {
    return startInside;
  }

  /**
   * Every walked edge must be Measurable, since each walker result is cast to it. With no edges,
   * the box is built from the infinities and each average is 0/0, which is NaN.
   */
  private void computeBounds() {
    double minX = Double.POSITIVE_INFINITY;
    double minY = Double.POSITIVE_INFINITY;
    double maxX = Double.NEGATIVE_INFINITY;
    double maxY = Double.NEGATIVE_INFINITY;
    int edgeCount = 0;
    double sumCount = 0;
    double sumSum = 0;
    double sumMean = 0;
    EdgeWalker walker = new EdgeWalker(this);
    Measurable e = null;
    while ((e = (Measurable) walker.next()) != null) {
      e.setOwner(this);
      edgeCount++;
      EditorPoint p = e.getPoint();
      if (maxX < p.x)
        maxX = p.x;
      if (maxY < p.y)
        maxY = p.y;
      if (p.x < minX)
        minX = p.x;
      if (p.y < minY)
        minY = p.y;
      sumMean += e.getMean();
      sumSum += e.getSum();
      sumCount += e.getCount();
    }
    bounds = new LDRectF(minX, minY, maxX - minX, maxY - minY);
    this.edgeCount = edgeCount;
    averageMean = sumMean / this.edgeCount;
    averageSum = sumSum / this.edgeCount;
    averageCount = sumCount / this.edgeCount;
  }

  public int getEdgeCount() {
    if (edgeCount < 0)
      computeBounds();
    return edgeCount;
  }

}
