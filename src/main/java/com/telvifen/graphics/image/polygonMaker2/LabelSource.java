/*
 * Reports an integer label at each grid position and the number of labels.
 */
package com.telvifen.graphics.image.polygonMaker2;

public interface LabelSource {

    int labelAt(int x2, int y2);

    int labelCount();

}
