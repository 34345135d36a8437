/*
 * Color source that always returns a new LDColor built from one stored integer rgb value.
 */
package jp.lanlanex.design.gradient;

import jp.telvifen.type_editor.LDColor;

public class ConstantColorSource implements ColorSource {

    int rgb;
    
    public ConstantColorSource() {
    }

    public ConstantColorSource(int rgb) {
        this.rgb = rgb;
    }

    @Override
    public LDColor getColor() {
        return new LDColor(this.rgb);
    }
}
