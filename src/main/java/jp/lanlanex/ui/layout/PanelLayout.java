package jp.lanlanex.ui.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Stacks the panel's components from top to bottom, each at its preferred height and the full
 * width of the panel.
 */
public class PanelLayout implements LayoutManager
{
	/**
	 * No state is kept; components are read from the parent on each call.
	 */
	@Override
	public void addLayoutComponent(String name, Component comp)
	{
	}

	@Override
	public void removeLayoutComponent(Component comp)
	{
	}

	/**
	 * Takes the widest and the sum of the heights of visible components, with no gaps between
	 * them.
	 */
	private Dimension size(Container parent, boolean preferred)
	{
		int w = 0, h = 0;
		for (Component c : parent.getComponents()) {
			if (!c.isVisible()) continue;
			Dimension d = preferred ? c.getPreferredSize() : c.getMinimumSize();
			w = Math.max(w, d.width);
			h += d.height;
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
	public void layoutContainer(Container parent)
	{
		Insets in = parent.getInsets();
		int w = parent.getWidth() - in.left - in.right;
		int y = in.top;
		for (Component c : parent.getComponents()) {
			if (!c.isVisible()) continue;
			// Rows always use the preferred height, even when less space exists, so the last rows
			// can reach past the bottom.
			int h = c.getPreferredSize().height;
			c.setBounds(in.left, y, w, h);
			y += h;
		}
	}
}
