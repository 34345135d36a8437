package jp.lanlanex.ui.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

/**
 * Lays components out in rows whose columns are given by a spec such as
 * {@code "20,[70],10,[250],20"}: a plain number is a gap of that many pixels, a bracketed number a
 * cell of that width, and a bracketed percentage ({@code "[100%]"}) a cell taking that share of
 * the width left over by the fixed parts. Components fill the cells of the current row in the
 * order they are added; {@link #nextRow()} starts a new row, which keeps the spec last set.
 */
public class GridSpecLayout implements LayoutManager2
{
	/** Space between rows. */
	static final int ROW_GAP = 4;

	static class Row {
		final String[] spec;
		final List<Component> cells = new ArrayList<>();
		Row(String[] spec) { this.spec = spec; }
	}

	private String[] spec = new String[] { "[100%]" };
	private final List<Row> rows = new ArrayList<>();
	/**
	 * Finds a component's row on removal without searching. Components are matched by identity.
	 */
	private final IdentityHashMap<Component, Row> rowOf = new IdentityHashMap<>();
	private boolean newRow = true;
	private int minRowHeight = 0;

	/** Sets the column spec of the rows started from now on. */
	public void setColumns(String columns)
	{
		// Spaces are removed, so only commas separate tokens. Rows already started keep their old
		// array.
		spec = columns.replace(" ", "").split(",");
	}

	public void nextRow()
	{
		newRow = true;
	}

	/** The least height of a row, in pixels. */
	public void setMinRows(int height)
	{
		minRowHeight = height;
	}

	@Override
	public void addLayoutComponent(Component comp, Object constraints)
	{
		Row row;
		// A new row starts after nextRow(), on the first component, or when the last row has no
		// free cell.
		if (newRow || rows.isEmpty() || rows.get(rows.size() - 1).cells.size() >= cellCount(rows.get(rows.size() - 1).spec)) {
			row = new Row(spec);
			rows.add(row);
			newRow = false;
		} else {
			row = rows.get(rows.size() - 1);
		}
		row.cells.add(comp);
		rowOf.put(comp, row);
	}

	@Override
	public void addLayoutComponent(String name, Component comp)
	{
		addLayoutComponent(comp, null);
	}

	@Override
	public void removeLayoutComponent(Component comp)
	{
		Row row = rowOf.remove(comp);
		if (row != null) row.cells.remove(comp);
	}

	private static int cellCount(String[] spec)
	{
		int n = 0;
		// Only bracketed tokens are cells; plain numbers are gaps.
		for (String s : spec) if (s.startsWith("[")) n++;
		return n;
	}

	private static boolean isPercent(String s)
	{
		return s.endsWith("%]");
	}

	private static int number(String s)
	{
		// Strips brackets and the percent sign: "[70]" gives 70 and "[50%]" gives 50.
		return Integer.parseInt(s.replaceAll("[\\[\\]%]", ""));
	}

	private int rowHeight(Row row, boolean preferred)
	{
		// No row is lower than minRowHeight, even when all its components are hidden.
		int h = minRowHeight;
		for (Component c : row.cells) {
			if (!c.isVisible()) continue;
			h = Math.max(h, (preferred ? c.getPreferredSize() : c.getMinimumSize()).height);
		}
		return h;
	}

	/**
	 * Here a percent cell adds its component's width rather than a share of the rest. An empty
	 * percent cell adds nothing.
	 */
	private Dimension size(Container parent, boolean preferred)
	{
		int w = 0, h = 0;
		for (Row row : rows) {
			int rw = 0, cell = 0;
			for (String s : row.spec) {
				if (!s.startsWith("[")) { rw += number(s); continue; }
				Component c = cell < row.cells.size() ? row.cells.get(cell) : null;
				cell++;
				if (isPercent(s)) {
					if (c != null) rw += (preferred ? c.getPreferredSize() : c.getMinimumSize()).width;
				} else {
					rw += number(s);
				}
			}
			w = Math.max(w, rw);
			// ROW_GAP goes only between rows: three rows 20 high give 20 + 24 + 24 = 68.
			h += rowHeight(row, preferred) + (h > 0 ? ROW_GAP : 0);
		}
		Insets in = parent.getInsets();
		return new Dimension(w + in.left + in.right, h + in.top + in.bottom);
	}

	@Override
	public Dimension preferredLayoutSize(Container parent)
	{
		return size(parent, true);
	}

	@Override
	public Dimension minimumLayoutSize(Container parent)
	{
		return size(parent, false);
	}

	@Override
	public Dimension maximumLayoutSize(Container target)
	{
		return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
	}

	@Override
	public void layoutContainer(Container parent)
	{
		Insets in = parent.getInsets();
		int width = parent.getWidth() - in.left - in.right;
		int y = in.top;
		for (Row row : rows) {
			int fixed = 0;
			// Gaps and fixed cells both count as fixed. For example, width 400 and
			// "20,[70],10,[50%]" give fixed 100, rest 300 and a percent cell of 150.
			for (String s : row.spec) if (!isPercent(s)) fixed += number(s);
			int rest = Math.max(0, width - fixed);
			int h = rowHeight(row, true);
			int x = in.left, cell = 0;
			for (String s : row.spec) {
				int cw = isPercent(s) ? rest * number(s) / 100 : number(s);
				if (s.startsWith("[")) {
					// A cell without a component still moves x on by its width.
					if (cell < row.cells.size()) row.cells.get(cell).setBounds(x, y, cw, h);
					cell++;
				}
				x += cw;
			}
			y += h + ROW_GAP;
		}
	}

	@Override
	public float getLayoutAlignmentX(Container target)
	{
		return 0.5f;
	}

	@Override
	public float getLayoutAlignmentY(Container target)
	{
		return 0.5f;
	}

	@Override
	public void invalidateLayout(Container target)
	{
	}
}
