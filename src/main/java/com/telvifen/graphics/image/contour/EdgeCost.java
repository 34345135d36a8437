package com.telvifen.graphics.image.contour;

import jp.telvifen.type_editor.IntPoint;

/**
 * Scores a candidate step of the EdgeWalker class. The walker tries its moves
 * in a fixed order and takes the first one whose cost is at least 50.
 */
public interface EdgeCost {
    /**
     * Given a start point and an end point, return a value of 50 or more to
     * take the step.
     */
    int cost(IntPoint startPoint, IntPoint endPoint);
}
