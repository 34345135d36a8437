package jp.lanlanex.design.svg.node;

import java.util.ArrayList;
import java.util.List;

import jp.lanlanex.design.svg2.Node2;
import jp.lanlanex.design.svg2.SvgContext;
import jp.lanlanex.design.svg2.SvgParser;

import org.jdom.Element;

/**
 * An SVG defs element: its children are parsed (and so can be referenced by id) but not drawn.
 */
public class SvgDefs extends SvgNode {
	final ArrayList<Node2> children = new ArrayList<>();

	public static SvgDefs parse(Element e, SvgContext context) {
		SvgDefs n = new SvgDefs();
		// No parseCommon here, so the defs node keeps a default style and a null transform.
		SvgParser.parseChildren(e, context, n.children);
		return n;
	}

	public List<Node2> getChildren() {
		return children;
	}
}
