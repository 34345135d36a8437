/*
 * Abstraction for anything that can supply an LDColor on request.
 */
package jp.lanlanex.design.gradient;

import jp.telvifen.type_editor.LDColor;

public interface ColorSource {

    public LDColor getColor();
}
