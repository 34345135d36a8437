/*
 * Shows every window of the process as a tree of its nested components. The tree is built from
 * Window.getWindows() when the panel is created and again each time Refresh is pressed. Each node
 * holds its component as its user object, and selecting a node passes that object to the
 * PropertyViewer if one exists.
 */
package jp.lanlanex.framework.debug;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

/**
 * A tree of the components of every window of the process. Selecting a component shows its
 * properties in the shared PropertyViewer; "Refresh" reads the windows again.
 */
public class ComponentTreePanel extends JPanel {
	DefaultTreeModel treeModel = new DefaultTreeModel(new DefaultMutableTreeNode("Windows"));

	JTree tree = new JTree(treeModel);

	public ComponentTreePanel() {
		setLayout(new BorderLayout());
		add(new JScrollPane(tree), BorderLayout.CENTER);
		JButton refresh = new JButton("Refresh");
		refresh.addActionListener(e -> refresh());
		add(refresh, BorderLayout.SOUTH);
		// If PropertyViewer.getInstance() returns null, selecting a node does nothing.
		tree.addTreeSelectionListener(e -> {
			Object node = tree.getLastSelectedPathComponent();
			PropertyViewer viewer = PropertyViewer.getInstance();
			if (viewer != null && node instanceof DefaultMutableTreeNode) {
				viewer.showProperties(((DefaultMutableTreeNode) node).getUserObject());
			}
		});
		refresh();
	}

	/** Reads the component hierarchy of all windows again. */
	public void refresh() {
		DefaultMutableTreeNode root = new DefaultMutableTreeNode("Windows");
		for (Window w : Window.getWindows()) {
			root.add(buildNode(w));
		}
		// Setting a new root makes the model report a whole-structure change, so the tree redraws
		// from the fresh hierarchy.
		treeModel.setRoot(root);
	}

	private DefaultMutableTreeNode buildNode(Component c) {
		// The label comes from the class's simple name plus the component name in quotes, for
		// example JButton "ok", or just JPanel when getName() is null.
		DefaultMutableTreeNode node = new DefaultMutableTreeNode(c) {
			@Override
			public String toString() {
				String name = c.getName();
				return c.getClass().getSimpleName() + (name != null ? " \"" + name + "\"" : "");
			}
		};
		// The method recurses into every child, so the tree is exactly as deep as the component
		// nesting.
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				node.add(buildNode(child));
			}
		}
		return node;
	}
}
