/*
 * Provides one shared debug window, created lazily by open() only while DebugFlags is enabled. It
 * holds a desktop pane with three internal frames: a component tree, a property viewer, and the
 * object viewer built by DebugContext. Building the frames also publishes this window's
 * PropertyViewer as PropertyViewer's static instance, so other code can send it targets. Each
 * frame is registered with PropertyStore under its own key together with four position and size
 * numbers.
 */
package jp.lanlanex.framework.debug;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JDesktopPane;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;

import jp.lanlanex.framework.debug.inspect.DebugContext;
import jp.lanlanex.util.DebugFlags;
import jp.lanlanex.util.PropertyStore;
import jp.lanlanex.util.SwingUtil;

/**
 * タイトル : class DebugFrame<br>
 * 説明 : 各種デバッグ用ツールを辿ることができるフレーム。
 */
public class DebugFrame extends JFrame {
	// デバッグ用フレームで直接参照するもの
	JDesktopPane desktop = new JDesktopPane();

	PropertyViewer propertyViewer = new PropertyViewer();

	ComponentTreePanel componentTree = new ComponentTreePanel();

	/**
	 * Shared with the rest of the debug code through DebugContext's singleton.
	 */
	DebugContext debugContext = DebugContext.getInstance();

	/**
	 * デバッグ・フレームは１つで、すべてはここから辿ることが出来る。
	 */
	static DebugFrame instance;

	/**
	 * このフレームをリクエストに応じて必要に応じて生成表示する。
	 */
	public static void open() {
		try {
			if (!DebugFlags.isEnabled()) {
				return;
			}
			// Built and centred only once. Later calls just show the same window again.
			if (instance == null) {
				instance = DebugFrame.create(null);
				PropertyStore.register("jp.lanlanex.framework.debug.DebugFrame", "DebugDialog_bounds2", instance);
				SwingUtil.center(instance);
			}
			instance.setVisible(true);
		} catch (Throwable ex) {
			// Catching Throwable means a failure here only prints and never reaches the caller.
			ex.printStackTrace();
		}
	}

	private DebugFrame() {
		buildFrames();
	}

	/**
	 * デバッグ・ツールを表示する内部フレームをすべて作成して割り当てる。
	 */
	private void buildFrames() {
		setTitle("Debug Frame");

		desktop.setName("debug desktop");

		// 1st. Component Tree frame
		JInternalFrame frame = new JInternalFrame("Component Tree");
		PropertyStore.register("jp.lanlanex.framework.debug.DebugFrame", "CompTreeFrame", frame, 0, 0, 250, 300);
		configureFrame(frame);
		frame.getContentPane().add(componentTree);

		// 2nd. Property Frame
		JInternalFrame frame1 = new JInternalFrame("Property Viewer");
		PropertyStore.register("jp.lanlanex.framework.debug.DebugFrame", "PropertyFrame", frame1, 20, 20, 250, 100);
		configureFrame(frame1);
		frame1.getContentPane().add(propertyViewer);

		// 3rd. Object Viewer frame
		JInternalFrame frame2 = new JInternalFrame("Object Viewer");
		PropertyStore.register("jp.lanlanex.framework.debug.DebugFrame", "ObjectViewer", frame2, 40, 40, 250, 100);
		configureFrame(frame2);
		frame2.getContentPane().add(debugContext.buildViewer());

		// Makes PropertyViewer.getInstance return this panel, so callers elsewhere can feed it
		// objects.
		PropertyViewer.setInstance(propertyViewer);

		desktop.add(frame);
		desktop.add(frame1);
		desktop.add(frame2);

		// show!!!!!!!!!
		frame.setVisible(true);
		frame1.setVisible(true);
		frame2.setVisible(true);
		getContentPane().add(desktop, BorderLayout.CENTER);
	}

	public void configureFrame(JInternalFrame frame) {
		frame.setResizable(true);
		frame.setClosable(true);
		frame.setIconifiable(true);
		frame.setMaximizable(true);
	}

	/**
	 * メインウィンドウに貼り付けるためのデバッグ表示領域を生成する。
	 * 
	 * @param mainForm : null 可
	 */
	public static DebugFrame create(Component mainForm) {
		// Ignores mainForm and always returns a new frame.
		return new DebugFrame();
	}
}
