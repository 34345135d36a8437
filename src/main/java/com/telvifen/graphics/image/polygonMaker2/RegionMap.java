/*
 * Labels connected pixel regions on a width by height grid. Callers issue labels with newLabel,
 * write them with setLabel and merge equal labels with unite, whose union-find table roots each
 * group at its smallest label. relabel runs once at the end and discards that table. It renumbers
 * groups consecutively, gathers a bounding box, pixel count and alpha sum per region, and clears
 * regions with too little alpha. Label 0 is background and is never united.
 */
package com.telvifen.graphics.image.polygonMaker2;

import java.util.HashSet;

public class RegionMap {

    short[] labels;

    int width;

    int height;

    int nextLabel = 1;

    RegionInfo[] regionInfos = null;

    /** Union-find parent of each label */
    short[] parent;

    transient HashSet<Integer> pending = new HashSet<>();

    transient boolean dirty = true;

    transient long stamp = -1;

    /**
     * spanX and spanY of -1 mark a region with no pixel yet; done marks a region cleared for low
     * weight.
     */
    public class RegionInfo {

        /** Number of pixels in this region */
        int pixelCount = 0;

        /** Sum of the alpha values of the pixels in this region */
        long weightSum = 0;

        int minX = 0;

        int minY = 0;

        int spanX = -1;

        int spanY = -1;

        boolean done = false;

        public boolean isDone() {
            return done;
        }
    }

    public RegionMap(int w, int h) {
        this.width = w;
        this.height = h;
        this.labels = new short[w * h];

        this.parent = new short[100];
        for (int i = 0; i < 100; ++i) {
            parent[i] = (short) i;
        }
    }

