/*
 * Lays out a string as vertical text and returns the glyph outlines. render passes a fresh
 * GraphicsTextRenderer to layout. layout walks the characters top to bottom, in columns that
 * advance right to left, and sets a transform for each character or group before the renderer
 * records its outline. The transform a character gets depends on four character sets read from
 * application messages, on runs of '!' or '?', on short digit runs and on narrowness.
 */
package jp.lanlanex.design.text;

import messages.DesignApp;

import java.awt.Font;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

import jp.lanlanex.util.DebugFlags;

public class VerticalText {
    private static boolean debug = false;
    static {
        if (debug && DebugFlags.isEnabled()) {
            System.out.println(" < DEBUG : jp.lanlanex.sample.text.vertical.VerticalText > ");
        }
    }

    //-------------------------------------------------------
    // Static member
    //-------------------------------------------------------
    static double charSpacingScale = 1.5; // 文字高さに対する列間隔の倍率
    /**
     * Each set is read once, when the class is initialised, and is matched one char at a time by
     * the is* helpers.
     */
    static char[] rotatedChars = DesignApp.message("DESI-0165").toCharArray();
    static char[] rotatedCenterChars = DesignApp.message("DESI-0166").toCharArray();
    static char[] offsetChars = DesignApp.message("DESI-0167").toCharArray();
    static char[] shiftedChars = DesignApp.message("DESI-0168").toCharArray();

    //-------------------------------------------------------
    // Member
    //-------------------------------------------------------
    /** 列間隔 (負の場合は文字高さから算出) */
    double fixedSpacing = -1;
    double charGap = 0.0;
    boolean wrapEnabled;
    /**
     * When true, narrow characters are turned a quarter turn and advance only by their width.
     */
    boolean rotateNarrow = true;
    /**
     * When true, runs of one to three digits are drawn upright side by side as one group.
     */
    boolean joinDigits = true;
    /** 文字描画範囲 */
    Rectangle2D.Double bounds = new Rectangle2D.Double();

    //-------------------------------------------------------
    // Public Methods
    //-------------------------------------------------------
    /**
     * 縦だけ文字の描画結果を返す。
     * @param font
     * @param text
     * @return 文字の図形群
     */
    public Shape[] render(Font font, String text) {
        TextRenderer.GraphicsTextRenderer tr = new TextRenderer.GraphicsTextRenderer();
        layout(tr, font, text);
        return tr.toShapeArray();
    }

