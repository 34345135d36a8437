/*
 * An SVG Reference that parseChildren also numbers in parse order.
 */
package jp.lanlanex.design.svg2;

public interface Node2 extends Reference{
	public void setIndex(int index);
}
