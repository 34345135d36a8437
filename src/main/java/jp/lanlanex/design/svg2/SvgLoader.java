/*
 * Loads an SVG from a URL. It parses the XML with JDOM, then builds an SvgGroup model from the
 * root element using this loader's own SvgContext. Progress is reported in two steps, parsing and
 * model building. A parse or I/O error is printed and yields null instead of a loader.
 */
package jp.lanlanex.design.svg2;

import java.io.IOException;
import java.io.StringReader;
import java.net.URL;

import jp.lanlanex.design.svg.node.SvgGroup;
import jp.lanlanex.design.svg.SvgEntityResolver;
import jp.lanlanex.framework.progress.ProgressMonitor;
import jp.lanlanex.framework.progress.ProgressMonitors;
import i18n.MeshDrawer;

import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.xml.sax.InputSource;

public class SvgLoader {
	SvgContext context = new SvgContext();
	SvgGroup model;

	public static SvgLoader load(URL url, ProgressMonitor progress){
		ProgressMonitor progress2 = ProgressMonitors.wrap( progress );
		progress2.start(2,MeshDrawer.get("DESI-0160"),false );
		SvgLoader loader = new SvgLoader();
		try {
			SAXBuilder builder = new SAXBuilder(false);
			// 外部の一般実体は読み込まない
			builder.setFeature( "http://xml.org/sax/features/external-general-entities" , false );
			// When the parent resolver finds nothing, an empty input is returned, so an unknown
			// DTD or entity reads as empty text instead of being opened from its system id.
			builder.setEntityResolver( new SvgEntityResolver(){
				@Override
				public InputSource resolveEntity( String name , String publicId , String baseURI , String systemId ) {
					InputSource source = super.resolveEntity( name , publicId , baseURI , systemId );
					return source != null ? source : new InputSource( new StringReader( "" ) );
				}
			});
			Document doc = builder.build( url.openStream() );
			progress2.advance(1);
			loader.parse( doc );
			progress2.advance(1);
			return loader;
		} catch (JDOMException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			// Runs on success and on failure, so the monitor is always closed.
			progress2.finish();
		}
		// Reached only after one of the caught exceptions.
		return null;
	}
	void parse(Document doc){
		parseDocument( doc , context );
	}
	void parseDocument( Document doc , SvgContext context ){
		model = SvgGroup.parse( doc.getRootElement() , context );
	}
	
	public SvgGroup  getModel(){
		return model;
	}
}
