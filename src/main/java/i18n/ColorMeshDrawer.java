/*
 * Loads translation tables from text resources read as UTF-8 through UtURL: a base file
 * resPath.txt and a language file resPath_<lang>.txt. loadTable parses both files joined, base
 * first, into key/value pairs, so a key in the language file replaces the base entry.
 * loadLocalized returns one whole file instead, preferring the language file. A null or "en"
 * language reads only the base file.
 */
package i18n;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;

import jp.lanlanex.util.UtURL;
import res.ResourceBase;

public class ColorMeshDrawer
{
    public static HashMap<String,String> loadTable(ResourceBase core, String resPath) {
        return parseTable(core, resPath);
    }

    static HashMap<String,String> parseTable(ResourceBase core, String resPath) {
        HashMap<String, String> table = new HashMap<>();
        
        try{
            // Language code of the JVM's default locale, for example "ja".
            String list = loadMerged(core, resPath, Locale.getDefault().getLanguage());
            String[] e = list.split("\n");
            
            for (int i = 0; i < e.length; i++) {
                String el = e[i];
                // The key ends at the first '=': "a=b=c" gives key "a" and value "b=c". Lines with
                // no '=', or starting with one, are skipped.
                int p = el.indexOf('=');
                if (p > 0) {
                    String k = el.substring(0,p);
                    String v = el.substring(p+1);
                    
                    v = unescapeNewlines(v);
                    // Later lines overwrite earlier ones, so language-file entries win over base
                    // entries.
                    table.put(k, v);
               }
            }
        }
        catch(Exception e) {
            // On any failure the entries parsed so far are still returned.
            e.printStackTrace();
        }
        
        return table;
    }

    /**
     * The localized text (see loadLocalized), or "" when neither file is found.
     */
    public static String loadText(ResourceBase core, String resPath, String lang) {
        String r = loadLocalized(core, resPath, lang);
        return r == null ? "" : r;
    }

    public static String loadLocalized(ResourceBase core, String resPath, String lang)
    {
        String r = null;
        
        try{
            if(lang != null && !"en".equals(lang))
            {
                URL url = UtURL.getResource(core, String.format("%s_%s.txt",resPath,lang));
                if(url!=null) {
                    r = UtURL.readText(url, "UTF-8");
                }
            }
        }
        catch(IOException e){
            System.out.printf("failed to open lang(%s) @@I18N\n", lang);
            e.printStackTrace();
        }
        // Falls back to the base file when the language file is absent, failed to read, or was
        // skipped.
        if(r == null) {
            try{
                URL url = UtURL.getResource(core, String.format("%s.txt",resPath));
                if(url!=null) {
                r = UtURL.readText(url, "UTF-8");
                }
            }
            catch(IOException e){
                e.printStackTrace();
            }
        }
        
        // Checked only with assertions enabled; otherwise null is returned when neither file
        // exists.
        assert(r != null);
        return r;
    }
    
    public static String loadMerged(ResourceBase core, String resPath, String lang)
    {
        String r = "";
        
        try{
            URL url = UtURL.getResource(core, String.format("%s.txt",resPath));
            if(url!=null) {
                // A missing file adds nothing, so with neither file the result is "".
                r += UtURL.readText(url, "UTF-8");
            }
        }
        catch(IOException e){
            System.out.printf("failed to open default lang @@I18N\n");
        }
        
        try{
            if(lang != null && !"en".equals(lang))
            {
                URL url = UtURL.getResource(core, String.format("%s_%s.txt",resPath,lang));
                if(url!=null) {
                    String s = UtURL.readText(url, "UTF-8");
                    r += s;
                }
            }
        }
        catch(IOException e){
            System.out.printf("failed to open lang(%s) @@I18N\n", lang);
            e.printStackTrace();
        }
            
        return r;
    }
    
    private static String unescapeNewlines(String src) {
        // Regex for a backslash followed by n, so the two characters \n written in a file become a
        // real newline.
        String regex = "\\\\n";
        String replacement = "\n";
        
        return src.replaceAll(regex, replacement);
    }
}
