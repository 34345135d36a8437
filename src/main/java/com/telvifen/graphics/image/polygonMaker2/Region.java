/*
 * Holds one labelled region's outline (outer ring, holes and extra points) plus grid points,
 * indexes and triangles set from outside. The first count or list getter builds a deduplicated
 * vertex list lazily. Outer points come first, then holes, then extra; outerCount and
 * outerAndHoleCount mark where the groups end, and the barycenter is the vertices' mean. Each
 * outline setter clears the list so the next getter rebuilds it.
 */
package com.telvifen.graphics.image.polygonMaker2;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import jp.telvifen.type_editor.EditorPoint;
import jp.telvifen.type_editor.IntPoint;

public class Region {

    int id;

    IntPoint[] points;

    ArrayList<EditorPoint> outer;

    ArrayList<EditorPoint> holes = null;

    ArrayList<EditorPoint> extra;

    ArrayList<Point2D> vertices = null;

    int outerAndHoleCount = -1;

    int outerCount = -1;

    int[] indexes;

    EditorPoint baryCenter;

    int[][] triangles;

    boolean checked = false;

    public Region(int id) {
        this.id = id;
    }

    public ArrayList<EditorPoint> getOuter() {
        return outer;
    }

    public ArrayList<EditorPoint> getHoles() {
        return holes;
    }

    public EditorPoint getVertex(int idx) {
        // The cast holds because every vertex comes from an EditorPoint list.
        return (EditorPoint) vertices.get(idx);
    }

    public void setPoints(IntPoint[] points) {
        this.points = points;
    }

    public IntPoint[] getPoints() {
        return points;
    }

    public int[] getIndexes() {
        return indexes;
    }

    public boolean isOuter(int idx) {
        // Uses the count from the last build without starting one; before any build it compares
        // with -1 and returns false.
        return idx < outerCount;
    }

    public int getOuterCount() {

        if (vertices == null) {
            buildVertices();
        }

        return outerCount;
    }

    public int getOuterAndHoleCount() {

        if (vertices == null) {
            buildVertices();
        }

        return outerAndHoleCount;
    }

    public ArrayList<Point2D> getVertexList() {

        if (vertices == null) {
            buildVertices();
        }

        return vertices;
    }

    public Point2D[] getVertexArray() {
        return getVertexList().toArray(new Point2D[0]);
    }

    private void buildVertices() {

        vertices = new ArrayList<>();
        HashSet<Point2D> set = new HashSet<>();
        // With no outer ring the list stays empty and both counts keep their earlier values.
        if (outer == null) {
            return;
        }

        // Duplicates are dropped by Point2D coordinate equality, keeping the first. E.g. four
        // outer points and a hole of three new points plus one shared point give outerCount 4 and
        // outerAndHoleCount 7.
        for (Point2D p : outer) {
            addUnique(vertices, p, set);
        }
        outerAndHoleCount = outerCount = vertices.size();

        if (holes != null) {
            for (Point2D p : holes) {
                addUnique(vertices, p, set);
            }
            outerAndHoleCount = vertices.size();
        }

        // extra is iterated without a null check, so it must be set whenever outer is.
        for (Point2D p : extra) {
            addUnique(vertices, p, set);
        }

        // 重心計算
        EditorPoint sum = new EditorPoint();
        for (Point2D p : vertices) {
            sum.x += p.getX();
            sum.y += p.getY();
        }
        baryCenter = new EditorPoint(sum.x / vertices.size(), sum.y / vertices.size());
    }

    private void addUnique(List<Point2D> list, Point2D p, Set<Point2D> set) {

        if (set.contains(p) == false) {
            list.add(p);
            set.add(p);
        }
    }

    public void setOuter(ArrayList<EditorPoint> outer) {
        this.outer = outer;
        vertices = null;
    }

    public void ensureCounterClockwise() {
        int size = outer.size();
        // outer must be non-empty, since size 0 makes the modulo below divide by zero.
        int idxZ = indexOfTopmost(outer);
        EditorPoint next = outer.get((idxZ + 1) % size);
        // Adding size keeps the index non-negative: a topmost point at index 0 of five has prev at
        // 4.
        EditorPoint prev = outer.get((idxZ - 1 + size) % size);
        // The order is kept when the point after the highest-y point has a smaller x than the one
        // before it; otherwise outer is reversed in place. The cached vertex list is not cleared,
        // so call this before it is built.
        if ((next.x < prev.x) == false) {
            reverse(outer);
        }
    }

    public void setExtra(ArrayList<EditorPoint> extra) {
        this.extra = extra;
        vertices = null;
    }

    public void setHoles(ArrayList<EditorPoint> holes) {

        this.holes = holes;
        vertices = null;
    }

    public void setIndexes(int[] indexes) {
        this.indexes = indexes;
    }

    /**
     * 点列の中で y が最大となる点の添字を返す（同値がある場合は最初のもの）
     */
    private static int indexOfTopmost(ArrayList<EditorPoint> list) {
        double maxy = Double.NEGATIVE_INFINITY;
        int maxi = -1;
        int size = list.size();
        for (int i = 0; i < size; i++) {
            EditorPoint p = list.get(i);
            if (p.y > maxy) {
                maxy = p.y;
                maxi = i;
            }
        }
        return maxi;
    }

    /**
     * 要素のならびを逆順にする
     */
    private static void reverse(ArrayList<EditorPoint> list) {
        int size = list.size();
        // Swaps mirrored pairs up to the midpoint; with an odd size the middle element stays.
        for (int i = 0; i < size / 2; i++) {
            int ii = size - 1 - i;
            EditorPoint save = list.get(i);
            list.set(i, list.get(ii));
            list.set(ii, save);
        }
    }

    public int[][] getTriangles() {
        return triangles;
    }

    public void setTriangles(int[][] triangles) {
        this.triangles = triangles;
    }

}
