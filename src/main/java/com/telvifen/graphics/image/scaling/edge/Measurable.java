/*
 * Adds the statistics (mean, sum and sample count) that Contour averages over a chain.
 */
package com.telvifen.graphics.image.scaling.edge;

public interface Measurable extends Edge {

  public double getMean();

  public double getSum();

  public int getCount();

}
