/*
 * Marker type for parsed objects that SvgContext can register by id.
 */
package jp.lanlanex.design.svg2;

public interface Reference{}
