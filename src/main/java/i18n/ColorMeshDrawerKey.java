/*
 * Resolves UI texts by key, first from this class's own table and then through other i18n classes,
 * and by row index from per-language rows. Each table is loaded on first use and kept in a static
 * field.
 */
package i18n;

import java.util.HashMap;
import java.util.Locale;

import jp.lanlanex.util.DebugFlags;
import res.CubismRes;

public class ColorMeshDrawerKey
{
  static HashMap<String,String> table = null;

  static public String tr2(String key)
  {
    {
      // Loaded once on the first call and reused afterwards.
      if (table == null) {
        table = ColorMeshDrawer.loadTable(CubismRes.getInstance(), "i18n/cubism21/I18N_cn_cubism_proto");
      }
      String v = table.get(key);
      if (v != null)
        return v;
    }
    
    String v = null;
    // Keys missing from the own table go to Messages.translate; each later lookup runs only while
    // v is still null.
    if (v == null)
      v = Messages.translate(key);
    if (v == null)
      v = MeshDrawer.translate(key);
    if (v == null)
      v = ImageTranslator.translate(key);
    if (v == null)
      v = MovieTranslator.translate(key);
    if (v == null)
      v = DrawerKey.translate(key);
    // An unresolved key throws in debug mode and yields "" otherwise.
    if (v == null && DebugFlags.isDebug()) throw new RuntimeException("text not found : tr("+key+")");
    return v == null ? "" : v;
  }
  
  /**
   * Column used in ColorMeshDrawerPool rows: ja 1, zh 2, ko 3, any other language 0. Detected
   * once, on the first trIndexed call.
   */
  static int langIndex = -1; // not yet detected
  static void detectLanguage() {
      String lang = Locale.getDefault().getLanguage();
      if ("ja".equals(lang)) {
          langIndex = 1;
      }
      else if ("zh".equals(lang)) {
          langIndex = 2;
      }
      else if ("ko".equals(lang)) {
          langIndex = 3;
      }
      else{
          // base language column
          langIndex = 0;
      }
  }
  
  /**
   * Looks up a text by row index in the column of the current language.
   */
  static public String trIndexed(int index)
  {
      if (langIndex < 0) {
          detectLanguage();
      }
      
      String v = null;
      if (v == null) {
          // An index past the last row throws instead of reading the rows.
          if(index >= ColorMeshDrawerPool.rows.length){
              throw new RuntimeException("illegal state _ trx("+index+") not supported.");
          }
          String[] r = ColorMeshDrawerPool.rows[index];
          // A row with no entry for this language falls back to column 0 and logs to stderr.
          if(langIndex < r.length)
          {
              v = r[langIndex];
          }
          else{
              System.err.printf("not supported lang[%d] for trx(%d)\t\t\t\t\t@@I18N_cn_cubism_proto\n", langIndex, index);
              v = r[0]; // 基本言語
          }
      }

    return v;
  }

  /**
   * Looks the key up in this class's own table only: null when it is not there.
   */
  static public String resolve(String key)
  {
    if (table == null) {
      table = ColorMeshDrawer.loadTable(CubismRes.getInstance(), "i18n/cubism21/I18N_cn_cubism_proto");
    }
    return table.get(key);
  }

  /**
   * get, getString and getText are the same lookup as tr2.
   */
  static public String get(String key)
  {
    return tr2(key);
  }

  static public String getString(String key)
  {
    return tr2(key);
  }

  static public String getText(String key)
  {
    return tr2(key);
  }
}
