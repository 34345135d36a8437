/*
 * Walks a pair of neighbouring grid points, a front and a back, along an edge that an EdgeCost
 * accepts. The constructor puts front one pixel from start according to dir. Each step call tries
 * three moves in a fixed order: turn one way, go straight, turn the other way. move rotates each
 * move into the current dir, and the first move scoring at least 50 is kept. isClosed then tells
 * whether both points are back where they began.
 */
package com.telvifen.graphics.image.contour;

import jp.telvifen.type_editor.IntPoint;

public class EdgeWalker {

    int dir;

    IntPoint front;

    IntPoint back;

    int steps = 0;

    IntPoint startFront;

    IntPoint startBack;

    int startDir;

    EdgeCost cost;

    boolean finished = false;

    public EdgeWalker(EdgeCost cost, IntPoint start, int dir) {

        this.cost = cost;

        this.back = new IntPoint(start);
        // startBack shares the object held in back; this holds only because step assigns fresh
        // points to back rather than writing into it.
        this.startBack = back;

        // オフセットは９０度時計回りの周囲１ピクセルとしたので、ここで始点をオフセットする
        if (dir == 0) {
            // 右隣
            this.front = new IntPoint(start.x - 1, start.y);
            this.startFront = this.front;
        } else if (dir == 1) {
            // 下隣
            this.front = new IntPoint(start.x, start.y - 1);
            this.startFront = this.front;
        } else if (dir == 2) {
            // 左隣
            this.front = new IntPoint(start.x + 1, start.y);
            this.startFront = this.front;
        } else {
            // 上隣
            this.front = new IntPoint(start.x, start.y + 1);
            // Any dir other than 0, 1 or 2 takes this branch, though the raw value is still stored
            // as the walking direction.
            this.startFront = this.front;
        }

        this.startDir = dir;
        this.dir = dir;
        this.steps = 0;
    }

    public boolean isClosed() {

        // Requiring more than three steps stops the pair from counting as closed at its starting
        // position.
        if (this.steps <= 3) {
            return false;
        }

        if (this.front.equals(this.startFront) == false
                || this.back.equals(this.startBack) == false) {
            return false;
        }

        return true;
    }

    public IntPoint getBack() {
        return this.back;
    }

    // Changing the order of the directions below
    // will change how corners are handled.
    int[][] offsets = {

            {
                    0, 0, -1, -1, -1
            },

            {
                    0, -1, 0, -1, 0
            },

            {
                    1, -1, 0, 0, 1
            }

    };

    /**
     * Returns true if the walker moved to a new position.
     */
    public boolean step() {

        boolean moved = false;

        // Fresh points on each call mean an accepted move never writes into the objects kept in
        // startFront and startBack.
        IntPoint newFront = new IntPoint();
        IntPoint newBack = new IntPoint();

        for (int i = 0; i < offsets.length; i++) {

            int[] offset = offsets[i];

            move(this.front, newFront, offset[0], offset[1], dir);
            move(this.back, newBack, offset[2], offset[3], dir);

            // The cost sees the candidate front first and the candidate back second; below 50 the
            // next row of offsets is tried.
            if (this.cost.cost(newFront, newBack) < 50) {
                continue;
            }

            this.front = newFront;
            this.back = newBack;

            // The fifth offset turns the direction by -1, 0 or +1; e.g. dir 0 with -1 gives -1,
            // wrapped to 3 below.
            this.dir = this.dir + offset[4];

            if (this.dir < 0) {
                this.dir = this.dir + 4;
            } else if (this.dir >= 4) {
                this.dir = this.dir - 4;
            }

            moved = true;
            break;
        }

        // If all three moves are rejected, the walker stays put and returns false.
        if (moved) {
            this.steps++;
        }

        return moved;
    }

    /** Moves from one position to another */
    void move(IntPoint src, IntPoint dst, int x, int y, int dir) {

        // Rotates the offset (x, y) by dir quarter turns: for dir 1 the straight offset (0, -1)
        // becomes (+1, 0). A dir outside 0 to 3 leaves dst unchanged.
        switch (dir) {
            case 0:
                dst.x = src.x + x;
                dst.y = src.y + y;
                break;
            case 1:
                dst.x = src.x - y;
                dst.y = src.y + x;
                break;
            case 2:
                dst.x = src.x - x;
                dst.y = src.y - y;
                break;
            case 3:
                dst.x = src.x + y;
                dst.y = src.y - x;
                break;
        }
    }
}
