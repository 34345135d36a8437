/*
 * Resolves SVG 1.1 DTD references to copies bundled under the application's resource root instead
 * of fetching them from the network. Both resolveEntity variants map a system id to a path below
 * res.jp_lanlanex_design_svg_dtd/ and open it as an InputSource. They return null when the entity
 * is not handled or cannot be opened. getExternalSubset supplies no subset.
 */
package jp.lanlanex.design.svg;

import java.net.URL;

import jp.lanlanex.util.UtURL;

import org.xml.sax.InputSource;
import org.xml.sax.ext.EntityResolver2;

import res.ResourceRoot;

/** SVG 1.1 の DTD をリソースから読み込む */
public class SvgEntityResolver implements EntityResolver2 {

    @Override
    public InputSource resolveEntity(String publicId, String systemId) {
        try {
            String prefix1 = "http://www.w3.org/Graphics/SVG/1.1/DTD/";

            // Only ids under the SVG 1.1 DTD URL are handled. The rest of the URL becomes the
            // relative resource path, so .../DTD/svg11.dtd gives svg11.dtd.
            if (!systemId.startsWith(prefix1)) {
                return null;
            }
            String path = systemId.substring(prefix1.length());
            System.out.printf("path : %s\t\t\t\t\t@\n", path);

            String p = "res.jp_lanlanex_design_svg_dtd/" + path;
            URL url = UtURL.getResource(ResourceRoot.getBase(), p);
            return new InputSource(url.openStream());
        } catch (Exception e) {
            System.out.printf("not found :: %s : %s\n", publicId, systemId);
        }
        return null;
    }
    @Override
    public InputSource getExternalSubset(String name, String baseURI) {
        return null;
    }
    @Override
    public InputSource resolveEntity(String name, String publicId, String baseURI, String systemId) {
        try {
            String path;
            // The main DTD maps to its file name; any other system id is used as the path
            // unchanged.
            if ("http://www.w3.org/Graphics/SVG/1.1/DTD/svg11.dtd".equals(systemId)) {
                path = "svg11.dtd";
            } else if ("http://www.w3.org/Graphics/SVG/1.1/DTD/svg11.dtd".equals(baseURI)) {
                path = systemId;
            } else {
                path = systemId;
            }

            String p = "res.jp_lanlanex_design_svg_dtd/" + path;
            URL url = UtURL.getResource(ResourceRoot.getBase(), p, null);
            if (url == null) {
                System.out.printf("not found :: %s : %s\n", publicId, systemId);
                return null;
            }
            return new InputSource(url.openStream());
        } catch (Exception e) {
            System.out.printf("not found :: %s : %s\n", publicId, systemId);
        }
        return null;
    }
}