    //-------------------------------------------------------
    // Private Methods
    //-------------------------------------------------------
    /**
     * 縦だけ配置変換。
     * @param g
     * @param font
     * @param text
     */
    private void layout(TextRenderer g, Font font, String text) {
        g.setFont(font);
        AffineTransform original = g.getTransform();

        // 文字の高さ (ペンを移動する距離)
        double charHeight = g.measure("A").getHeight();
        
        // With the default fixedSpacing of -1, a charHeight of 20 gives a column pitch of 30.
        double charSpacing = fixedSpacing < 0.0 ? charHeight * charSpacingScale : fixedSpacing;

        // bounds starts as an empty rectangle at the origin. Unless it is changed, the first
        // column centre is at x = -charHeight/2 and drawing starts at y = 0.
        double startX = bounds.getMaxX() - (charHeight / 2); // 段の配置起点 X
        double startY = bounds.getMinY(); // 段の配置起点 Y

        double x = startX;
        double y = startY;

        char[] chars = text.toCharArray();

        // Records whether the previous character was turned as narrow text, so that '!' or '?'
        // after a sideways run stay sideways; a newline resets it.
        boolean preRotated = false;

        for (int i = 0; i < chars.length; i++) {
            double addedHeight = charHeight;

            boolean rotated = false;

            // 改行処理
            if (chars[i] == '\n') {
                // 改行
                x -= charSpacing;
                y = startY;
                preRotated = false;
                continue;
            } else {
                // 下端まで到達した場合は改行
                if (wrapEnabled) {
                    // Checked before drawing, so a character that would cross the bottom edge
                    // starts the next column to the left.
                    if (y + charHeight > bounds.getMaxY()) { //境界ボックスよりこれまで進んだら改行
                        x -= charSpacing;
                        y = startY;
                    }
                }
                
                double offsetY = 0;
                String textI = String.valueOf(chars[i]);
                
                // Measured under the original transform, because the transform is restored after
                // each character.
                Rectangle2D textIBounds = g.measure(textI);
                AffineTransform t = new AffineTransform();
                // Every branch starts from the pen position. Translating by -getY() of the string
                // bounds moves the baseline down by the ascent, so the glyph top sits at y, and
                // -width/2 centres the glyph on the column line.
                t.translate(x, y);
                
                if (isRotatedCenter(chars[i])) {
                    // 横転
                    t.translate(-textIBounds.getWidth() / 2, -textIBounds.getY());
                    t.rotate(Math.PI / 2, textIBounds.getCenterX(), textIBounds.getCenterY());
                    g.setTransform(t);
                    g.drawString(String.valueOf(chars[i]), 0, 0);
                } else if (isRotated(chars[i])) {
                    // 横転して反転
                    t.translate(-textIBounds.getWidth() / 2, -textIBounds.getY());
                    t.translate(textIBounds.getCenterX(), textIBounds.getCenterY());
                    t.rotate(Math.PI / 2);
                    // After the quarter turn, scale(1, -1) mirrors the glyph; all of this happens
                    // about the glyph's bounds centre.
                    t.scale(1, -1);
                    t.translate(-textIBounds.getCenterX(), -textIBounds.getCenterY());
                    g.setTransform(t);
                    g.drawString(String.valueOf(chars[i]), 0, 0);
                } else if (isOffset(chars[i])) {
                    // 右上へずらして配置
                    t.translate(0, -textIBounds.getY());
                    // Not centred: the left edge starts at the column line, and with a charHeight
                    // of 20 the glyph moves 2 right and 12 up.
                    t.translate(charHeight * 0.1, -charHeight * 0.6);
                    g.setTransform(t);
                    g.drawString(String.valueOf(chars[i]), 0, 0);
                } else if (isShifted(chars[i])) {
                    t.translate(-textIBounds.getWidth() / 2, -textIBounds.getY());
                    t.translate(charHeight * 0.1, -charHeight *  0.1);
                    g.setTransform(t);
                    g.drawString(String.valueOf(chars[i]), 0, 0);
                } else if (isBangAt(chars, i) && !preRotated) { // ! !! ? ??
                    // At most two marks are grouped: '!?!' gives the pair '!?' and then a single
                    // '!'.
                    int bangLen = 1;
                    if (isBangAt(chars, i + 1)) {
                        bangLen++;
                    }
                    String bang = new String(chars, i, bangLen);
                    Rectangle2D bangBounds = g.measure(bang);
                    t.translate(-bangBounds.getWidth() / 2, -bangBounds.getY());
                    g.setTransform(t);
                    g.drawString(bang, 0, 0);
                    // Skips the characters consumed by the group; the group still advances y by
                    // only one charHeight.
                    i += bangLen - 1;
                } else {
                    int digitLen = 0;
                    if (joinDigits && (digitLen = digitGroupLength(chars, i)) > 0) {
                        String digits = new String(chars, i, digitLen);
                        Rectangle2D digitsBounds = g.measure(digits);
                        t.translate(-digitsBounds.getWidth() / 2, -digitsBounds.getY());
                        g.setTransform(t);
                        g.drawString(digits, 0, 0);
                        i += digitLen - 1;
                    } else if (rotateNarrow && (isNarrowAt(chars, i) || isBangAt(chars, i))) {
                        //半角の場合
                        t.translate(-textIBounds.getWidth() / 2, -textIBounds.getY());
                        // The shift by (width - height)/2 allows for the glyph's width becoming
                        // its vertical extent after turning.
                        t.translate(0, (-textIBounds.getHeight() + textIBounds.getWidth()) / 2);
                        t.rotate(Math.PI / 2, textIBounds.getCenterX(), textIBounds.getCenterY());
                        g.setTransform(t);
                        g.drawString(String.valueOf(chars[i]), 0, 0);
                        // A turned narrow glyph takes only its own width of vertical space, for
                        // example 6 instead of a charHeight of 20.
                        addedHeight = textIBounds.getWidth();
                        rotated = true;
                    } else {
                        // ナロー以外
                        t.translate(-textIBounds.getWidth() / 2, -textIBounds.getY());
                        g.setTransform(t);
                        g.drawString(String.valueOf(chars[i]), 0, 0);
                        
                    }
                }
                
                // Restores the caller's transform so this character's placement does not affect
                // the next measurement or the state left after layout.
                g.setTransform(original);
                
                y += addedHeight + charGap;
                
                preRotated = rotated;
            }
        }
    }
    
