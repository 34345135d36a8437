package jp.telvifen.cubism;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;

import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.ListSelectionModel;

import jp.telvifen.cubism.item.ArtMeshItem;
import jp.telvifen.cubism.item.ParamItem;
import jp.telvifen.cubism.selection.ObjectSelector;
import jp.telvifen.cubism.selection.SelectionTool;
import jp.telvifen.cubism.view.ViewPanel;
import jp.lanlanex.model3Dp.Model;
import jp.lanlanex.model3Dp.ModelUtil;
import jp.lanlanex.model3Dp.parts.PartsData;
import jp.lanlanex.model3Dp.parts.draw.data.IDrawData;
import jp.lanlanex.util.PropertyStore;

/**
 * The main area of the window: the model tree and the parameter list on the left, the view in
 * the middle, and on the right the palette (what is selected) above the layers (the draw data in
 * drawing order).
 */
public class Workspace extends JPanel
{
	final ViewPanel view = new ViewPanel();
	final Palette palette = new Palette();
	final Layers layers = new Layers();
	final Params params = new Params();
	final TreeSelector tree;

	Workspace(TreeSelector tree)
	{
		this.tree = tree;
		JTabbedPane left = new JTabbedPane();
		left.addTab("Tree", tree);
		left.addTab("Parameters", params);
		JSplitPane right = new JSplitPane(JSplitPane.VERTICAL_SPLIT, palette, layers);
		JSplitPane center = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, view, right);
		// Extra width goes to the view; the right panel keeps its width.
		center.setResizeWeight(1);
		JSplitPane main = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, left, center);
		left.setPreferredSize(new Dimension(220, 600));
		right.setPreferredSize(new Dimension(240, 600));
		view.setPreferredSize(new Dimension(700, 600));
		// 220 matches the preferred width given to the left tabs.
		PropertyStore.bindSplitPane("jp.telvifen.cubism.Workspace", "left", main, 220);
		setLayout(new BorderLayout());
		add(main, BorderLayout.CENTER);

		// The editor must exist here (see MainMenu.startup); a selection change only updates the
		// layers.
		editor().getObjectSelector().addSelectionListener((selector, type) -> layers.showSelection());
	}

	private static CubismEditor editor()
	{
		return MainMenu.context.getEditor();
	}

	/**
	 * Makes the draw data the selected object (and art mesh) of the editor, and shows the
	 * selection everywhere.
	 */
	static void selectDrawData(IDrawData data)
	{
		CubismEditor editor = editor();
		// Registered before the selection event below, so listeners already find the new art mesh.
		editor.getSelectionManager().register(ArtMeshItem.KEY, new ArtMeshItem(data));
		ObjectSelector selector = editor.getObjectSelector();
		// Clearing first leaves this draw data as the only selected object.
		selector.clear();
		selector.add(data.getDrawDataID());
		// The layers' listener marks its rows with its updating flag set, so this does not loop
		// back here.
		selector.fireSelectionChanged(0);
		CubismUpdater.refreshView();
		CubismUpdater.updatePalette(false);
	}

	public ViewPanel getView()
	{
		return view;
	}

	public Palette getPalette()
	{
		return palette;
	}

	public Layers getLayers()
	{
		return layers;
	}

	/** Reads the model into the tree, the parameter list and the layers again, and lays them out. */
	public void refreshLayout()
	{
		// The tree records the model it was built for, which setTree compares against.
		tree.refresh();
		params.refresh();
		layers.refresh();
		palette.refresh();
		revalidate();
		view.refresh();
	}

	/** Updates the tool panels (palette and layers) and the view's model. */
	public void refreshTools()
	{
		view.refreshAnimator();
		palette.refresh();
		layers.refresh();
	}

	public void repaintViews()
	{
		view.getTransform().repaint();
	}

	public void setPalette(ParamItem paramItem, ArtMeshItem meshItem)
	{
		palette.show(paramItem, meshItem);
	}

	/** Shows the layers of the model being edited (the selected parameter does not change them). */
	public void setLayers(ParamItem paramItem)
	{
		// The parameter is not used; the layers show the whole model.
		layers.refresh();
	}

	public void setParams(ParamItem paramItem)
	{
		params.showSelection(paramItem);
	}

	/** Shows the tree of the model being edited (the selected parameter does not change it). */
	public void setTree(ParamItem paramItem)
	{
		// Rebuilt only for another model, since a rebuild clears the tree's selection.
		if (tree.model != editor().getModel()) tree.refresh();
	}

	/** Shows the parameter in the palette, keeping the art mesh shown. */
	public void showPalette(ParamItem paramItem)
	{
		// The art mesh shown before is kept.
		palette.show(paramItem, palette.meshItem);
	}

	/** Shows what is selected: the parameter (id, range, default) and the art mesh (id, part, bounds). */
	public static class Palette extends JPanel
	{
		final JLabel paramLabel = new JLabel();
		final JLabel meshLabel = new JLabel();
		ParamItem paramItem;
		ArtMeshItem meshItem;

		Palette()
		{
			setLayout(new GridLayout(2, 1));
			add(paramLabel);
			add(meshLabel);
			setPreferredSize(new Dimension(240, 80));
			refresh();
		}

		void show(ParamItem paramItem, ArtMeshItem meshItem)
		{
			this.paramItem = paramItem;
			this.meshItem = meshItem;
			refresh();
		}

		/** Shows the items again (their model may have changed). */
		public void refresh()
		{
			if (paramItem == null) {
				paramLabel.setText("Parameter : -");
			} else {
				Model.ParamDef d = paramItem.getParamDef();
				// Each value is printed by %s, so its own string form appears between the
				// brackets.
				paramLabel.setText(String.format("Parameter : %s  [%s .. %s]  default %s", d.getId(), d.getMin(), d.getMax(),
						d.getDefaultValue()));
			}
			// Without a model the mesh line shows "-", even when a mesh item is still held.
			Model model = editor() != null ? editor().getModel() : null;
			if (meshItem == null || model == null) {
				meshLabel.setText("Art mesh : -");
			} else {
				PartsData parts = ModelUtil.getParts(model, meshItem.getDrawData().getDrawDataID());
				// When no part holds the draw data, the " @ part" suffix is left out.
				meshLabel.setText("Art mesh : " + meshItem + (parts != null ? " @ " + parts.getLocalName() : ""));
			}
		}
	}

	/** The draw data of the model in drawing order; selecting one selects it in the editor. */
	public static class Layers extends JPanel
	{
		final DefaultListModel<IDrawData> listModel = new DefaultListModel<IDrawData>();
		final JList<IDrawData> list = new JList<IDrawData>(listModel);
		boolean updating;

		Layers()
		{
			setLayout(new BorderLayout());
			add(new JScrollPane(list), BorderLayout.CENTER);
			list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			list.addListSelectionListener(e -> {
				// Ignores changes made from code, drags still in progress, and an emptied
				// selection.
				if (updating || e.getValueIsAdjusting() || list.getSelectedValue() == null) return;
				selectDrawData(list.getSelectedValue());
			});
		}

		/** Lists the draw data of the model being edited again. */
		public void refresh()
		{
			// Clearing the list fires selection changes, which the flag keeps from reaching the
			// editor.
			updating = true;
			try {
				listModel.clear();
				Model model = editor() != null ? editor().getModel() : null;
				if (model != null) {
					for (IDrawData d : model.getDrawContext().getDrawDataArray()) {
						listModel.addElement(d);
					}
				}
			} finally {
				updating = false;
			}
			// Called after the flag is reset; showSelection sets it again itself.
			showSelection();
		}

		/** Selects the rows of the objects selected in the editor. */
		void showSelection()
		{
			updating = true;
			try {
				list.clearSelection();
				ObjectSelector selector = editor().getObjectSelector();
				for (int i = 0; i < listModel.size(); i++) {
					// Under single selection each match replaces the previous one, so with several
					// objects selected only the last in drawing order stays selected.
					if (selector.isSelected(listModel.get(i).getDrawDataID())) list.addSelectionInterval(i, i);
				}
			} finally {
				updating = false;
			}
		}
	}

	/** The parameters of the model; selecting one makes it the selected parameter of the editor. */
	static class Params extends JPanel
	{
		final DefaultListModel<Model.ParamDef> listModel = new DefaultListModel<Model.ParamDef>();
		final JList<Model.ParamDef> list = new JList<Model.ParamDef>(listModel);
		boolean updating;

		Params()
		{
			setLayout(new BorderLayout());
			add(new JScrollPane(list), BorderLayout.CENTER);
			list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			list.addListSelectionListener(e -> {
				if (updating || e.getValueIsAdjusting() || list.getSelectedValue() == null) return;
				Model.ParamDef def = list.getSelectedValue();
				CubismEditor editor = editor();
				// The parameter is registered before the selection tool is told, and the palette
				// is updated last.
				editor.getSelectionManager().register(ParamItem.KEY, new ParamItem(def));
				((SelectionTool) editor.getSelectionManager().getSelector(SelectionTool.KEY)).select(def.getId());
				CubismUpdater.updatePalette(false);
			});
		}

		void refresh()
		{
			// Rebuilding does not restore the selected row; showSelection does that.
			updating = true;
			try {
				listModel.clear();
				Model model = editor() != null ? editor().getModel() : null;
				if (model != null) {
					for (Model.ParamDef d : model.getParamDefs()) {
						listModel.addElement(d);
					}
				}
			} finally {
				updating = false;
			}
		}

		void showSelection(ParamItem item)
		{
			updating = true;
			try {
				if (item == null) list.clearSelection();
				else list.setSelectedValue(item.getParamDef(), true);
			} finally {
				updating = false;
			}
		}
	}
}
