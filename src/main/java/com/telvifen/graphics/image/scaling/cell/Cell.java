/*
 * Marker type for grid cells; it declares no methods and only adds Serializable.
 */
package com.telvifen.graphics.image.scaling.cell;

import java.io.Serializable;

public interface Cell extends Serializable {

}
