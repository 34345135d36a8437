/*
 * filled sets all width*height entries to defaultValue narrowed to short, so 65535 is stored as
 * -1.
 */
package com.telvifen.graphics.image.polygonMaker2;

/**
 * A width x height grid of short values.
 */
public class ShortGrid {

    short[] data;

    public static ShortGrid filled(int width, int height, int defaultValue) {

        ShortGrid grid = new ShortGrid();
        int size = width * height;
        grid.data = new short[size];

        for (int i = 0; i < size; i++) {
            grid.data[i] = (short) defaultValue;
        }

        return grid;
    }

}