    public void setStamp(long v) {
        stamp = v;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public RegionInfo getLargestRegion() {

        int maxIdx = -1;
        int maxPixels = -1;

        // Starts at 1 to skip the background. It needs relabel to have run and at least one other
        // region, or maxIdx stays -1.
        for (int i = 1; i < this.regionInfos.length; i++) {

            RegionInfo ri = this.regionInfos[i];

            if (ri.pixelCount > maxPixels) {
                maxPixels = ri.pixelCount;
                maxIdx = i;
            }
        }

        return this.regionInfos[maxIdx];
    }

    public short[] getLabels() {
        return labels;
    }

    public RegionInfo[] getRegionInfos() {
        return regionInfos;
    }

    public int getLabel(int x, int y) {
        // Masking reads the stored short as unsigned, so labels 32768 to 65535 come back positive.
        return labels[x + y * this.width] & 0xffff;
    }

    public void setLabel(int x, int y, int label) {
        dirty = true;
        assert label < 65536;
        labels[x + y * this.width] = (short) label;
    }

    public int newLabel(int x, int y) {
        dirty = true;
        setLabel(x, y, this.nextLabel);
        return this.nextLabel++;
    }

    public int unite(int a, int b) {

        if (a == b) {
            return a;
        }
        dirty = true;

        assert a != 0 && b != 0;
        assert a < 65536 && b < 65536;

        // The key packs the ordered pair, so unite(a, b) and unite(b, a) are recorded separately.
        Integer hash = new Integer(a << 16 | b);

        // すでに同じ要求が登録されていたらはいらない
        if (pending.contains(hash) == true) {
            // A repeated request skips the merge and returns b's current parent entry, which need
            // not be the root.
            return parent[b];
        }
        // 処理していない処理は登録する
        pending.add(hash);

        int last = a;
        int first = b;
        if (a < b) {
            last = b;
            first = a;
        }

        parent = this.grow(parent, last);

        int self = first;
        // This local int shadows the parent field, which the loops below reach only through
        // this.parent.
        int parent = first;

        // Each walk climbs to a root, keeping the smallest label met in self; the last two loops
        // point every label on both chains at self. E.g. parent[5] = 3, parent[3] = 3, parent[7] =
        // 7: unite(5, 7) sets all three to 3 and returns 3.
        while (parent > 0) {
            parent = 0xffff & this.parent[parent];
            if (self > parent) {
                self = parent;
            }
            if (parent == (0xffff & this.parent[parent])) {
                break;
            }
        }

        parent = last;
        while (parent > 0) {
            parent = 0xffff & this.parent[parent];
            if (self > parent) {
                self = parent;
            }
            if (parent == (0xffff & this.parent[parent])) {
                break;
            }
        }

        parent = first;
        while (parent > 0) {
            int next = 0xffff & this.parent[parent];
            this.parent[parent] = (short) self;
            if (parent == next) {
                break;
            }
            parent = next;
        }

        parent = last;
        while (parent > 0) {
            int next = 0xffff & this.parent[parent];
            this.parent[parent] = (short) self;
            if (parent == next) {
                break;
            }
            parent = next;
        }

        return self;
    }

    private short[] grow(short[] data, int include) {
        final int include_size = include + 1;
        if (data.length < include_size) {
            // New slots are self-rooted; e.g. a 100-entry table asked for label 150 grows to 200,
            // and for label 250 to 251.
            int new_size = Math.max(data.length * 2, include_size);
            short[] dup = new short[new_size];
            System.arraycopy(data, 0, dup, 0, data.length);
            for (int i = data.length; i < new_size; i++) {
                dup[i] = (short) i;
            }
            return dup;
        }
        return data;
    }

    public void relabel(int[] pixels, int minWeightSum) {

        dirty = true;

        // Labels that were never passed to unite still need a slot in parent.
        parent = this.grow(parent, nextLabel - 1);

        boolean cont = true;

        // Repeats pointing each label at its grandparent until nothing changes, so every entry
        // names its root directly.
        while (cont) {
            cont = false;
            for (int i = 0; i < nextLabel; i++) {
                int p = 0xffff & parent[i];
                if (p != i) {
                    int pp = 0xffff & parent[p];
                    if (pp != p) {
                        parent[i] = (short) pp;
                        cont = true;
                    }
                }
            }
        }

        short[] replace = new short[nextLabel];
        int nextReplace = 0;

        // Roots are numbered in ascending order, and label 0, its own root, maps to 0. E.g. parent
        // [0, 1, 1, 3, 3] maps roots 0, 1, 3 to 0, 1, 2 and gives three RegionInfo slots.
        for (int i = 0; i < nextLabel; i++) {
            if ((0xffff & parent[i]) == i) {
                replace[i] = (short) nextReplace++;
            }
        }

        this.regionInfos = new RegionInfo[nextReplace];

        for (int y = 0; y < this.height; y++) {
            for (int x = 0; x < this.width; x++) {
                int label = getLabel(x, y);
                label = 0xffff & replace[0xffff & parent[label]];
                if (label != 0) {
                    setLabel(x, y, label);
                }
                // Background pixels are not rewritten but are still measured, so regionInfos[0]
                // describes the background.
                extendBounds(label, x, y);
                accumulate(pixels, x, y, label);
            }
        }

        nextLabel = nextReplace;

        removeRegionsBelow(minWeightSum);

        // We're done with parent now
        parent = null;

        pending.clear();
    }

    private void removeRegionsBelow(int min) {

        // A minimum of 0 removes nothing, not even regions with zero weight.
        if (min == 0) {
            return;
        }

        int len = this.regionInfos.length;
        for (int i2 = 0; i2 < len; i2++) {
            RegionInfo ri = this.regionInfos[i2];
            if (ri == null) {
                continue;
            }
            // Inclusive: a region whose alpha sum equals min is cleared too. Its pixels revert to
            // 0 inside its bounding box, and the entry stays with done set.
            if (ri.weightSum <= min) {

                final int maxX = ri.minX + ri.spanX;
                final int maxY = ri.minY + ri.spanY;

                for (int y = ri.minY; y < maxY; y++) {
                    for (int x = ri.minX; x < maxX; x++) {
                        if (getLabel(x, y) == i2) {
                            setLabel(x, y, 0);
                        }
                    }
                }

                ri.done = true;
            }
        }
    }

    private void extendBounds(int label, int x, int y) {

        RegionInfo ri = this.regionInfos[label];

        if (ri == null) {
            ri = this.regionInfos[label] = new RegionInfo();
        }

        if (ri.spanX == -1 || ri.spanY == -1) {
            ri.minX = x;
            ri.minY = y;
            ri.spanX = 1;
            ri.spanY = 1;
        } else {
            // last covered column and row (inclusive)
            final int maxX = ri.minX + ri.spanX - 1;
            final int maxY = ri.minY + ri.spanY - 1;

            if (x < ri.minX) {
                // E.g. a box at minX 2 with span 3 covers 2 to 4; x = 0 makes it span 5 from 0,
                // while x = 6 gives span 5 from 2.
                ri.spanX = maxX - x + 1;
                ri.minX = x;
            } else if (x > maxX) {
                ri.spanX = x - ri.minX + 1;
            }

            if (y < ri.minY) {
                ri.spanY = maxY - y + 1;
                ri.minY = y;
            } else if (y > maxY) {
                ri.spanY = y - ri.minY + 1;
            }
        }
    }

    private void accumulate(int[] pixels, int x, int y, int label) {

        RegionInfo ri = this.regionInfos[label];

        if (ri == null) {
            ri = this.regionInfos[label] = new RegionInfo();
        }

        ++ri.pixelCount;

        int pixel = pixels[x + y * this.width];
        // The weight is the top byte of the ARGB pixel, its alpha; pixels must share this map's
        // width and row layout.
        int weight = ((pixel >> 24) & 0xff);
        ri.weightSum += weight;
    }
}
