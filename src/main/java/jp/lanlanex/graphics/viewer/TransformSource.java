/*
 * Supplies a view transform to whatever needs one.
 */
package jp.lanlanex.graphics.viewer;

import jp.telvifen.type_editor.ViewTransform;

public interface TransformSource {
	ViewTransform getTransform();
}
