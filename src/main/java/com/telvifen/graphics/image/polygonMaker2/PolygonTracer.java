/*
 * Keeps one Region per label, created on first request, and supplies LayerCost scorers for
 * edge-walking steps. The scorers read a DistanceGrid through getShortAt as a label and getByteAt
 * as a level. isInside is a separate point-in-polygon test by winding count.
 */
package com.telvifen.graphics.image.polygonMaker2;

import com.telvifen.graphics.image.contour.EdgeCost;
import java.util.ArrayList;
import java.util.HashMap;
import jp.telvifen.type_editor.EditorPoint;
import jp.telvifen.type_editor.IntPoint;

public class PolygonTracer {

    HashMap<Integer, Region> regions = new HashMap<>();

    DistanceGrid labels;

    public PolygonTracer(DistanceGrid labels) {
        this.labels = labels;
    }

    /**
     * Repeated calls with one label return the same Region, so data set on it shows up in
     * getRegions.
     */
    public Region getRegion(int label) {
        Region region = regions.get(label);
        if (region == null) {
            region = new Region(label);
            regions.put(label, region);
        }
        return region;
    }

    public LayerCost createCost(int label, int targetDistance) {
        return new LayerCost(label, targetDistance);
    }

    public class LayerCost implements EdgeCost {

        int level;

        int label;

        public LayerCost(int label, int level) {

            this.level = level;
            this.label = label;
        }

        @Override
        public int cost(IntPoint startPoint, IntPoint nextPoint) {

            final int w = labels.getWidth();
            final int h = labels.getHeight();

            // The second point, the walker's back, must lie inside the grid, carry this label and
            // have a level no higher than the target, or the step is refused.
            if (nextPoint.x < 0 || nextPoint.x >= w || nextPoint.y < 0 || nextPoint.y >= h) {
                return 0;
            }

            final int nextLb = labels.getShortAt(nextPoint.x, nextPoint.y);
            if (nextLb != this.label) {
                return 0;
            }
            final int nextLv = labels.getByteAt(nextPoint.x, nextPoint.y);
            if (nextLv > this.level) {
                return 0;
            }

            // A first point outside the grid counts as outside the region, so the step is accepted
            // with the minimum 50.
            if (startPoint.x < 0 || startPoint.x >= w || startPoint.y < 0 || startPoint.y >= h) {

                if (nextLv > this.level) {
                    return 0;
                }
                return 50;
            }

            final int startLb = labels.getShortAt(startPoint.x, startPoint.y);
            final int startLv = labels.getByteAt(startPoint.x, startPoint.y);

            // Refused when the first point itself sits on the target level of this label.
            if (startLb == this.label && startLv == this.level) {
                return 0;
            }

            // The top score, 100, goes to a second point exactly on the target level whose partner
            // lies past it, at a higher level or in another label.
            if (nextLv == this.level && (startLv > this.level || startLb != this.label)) {
                return 100;
            }

            if (startLb != this.label && nextLb == this.label) {
                // level must not be 0 here, or this throws. For example, next level 2 and target
                // level 4 give 50 + 25 = 75.
                return 50 + (50 * nextLv / this.level);
            }

            return 0;
        }
    }

    public Region[] getRegions() {
        return regions.values().toArray(new Region[0]);
    }

    static boolean isInside(final ArrayList<EditorPoint> polygon, final EditorPoint p) {
        int res = 0;
        // The polygon must hold at least one point; the loop runs to size so that i % size wraps
        // back to point 0 and closes the ring.
        EditorPoint prev = polygon.get(0);
        int pRight = p.x <= prev.x ? 1 : 0;
        int pUpper = p.y <= prev.y ? 1 : 0;
        int size = polygon.size();
        for (int i = 1; i < size + 1; i++) {
            EditorPoint c = polygon.get(i % size);
            int cRight = (p.x <= c.x) ? 1 : 0;
            int cUpper = (p.y <= c.y) ? 1 : 0;

            // 縦の辺の交点チェック
            if (pUpper != cUpper) {
                if (pRight == cRight) {
                    if (pRight != 0) {
                        // Both ends are at or right of p, so the edge crosses the ray: it adds -1
                        // when prev.y >= p.y and +1 otherwise.
                        res += (pUpper != 0) ? -1 : 1;
                    }
                } else {
                    // With ends on opposite sides of p.x, the edge's x at height p.y decides
                    // whether it crosses to the right of p.
                    if (p.x <= prev.x + (c.x - prev.x) * (p.y - prev.y) / (c.y - prev.y)) {
                        res += (pUpper != 0) ? -1 : 1;
                    }
                }
            }
            // 次の点へ
            prev = c;
            pRight = cRight;
            pUpper = cUpper;
        }
        return 0 != res;

    }
}
