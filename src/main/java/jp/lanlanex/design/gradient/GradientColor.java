/*
 * Reads an SVG gradient element into a list of stops and reduces them to one color. parse takes
 * each stop's color from its stop-color attribute and lets a stop-color inside its style attribute
 * override it. getColor, required by ColorSource, delegates to blend, which folds every stop that
 * has a color into one value through ColorNames.mix.
 */
package jp.lanlanex.design.gradient;

import messages.DesignApp;

import java.util.ArrayList;
import java.util.List;

import jp.telvifen.type_editor.LDColor;
import jp.lanlanex.design.svg2.Node2;
import jp.lanlanex.design.svg2.Style;
import jp.lanlanex.design.svg2.SvgContext;
import jp.lanlanex.design.svg2.SvgParser;
import jp.lanlanex.graphics.color.ColorNames;

import org.jdom.Element;

public class GradientColor implements Node2, ColorSource {
        
    public class Stop {
        ColorSource color;        
    }
    /**
     * Stops in document order; a stop whose color stayed null is still kept here and is skipped by
     * blend.
     */
    ArrayList<Stop> stops = new ArrayList<>();
    int opacity;

    /** 各 stop の色を均等に混ぜ合わせた色を返す */
    public LDColor blend() {
        LDColor c1 = null;
        int count = 0;
        for (int i = 0; i < stops.size(); i++) {
            ColorSource cSource = stops.get(i).color;
            if (cSource != null) {
                count++;
                if (c1 == null) {
                    c1 = cSource.getColor();
                } else {
                    // The weight is 1 - 1/count: 0.5 for the second colored stop, 2/3 for the
                    // third, 3/4 for the fourth. If mix gives its first argument weight r, the
                    // result stays the plain mean of all stops seen so far. With no colored stops
                    // the method returns null.
                    double r = 1.0 - 1.0 / count;
                    LDColor c2 = cSource.getColor();
                    c1 = ColorNames.mix(c1, c2, r);
                }
            }
        }
        
        return c1;
    }
    @Override
    public LDColor getColor() {
        return blend();
    }

    public static GradientColor parse(Element root, SvgContext modelingContext) {
        try {
            GradientColor gradient = new GradientColor();
            for (Element e : (List<Element>) root.getChildren()) {
                if (!"stop".equals(e.getName())) {
                    continue;
                }
                GradientColor.Stop stop = gradient.new Stop();
                String styleString = e.getAttributeValue("stop-color");
                if (styleString != null) {
                    stop.color = SvgParser.parsePaint(styleString, modelingContext);
                }
                styleString = e.getAttributeValue("style");
                if (styleString != null) {
                    Style dstyle = new Style();
                    SvgParser.parseStyle(dstyle, styleString, modelingContext);
                    if (dstyle.stopColor != null) {
                        stop.color = dstyle.stopColor;
                    }
                }
                
                gradient.stops.add(stop);
            }
            
            return gradient;
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure is reported through the context's message list and yields null rather
            // than a partial gradient.
            modelingContext.addMessage(DesignApp.message("DESI-0156") + e.getLocalizedMessage());
            return null;
        }

    }

    @Override
    public void setIndex(int i) {
        // Stores the value passed in by Node2 in opacity.
        this.opacity = i;
    }
}
