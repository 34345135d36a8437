/*
 * Shows the readable JavaBean properties of one object as rows in a two-column name and value
 * table. showProperties introspects the target's class, calls each property's getter, and replaces
 * the whole table model in one step. A static instance slot, filled by DebugFrame, lets other code
 * reach the visible panel.
 */
package jp.lanlanex.framework.debug;

import java.awt.BorderLayout;
import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import jp.lanlanex.util.PropertyStore;

/**
 * オブジェクトのプロパティを表示するためのパネル。
 */
public class PropertyViewer extends JPanel {
	/** 列名 */
	static String[] columnNames = { "name", "value" };

	DefaultTableModel tableModel = new DefaultTableModel();

	JTable table = new JTable(tableModel);

	JScrollPane scrollPane = new JScrollPane(table);

	Object target;

	/** instance */
	static PropertyViewer instance;

	public static PropertyViewer getInstance() {
		return instance;
	}

	public static void setInstance(PropertyViewer _instance) {
		instance = _instance;
	}

	public PropertyViewer() {
		initLayout();
	}

	private void initLayout() {
		PropertyStore.register("jp.lanlanex.framework.debug.PropertyViewer", "COLUMN", table);
		setLayout(new BorderLayout());
		add(scrollPane, BorderLayout.CENTER);
	}

	/**
	 * 指定オブジェクトの各プロパティを読み込み、プロパティテーブルの行を設定する。
	 * 
	 * @param _target
	 *            表示対象のオブジェクト
	 */
	public void showProperties(Object _target) {
		try {
			target = _target;
			Object[][] properties;
			if (target != null) {
				BeanInfo beanInfo = Introspector.getBeanInfo(target.getClass());
				PropertyDescriptor[] pds = beanInfo.getPropertyDescriptors();
				properties = new Object[pds.length][2];
				for (int i = 0; i < pds.length; i++) {
					String name = pds[i].getDisplayName();
					properties[i][0] = name;
					Method getter = pds[i].getReadMethod();
					try {
						// A property with no getter shows as an empty string. Passing null to
						// invoke means the getter is called with no arguments.
						Object val = getter == null ? "" : getter.invoke(target, null);
						properties[i][1] = val;
					} catch (InvocationTargetException ex) {
						// Only this row gets a marker when a getter throws. Any other exception
						// aborts the update and leaves the previous rows in place, because
						// setDataVector runs after the loop.
						properties[i][1] = "#InvocationTargetException#";
					}
				}
			} else {
				// A null target clears the table.
				properties = new Object[0][2];
			}

			tableModel.setDataVector(properties, columnNames);
		} catch (Exception ex) {
			ex.printStackTrace();
			return;
		}
	}
}
