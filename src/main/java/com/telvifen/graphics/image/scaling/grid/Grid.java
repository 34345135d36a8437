/*
 * Holds a two-dimensional array of cells; clear drops the array by setting it to null.
 */
package com.telvifen.graphics.image.scaling.grid;

import com.telvifen.graphics.image.scaling.cell.Cell;

public class Grid {

  Cell[][] cells;
  
  public Grid() {
    super();
  }

  public void clear() {
    cells = null;
  }
  
}
