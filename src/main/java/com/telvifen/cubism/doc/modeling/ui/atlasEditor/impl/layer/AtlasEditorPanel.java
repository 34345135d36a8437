package com.telvifen.cubism.doc.modeling.ui.atlasEditor.impl.layer;

import javax.swing.JPanel;
import javax.swing.event.EventListenerList;

import com.telvifen.cubism.doc.modeling.ui.atlasEditor.impl.layer.event.LayerEvent;
import com.telvifen.cubism.doc.modeling.ui.atlasEditor.impl.layer.event.LayerListener;
import com.telvifen.cubism.doc.modeling.ui.atlasEditor.impl.layer.event.StructureEvent;
import com.telvifen.cubism.doc.modeling.ui.atlasEditor.impl.layer.event.StructureListener;

/**
 * The layer panel of the atlas editor. It tells its listeners when a layer was updated
 * (LayerEvent) and when the layer hierarchy changed (StructureEvent).
 */
public class AtlasEditorPanel extends JPanel
{
	/**
	 * One list holds both kinds of listener, keyed by class, so each fire method reaches only its
	 * own kind.
	 */
	private final EventListenerList layerListeners = new EventListenerList();

	public void addLayerListener(LayerListener l)
	{
		layerListeners.add(LayerListener.class, l);
	}

	public void addStructureListener(StructureListener l)
	{
		layerListeners.add(StructureListener.class, l);
	}

	/** Tells the layer listeners that a layer was updated; the flag is passed on in the event. */
	public void fireLayerUpdated(boolean flag)
	{
		LayerEvent e = new LayerEvent(this, flag);
		// Iterates over an array copy, so listeners added or removed while firing do not change
		// this round. All of them get the same event object.
		for (LayerListener l : layerListeners.getListeners(LayerListener.class)) {
			l.layerUpdated(e);
		}
	}

	/** Tells the structure listeners that the layer hierarchy changed. */
	public void fireStructureChanged()
	{
		StructureEvent e = new StructureEvent(this);
		for (StructureListener l : layerListeners.getListeners(StructureListener.class)) {
			l.structureChanged(e);
		}
	}
}
