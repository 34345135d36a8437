package jp.telvifen.cubism;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import jp.lanlanex.model3Dp.IDa;
import jp.lanlanex.model3Dp.Model;
import jp.lanlanex.model3Dp.parts.PartsData;
import jp.lanlanex.model3Dp.parts.base.creator.IBaseDataCreator;
import jp.lanlanex.model3Dp.parts.draw.data.IDrawData;

/**
 * The tree of the model in the workspace: its parts, each with its base data and draw data.
 * Selecting draw data in the tree selects it in the editor; select shows a selection in the tree.
 */
public class TreeSelector extends JPanel
{
	final DefaultTreeModel treeModel = new DefaultTreeModel(new DefaultMutableTreeNode("Model"));
	final JTree tree = new JTree(treeModel);
	Model model;
	/**
	 * Set while the tree is changed from code, so those changes are not sent back to the editor as
	 * a selection.
	 */
	boolean updating;

	TreeSelector()
	{
		setLayout(new BorderLayout());
		add(new JScrollPane(tree), BorderLayout.CENTER);
		tree.addTreeSelectionListener(e -> {
			if (updating) return;
			Object node = tree.getLastSelectedPathComponent();
			// Only draw data nodes select anything; parts and base data nodes do nothing.
			if (node instanceof DefaultMutableTreeNode && ((DefaultMutableTreeNode) node).getUserObject() instanceof IDrawData) {
				Workspace.selectDrawData((IDrawData) ((DefaultMutableTreeNode) node).getUserObject());
			}
		});
	}

	/** Builds the tree again from the model being edited. */
	public void refresh()
	{
		CubismEditor editor = MainMenu.context.getEditor();
		// The model kept here is what select and Workspace.setTree compare against.
		model = editor != null ? editor.getModel() : null;
		DefaultMutableTreeNode root = new DefaultMutableTreeNode("Model");
		if (model != null) {
			for (PartsData parts : model.getPartsDataList()) {
				DefaultMutableTreeNode p = new DefaultMutableTreeNode(parts);
				for (IBaseDataCreator c : parts.getBaseDataCreators()) {
					// Base data is shown by its local name only, so its node never selects
					// anything.
					p.add(new DefaultMutableTreeNode(c.getLocalName()));
				}
				for (IDrawData d : parts.getDrawDataList()) {
					p.add(new DefaultMutableTreeNode(d));
				}
				root.add(p);
			}
		}
		// Replacing the root clears the tree's selection; the flag keeps that from reaching the
		// editor.
		updating = true;
		try {
			treeModel.setRoot(root);
		} finally {
			updating = false;
		}
	}

	/** Selects (and shows) the nodes of the draw data with the given ids, building the tree for the model first when it shows another one. */
	public void select(Model model, IDa.DrawData[] ids)
	{
		// Compared by identity: the tree is rebuilt only when it was built for another model
		// object.
		if (this.model != model) refresh();
		// Matching uses the ids' equals; an empty array clears the selection.
		List<IDa.DrawData> wanted = Arrays.asList(ids);
		ArrayList<TreePath> paths = new ArrayList<TreePath>();
		// Every node is visited, so an id found under several nodes selects them all.
		Enumeration<?> e = ((DefaultMutableTreeNode) treeModel.getRoot()).depthFirstEnumeration();
		while (e.hasMoreElements()) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) e.nextElement();
			if (node.getUserObject() instanceof IDrawData && wanted.contains(((IDrawData) node.getUserObject()).getDrawDataID())) {
				paths.add(new TreePath(node.getPath()));
			}
		}
		updating = true;
		try {
			tree.setSelectionPaths(paths.toArray(new TreePath[paths.size()]));
			// Only the first match is scrolled into view.
			if (!paths.isEmpty()) tree.scrollPathToVisible(paths.get(0));
		} finally {
			updating = false;
		}
	}
}
