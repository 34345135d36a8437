package jp.lanlanex.design.svg.node;

import java.util.ArrayList;
import java.util.List;

import jp.lanlanex.design.svg2.Node2;
import jp.lanlanex.design.svg2.SvgContext;
import jp.lanlanex.design.svg2.SvgParser;

import org.jdom.Element;

/** An SVG g (or svg root) element: its child nodes in document order. */
public class SvgGroup extends SvgNode {
	final ArrayList<Node2> children = new ArrayList<>();

	public static SvgGroup parse(Element e, SvgContext context) {
		SvgGroup n = new SvgGroup();
		// Unlike SvgDefs, the group reads its own style and transform before its children are
		// parsed.
		n.parseCommon(e, context);
		SvgParser.parseChildren(e, context, n.children);
		return n;
	}

	/**
	 * The field itself, not a copy, so changes made through it change the group.
	 */
	public List<Node2> getChildren() {
		return children;
	}
}
