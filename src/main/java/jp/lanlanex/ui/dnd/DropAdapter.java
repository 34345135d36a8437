package jp.lanlanex.ui.dnd;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * A drop target listener that takes dropped files and dropped text (copying) and hands them to
 * dropFiles and dropText. Files are preferred when a drop offers both. Install it with
 * {@code new DropTarget(component, adapter)}.
 */
public abstract class DropAdapter extends DropTargetAdapter
{
	public DropAdapter()
	{
	}

	/** Called with the dropped files. */
	public abstract void dropFiles(File[] files);

	/** Called with dropped text (which may be a list of URIs from a file manager). */
	public abstract void dropText(String text);

	@Override
	public void dragEnter(DropTargetDragEvent e)
	{
		// Only checks which flavours are offered; whether the data can be read is found out at
		// drop.
		if (e.isDataFlavorSupported(DataFlavor.javaFileListFlavor) || e.isDataFlavorSupported(DataFlavor.stringFlavor)) {
			// Copy only, so the drag source keeps what was dragged.
			e.acceptDrag(DnDConstants.ACTION_COPY);
		} else {
			e.rejectDrag();
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public void drop(DropTargetDropEvent e)
	{
		Transferable t = e.getTransferable();
		try {
			// Files are tested first, so a drop offering both goes to dropFiles.
			if (t.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
				// The drop must be accepted before getTransferData, or the data may not be
				// available.
				e.acceptDrop(DnDConstants.ACTION_COPY);
				List<File> files = (List<File>) t.getTransferData(DataFlavor.javaFileListFlavor);
				dropFiles(files.toArray(new File[files.size()]));
				e.dropComplete(true);
			} else if (t.isDataFlavorSupported(DataFlavor.stringFlavor)) {
				e.acceptDrop(DnDConstants.ACTION_COPY);
				dropText((String) t.getTransferData(DataFlavor.stringFlavor));
				e.dropComplete(true);
			} else {
				e.rejectDrop();
			}
		} catch (UnsupportedFlavorException | IOException ex) {
			// A failed read is logged and the drop reported as failed; no handler is called.
			ex.printStackTrace();
			e.dropComplete(false);
		}
	}
}
