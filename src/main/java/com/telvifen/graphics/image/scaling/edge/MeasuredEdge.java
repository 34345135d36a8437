/*
 * Combines the linked-edge base with Measurable and adds no members of its own.
 */
package com.telvifen.graphics.image.scaling.edge;

public abstract class MeasuredEdge extends AbstractEdge implements Measurable {

}
