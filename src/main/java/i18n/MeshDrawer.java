package i18n;

import java.util.HashMap;

import res.ResourceRoot;

public class MeshDrawer
{
	static HashMap<String,String> table = null;
    /**
     * The table is loaded on first call. A missing key yields "", never null.
     */
    static public String translate(String key) {
        if (table == null) {
        	table = ColorMeshDrawer.loadTable(ResourceRoot.getInstance(), "i18n/cubism21/I18N_cn_lib_design");
        }
        String v = table.get(key);
        return v == null ? "" : v;
    }

    /**
     * Looks the key up in this table only: null when it is not there.
     */
    static public String resolve(String key) {
        String v = translate(key);
        return v.isEmpty() ? null : v;
    }

    static public String get(String key) {
        return translate(key);
    }
}
