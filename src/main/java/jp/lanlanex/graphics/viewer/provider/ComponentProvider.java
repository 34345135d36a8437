package jp.lanlanex.graphics.viewer.provider;

import java.awt.Component;

/**
 * Supplies a component shown beside a viewer (for example a property panel); null for none.
 */
public interface ComponentProvider {
	/**
	 * Callers must allow a null result, meaning no side component.
	 */
	Component getComponent();
}
