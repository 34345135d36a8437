/*
 * Swing panel that hosts a Renderer and supplies its editor context.
 */
package jp.lanlanex.app;

import javax.swing.JPanel;

public interface ViewHost {
    public EditorContext getContext();

    public JPanel getPanel();

    public void attach(Renderer renderer);
}