    /**
     * Linear scan; a match anywhere in the set gives true.
     */
    private boolean isRotatedCenter(char c) {
        boolean is = false;
        for (int k = 0; k < rotatedCenterChars.length; k++) {
            if (rotatedCenterChars[k] == c) {
                is = true;
            }
        }
        
        return is;
        
    }
    private boolean isRotated(char c) {
        boolean is = false;
        for (int k = 0; k < rotatedChars.length; k++) {
            if (rotatedChars[k] == c) {
                is = true;
            }
        }
        
        return is;
    }
    
    private boolean isOffset(char c) {
        boolean is = false;
        for (int k = 0; k < offsetChars.length; k++) {
            if (offsetChars[k] == c) {
                is = true;
            }
        }
        
        return is;
    }
    
    private boolean isShifted(char c) {
        boolean is = false;
        for (int k = 0; k < shiftedChars.length; k++) {
            if (shiftedChars[k] == c) {
                is = true;
            }
        }
        
        return is;
    }

    //-------------------------------------------------------
    // Private Methods (char)
    //-------------------------------------------------------
    /**
     * 指定した位置にある文字列が "!", "?" の場合に true を返します。
     */
    private boolean isBangAt(char[] chars, int pos) {
        if (pos < chars.length) {
            if (chars[pos] == '!' || chars[pos] == '?') {
                return true;
            }
        }
        return false;
    }

    /**
     * 指定した位置の文字がタブ以外の半角文字の場合に true を返します。
     */
    private boolean isNarrowAt(char[] chars, int pos) {
        if (pos >= chars.length) {
            return false;
        }
        if (pos < 0) {
            return false;
        }
        char c = chars[pos];
        // Tab is excluded; every other code unit up to 0x80 counts as narrow.
        if (c == '\t') {
            return false;
        } else if (c <= 0x80) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Returns the length of a run of one to three digits with no digit, sign, '.' or ',' on either
     * side, and 0 in every other case. In 'a12b', at the '1', it returns 2; '12345' gives 0; '3.5'
     * gives 0 because '.' counts as numeric.
     */
    int digitGroupLength(char[] chars, int pos) {
        if (isNotNumericAt(chars, pos - 1) && isDigitAt(chars, pos) && isNotNumericAt(chars, pos + 1)) { // 0 1桁のみ
            return 1;
        } else if (isNotNumericAt(chars, pos - 1) && isDigitAt(chars, pos) && isDigitAt(chars, pos + 1)) {
            if (isNotNumericAt(chars, pos + 2)) { // 00
                return 2;
            } else if (isDigitAt(chars, pos + 2)) {
                if (isNotNumericAt(chars, pos + 3)) { // 000
                    return 3;
                } else { // 0000
                    return 0;
                }
            }
        }
        return 0;
    }
    
    private boolean isNotNumericAt(char[] chars, int pos) {
        // Positions outside the array count as non-numeric, so the start and end of the text
        // delimit a digit run.
        if (pos < 0) {
            return true;
        }
        if (pos >= chars.length) {
            return true;
        }

        return !((chars[pos] >= '0' && '9' >= chars[pos]) ||
                chars[pos] == '-' || chars[pos] == '+' || chars[pos] == '.' || chars[pos] == ',');
    }

    private boolean isDigitAt(char[] chars, int pos) {
        if (pos < 0) {
            return false;
        }
        if (pos >= chars.length) {
            return false;
        }
        if ('0' <= chars[pos] && chars[pos] <= '9') {
            return true;
        } else {
            return false;
        }
    }

    //-------------------------------------------------------
    // Setter/Getter Methods
    //-------------------------------------------------------
    public void setFixedSpacing(double size) {
        // A negative size restores the default of charHeight times charSpacingScale.
        this.fixedSpacing = size;
    }
    public void setWrapEnabled(boolean enabled) {
        // When enabled, layout starts a new column once a character would pass the bottom edge of
        // bounds.
        this.wrapEnabled = enabled;
    }
}
