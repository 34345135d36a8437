package jp.lanlanex.graphics.viewer.panel;

import java.awt.Component;

/**
 * Supplies a component shown beside an image viewer frame (for example a property panel); null
 * for none.
 */
public interface ComponentProvider {
	/**
	 * Callers must allow a null result, meaning no side component.
	 */
	Component getPanel();
}
