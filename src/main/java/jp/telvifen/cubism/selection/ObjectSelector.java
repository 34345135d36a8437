package jp.telvifen.cubism.selection;

import java.util.ArrayList;
import java.util.List;

import jp.lanlanex.model3Dp.IDa;

/**
 * The selected objects (base data and draw data, by id) of the model, registered in the editor's
 * selection manager under KEY. Changes are told to the listeners by fireSelectionChanged.
 */
public class ObjectSelector
{
	public static final String KEY = "jp.telvifen.cubism.selection.ObjectSelector";

	/** Told when the selection changed; type is the value passed to fireSelectionChanged. */
	public interface SelectionListener
	{
		void selectionChanged(ObjectSelector selector, int type);
	}

	final ArrayList<IDa> selected = new ArrayList<IDa>();
	final ArrayList<SelectionListener> listeners = new ArrayList<SelectionListener>();

	/**
	 * Listeners are not told; call fireSelectionChanged after changing the selection.
	 */
	public void clear()
	{
		selected.clear();
	}

	/** Adds the object at the end of the selection (moving it there when already selected). */
	public void add(IDa id)
	{
		// Removing first keeps each id once, with the last added at the end.
		selected.remove(id);
		selected.add(id);
	}

	public boolean isSelected(IDa id)
	{
		return selected.contains(id);
	}

	public List<IDa> getSelected()
	{
		// A copy: changing it does not change the selection.
		return new ArrayList<IDa>(selected);
	}

	public void addSelectionListener(SelectionListener l)
	{
		listeners.add(l);
	}

	public void removeSelectionListener(SelectionListener l)
	{
		listeners.remove(l);
	}

	public void fireSelectionChanged(int type)
	{
		// Iterates over a copy, so a listener may add or remove listeners while being told.
		for (SelectionListener l : new ArrayList<SelectionListener>(listeners)) {
			l.selectionChanged(this, type);
		}
	}

	@Override
	public String toString()
	{
		return "ObjectSelector " + selected;
	}
}
