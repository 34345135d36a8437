/*
 * Gives TransformSource a graphics-listener type name without adding any members.
 */
package com.telvifen.graphics.input;

import jp.lanlanex.graphics.viewer.TransformSource;

public interface GraphicsListener extends TransformSource
{

}
