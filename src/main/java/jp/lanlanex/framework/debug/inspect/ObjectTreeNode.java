/*
 * Tree node that wraps an object together with the label it was reached by, and builds its
 * children lazily through reflection. expand turns the elements of an ArrayList or object array,
 * or the declared fields of any other object, into child nodes. Strings and values that
 * ReflectUtils has a formatter for become leaves. findChild expands a parent before it searches by
 * label. toString uses the shared DebugContext to decide whether the formatted value is appended.
 */
package jp.lanlanex.framework.debug.inspect;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;

import jp.lanlanex.util.DebugFlags;
import jp.lanlanex.util.MathUtil;
import jp.lanlanex.util.ReflectUtils;

/**
 * ViewerTree用のノード<br>
 */
public class ObjectTreeNode extends DefaultMutableTreeNode {
	DebugContext context;

	/**
	 * 属性名
	 */
	private String label;

	/**
	 * 末端のノードか
	 */
	boolean leaf;

	/**
	 * このノードは展開されたか。 expand()が処理された後にtrueとなる
	 */
	boolean expanded = false;

	/**
	 * コンストラクタ
	 * 
	 * @param label
	 *            属性名
	 * @param value
	 *            属性値
	 */
	public ObjectTreeNode(DebugContext context, String label, Object value) {
		super(value);
		this.context = context;
		this.label = label;
		// Decided once at construction. A leaf never allows children.
		leaf = value instanceof String || ReflectUtils.findFormatter(value) != null;
		System.out.printf("new MyTreeNode[ %s %s ]\t\t\t\t\t"
				+ "@@MyTreeNode\n", this.label, ReflectUtils.formatValue(this));
	}

	/**
	 * (override)子を持つことが出来る。
	 */
	@Override
	public boolean getAllowsChildren() {
		return !leaf; // leafでなければ=展開可能ノードは、子を持つことが出来る。
	}

	/** ノードを展開し、子ノードを生成する */
	public void ensureExpanded() {
		expand();
	}

	/**
	 * 展開したね？
	 */
	public boolean isExpanded() {
		return expanded;
	}

	/**
	 * (override)trueなら枝を持たない
	 */
	@Override
	public boolean isLeaf() {
		return leaf;
	}

	/**
	 * 属性名を取得する
	 */
	public String getLabel() {
		return label;
	}

	/**
	 * 親ノードから、指定の名前を持つ属性を検索します。
	 * @param name 検索したい属性名 e.g. "field#1[0]"
	 * @param parent 親ノード
	 */
	public static ObjectTreeNode findChild(String name, DefaultMutableTreeNode parent) {
		if (parent instanceof ObjectTreeNode) {
			ObjectTreeNode p = (ObjectTreeNode) parent;
			// Expands first, so searching a node that was never opened still finds its children.
			if (!p.isExpanded()) p.ensureExpanded();
		}
		int n = parent.getChildCount();
		if (name == null) return null;
		for (int i = 0; i < n; i++) {
			// Casts every child, so the parent's children must all be ObjectTreeNodes.
			ObjectTreeNode cr = (ObjectTreeNode) parent.getChildAt(i);
			if (name.equals(cr.label)) {
				return cr;
			}
		}
		return null;
	}

	/**
	 * 表示文字列を返す<br>
	 */
	@Override
	public String toString() {
		if (context.showsValues()) {
			String vs = ReflectUtils.formatValue(getUserObject());
			return describe() + "  " + vs;
		} else {
			return describe();
		}
	}

	/**
	 * このノードの内容を示す文字列を返す
	 */
	public String describe() {
		Object val = getUserObject();
		Class type = val == null ? null : val.getClass();
		String vs = null;
		// Checked in order: null gives "NULL" with no label, then formatted values, quoted
		// strings, Lists shown as type and size (such as "items : ArrayList  [3]"), and finally
		// the type name with its toString.
		if (val == null) {
			vs = "NULL";
		} else if ((vs = ReflectUtils.findFormatter(val)) != null) {
			vs = label + " : " + val;
		} else if (val instanceof String) {
			vs = label + " : \"" + val + "\"";
		} else if (val instanceof List) {
			vs = label + " : " + val.getClass().getSimpleName() + "  [" + ((List) val).size() + "]";
		} else {
			vs = label + " : " + val.getClass().getSimpleName() + " / " + val.toString();
		}
		return vs;
	}

	/**
	 * 本ノードを展開し、すべての子ノードを生成して追加します。
	 */
	void expand() {
		try {
			// Returns before expanded is set, so expansion can be tried again once it is allowed.
			if (!DebugFlags.isExpandAllowed()) {
				return;
			}
			if (expanded) {
				return;
			}
			// Set before any children are added. A failure partway keeps the children added so far
			// and is never retried.
			expanded = true;
	
			Object val = getUserObject();
			Class type = val == null ? null : val.getClass();
			if (val == null || (val instanceof String)) {
				// none
			} else if (val instanceof ArrayList) { // 配列表示用
				ArrayList list = (ArrayList) val;
				int n = list.size();
				int digit = MathUtil.digits(n);
				// Labels are padded to the width from MathUtil.digits(n). If that is 2, index 3
				// becomes "[ 3]".
				String formatter = "[%" + digit + "d]";
				for (int i = 0; i < n; i++) {
					Object cr2 = list.get(i);
					addChild(String.format(formatter, i), cr2);
				}
				System.out.printf("array str\t\t\t\t\t@@ObjectViewer.MyTreeNode\n");
			} else if (type.isArray()) { // array ノード
				Object[] a = (Object[]) val;
				int n = a.length;
				int digit = MathUtil.digits(n);
				String formatter = "[%" + digit + "d]";
				for (int i = 0; i < n; i++) {
					Object cr2 = a[i];
					addChild(String.format(formatter, i), cr2);
				}
				System.out.printf("array str\t\t\t\t\t@@ObjectViewer.MyTreeNode\n");
			} else if (ReflectUtils.findFormatter(val) != null) {
				// none
			} else {
				// 属性の情報
				Field[] fields = val.getClass().getDeclaredFields();
				for (int i = 0; i < fields.length; i++) {
					String name = fields[i].getName();
	
					// Hidden fields are skipped unless the context shows them. Only fields
					// declared on the value's own class are listed, not inherited ones.
					if (ReflectUtils.isHiddenField(fields[i]) && !context.showHidden()) {
						continue;
					}
					// Lets private fields be read.
					fields[i].setAccessible(true);
					addChild(name, fields[i].get(val));
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * 属性ノードを追加する。
	 * @param name 属性名
	 * @param val 属性値
	 */
	public void addChild(String name, Object val) {
		// Null values get no node, so null fields and elements do not appear in the tree.
		if (val != null) {
			add(new ObjectTreeNode(context, name, val));
		}
	}
}
