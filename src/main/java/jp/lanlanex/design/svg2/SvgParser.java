/*
 * Static helpers that turn SVG XML into model objects. parseChildren sends each child element, by
 * tag name, to the matching node parser, numbers the result and registers its id in the context.
 * parseTransform and parseStyle read transform and style attribute text, and parsePaint resolves
 * colors from hex, url(#id) references or named colors. parsePathData splits path data into
 * numbers and command letters. Most bad input is reported as a context message or a printed stack
 * trace rather than thrown.
 */
package jp.lanlanex.design.svg2;

import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.Iterator;

import jp.lanlanex.design.svg.node.SvgCircle;
import jp.lanlanex.design.svg.node.SvgDefs;
import jp.lanlanex.design.svg.node.SvgEllipse;
import jp.lanlanex.design.svg.node.SvgGroup;
import jp.lanlanex.design.svg.node.SvgLine;
import jp.lanlanex.design.svg.node.SvgPath;
import jp.lanlanex.design.svg.node.SvgPolygon;
import jp.lanlanex.design.svg.node.SvgPolyline;
import jp.lanlanex.design.svg.node.SvgRect;
import jp.lanlanex.design.gradient.ColorSource;
import jp.lanlanex.design.gradient.ConstantColorSource;
import jp.lanlanex.design.gradient.GradientColor;
import jp.lanlanex.graphics.color.NamedColors;
import jp.lanlanex.util.MathUtil;
import i18n.MeshDrawer;

import org.jdom.Element;

public class SvgParser {
	public static void parseChildren( Element ele , SvgContext context , ArrayList<Node2> svgNodes ){
		for( Iterator it = ele.getChildren().iterator() ; it.hasNext() ; ){
			Element node = (Element)it.next();
			
			Node2 svgNode = null;
			// Interning lets the tag name be compared with == against the literals below. Tags not
			// listed leave svgNode null and are skipped.
			String h = node.getName().intern();
			if ( h == "path" ){
				svgNode = SvgPath.parse( node , context );
				
			}else if ( h == "ellipse" ){
				svgNode = SvgEllipse.parse( node , context );
			}else if ( h == "circle" ){
				svgNode = SvgCircle.parse( node , context );
			}else if ( h == "polygon" ){
				svgNode = SvgPolygon.parse( node , context );
			}else if ( h == "polyline" ){
				svgNode = SvgPolyline.parse( node , context );
			}else if ( h == "line" ){
				svgNode = SvgLine.parse( node , context );
			}else if ( h == "rect" ){
				svgNode = SvgRect.parse( node , context );
	
			}else if ( h == "g" ){
				svgNode = SvgGroup.parse( node , context );
			}else if ( h == "defs" ){
				svgNode = SvgDefs.parse( node , context );
			}else if ( h == "linearGradient" ){
				svgNode = GradientColor.parse( node , context );
			}
			if ( svgNode != null ){
				svgNodes.add( svgNode );
				// The counter lives in the shared context, so indices keep rising across every
				// parseChildren call during one load.
				svgNode.setIndex(context.nextIndex ++);

				String id = node.getAttributeValue("id");
				// parsePaint looks ids up at the moment it runs, so a url(#id) paint can only find
				// elements registered before it; a later element with the same id replaces the
				// earlier entry.
				if( id != null ){
					context.addReference( id , svgNode );
				}				
			}
		}
	}
	
	/**
	 * Returns null for a missing attribute. The text is split at each ')' into pieces such as
	 * "translate(10,20" and " rotate(45", and each piece is applied in order to one transform. A
	 * piece without exactly one '(' adds a message and returns the transform built so far.
	 */
	public static AffineTransform parseTransform( String str , SvgContext context ){
		if ( str == null )return null;
		AffineTransform trns = new AffineTransform();

		
		String[] modifiers = str.split("\\)");
		for ( int i = 0 ; i < modifiers.length ; i++ ){
			try{
				String[] langParam = modifiers[i].split("\\(");
				if ( langParam.length != 2 ){
					context.addMessage( MeshDrawer.get("DESI-0161") + str );
					return trns;
				}
				String lang = langParam[0].trim().intern();
				// Runs of separators count as one, so "10, 20" yields two parameters.
				String[] param = langParam[1].trim().split("[, \t]+");
	
				if ( lang == "rotate" ){
					if ( param.length == 1 ){
						// SVG angles are in degrees; the three-value form rotates about the point
						// (x, y).
						trns.rotate( toDouble( param[0] ) * MathUtil.DEG_TO_RAD );
					}else if ( param.length == 3 ){
						double x = toDouble( param[1] );
						double y = toDouble( param[2] );
						trns.rotate( toDouble( param[0] ) * MathUtil.DEG_TO_RAD , x , y );
					}
				}else if ( lang == "translate" ){
					if ( param.length == 1 ){
						// One value means a horizontal shift only, with y set to 0.
						trns.translate( toDouble( param[0] ) , 0 );
					}else if ( param.length == 2 ){
						trns.translate( toDouble( param[0] ) , toDouble( param[1] ) );
					}
				}else if ( lang == "scale" ){
					if ( param.length == 1 ){
						double t = toDouble( param[0] );
						trns.scale( t , t );
					}else if ( param.length == 2 ){
						trns.scale( toDouble( param[0] ) , toDouble( param[1] ) );
					}
				}else if ( lang == "matrix" ){
					if ( param.length == 6 ){
						// SVG matrix(a b c d e f) maps directly onto AffineTransform(m00, m10,
						// m01, m11, m02, m12), which takes its six values in the same order.
						double[] matrix = new double[]{toDouble( param[0] ) , toDouble( param[1] ) ,toDouble( param[2] ) ,toDouble( param[3] ) ,toDouble( param[4] ) ,toDouble( param[5] ) };
						trns.concatenate( new AffineTransform( matrix ) );
					}else if ( param.length == 2 ){
						trns.scale( toDouble( param[0] ) , toDouble( param[1] ) );
					}
				}else if ( lang == "skewX" ){
					if ( param.length == 1 ){
						// The skew angle becomes the shear factor tan(angle); for example, 45
						// degrees gives a shear of 1.
						trns.shear(Math.tan( toDouble( param[0] ) * MathUtil.DEG_TO_RAD ), 0 );
					}
				}else if ( lang == "skewY" ){
					if ( param.length == 1 ){
						trns.shear( 0,Math.tan( toDouble( param[0] ) * MathUtil.DEG_TO_RAD ));
					}
				}
			}catch(Exception e ){
				e.printStackTrace();
			}
		}
		return trns;	
	}
	
	/**
	 * Declarations are split on ';' and then on ':'. A declaration without exactly one ':' adds a
	 * message and stops. A value containing a comma gives more than one part and is skipped.
	 * Properties not listed leave their Style field unchanged.
	 */
	public static void parseStyle( Style style , String str , SvgContext context ){
		if ( str == null )return;
		
		String[] modifiers = str.split(";");
		for ( int i = 0 ; i < modifiers.length ; i++ ){
			try{
				String[] langParam = modifiers[i].split(":");
				if ( langParam.length != 2 ){
					context.addMessage( MeshDrawer.get("DESI-0162") + str );
					return;
				}
				String lang = langParam[0].trim().intern();
				String[] param = langParam[1].trim().split(",");
	
				if ( lang == "fill" ){
					if ( param.length == 1 ){
						style.fill = parseFill( param[0] , context );
					}
				}else if ( lang == "stroke" ){
					if ( param.length == 1 ){
						style.stroke = parseStroke( param[0] , context );
					}
				}else if ( lang == "stroke-width" ){
					if ( param.length == 1 ){
						// A value with units, such as "2px", fails to parse; the exception is
						// caught and strokeWidth keeps its old value.
						style.strokeWidth = (float)Double.parseDouble( param[0] );
					}
				}else if ( lang == "stop-color" ){
					if ( param.length == 1 ){
						style.stopColor = parsePaint( param[0] , context );
					}					
				}
			}catch(Exception e ){
				e.printStackTrace();
			}
		}			
	}
	private static double toDouble( String txt ){
		return Double.parseDouble( txt );
	}
	
	/**
	 * A missing fill defaults to opaque black, while a missing stroke means no stroke.
	 */
	public static ColorSource parseFill( String str , SvgContext context ) {
		if ( str == null ){
			return new ConstantColorSource( 0xff000000 );
		}else{
			return parsePaint( str, context );
		}
	}

	
	public static ColorSource parseStroke( String str , SvgContext context ) {
		if ( str == null ){
			return null;
		}else{
			return parsePaint( str, context );
		}
	}
	
	/**
	 * Null, empty or "none" means no paint. After '#', l counts the digits: 8 are used as given, 6
	 * are given full alpha, and 3 have each digit doubled. Example: "#f80" gives v = 3968, r = 15,
	 * g = 3968/16%16 = 8, b = 0, so the result is 0xffff8800. Other lengths, or digits that fail
	 * to parse, fall through to the named-color lookup below.
	 */
	public static ColorSource parsePaint( String str , SvgContext context ){
		if ( str == null || str.length() == 0 || "none".equals(str) )return null;			
		
		if ( str.startsWith("#") ){
			int l = str.length()-1;
			String val = str.substring( 1 );
			try{
				// 8桁はintの範囲を超えることがあるためlongで解析する
				int v = ( l == 8 ) ? (int)Long.parseLong( val ,16) : Integer.parseInt( val ,16);
				if ( l == 8 ){
					return new ConstantColorSource( v );
				}else if ( l == 6 ){
					return new ConstantColorSource( 0xff000000 | v );
				}else if ( l == 3 ){
					int r = v/256;	
					int g = v/16%16;	
					int b = v%16;	
					return new ConstantColorSource( 0xff000000 | ( (r<<4) + r)<<16 | ((g<<4) + g)<<8 | (b<<4) + b );
				}
			}catch(Exception e){
				e.printStackTrace();
				context.addMessage( MeshDrawer.get("DESI-0163") + str );
			}
		}else if ( str.startsWith("url(")){
			// The text between "url(" and the last character is taken as the reference. Only a
			// target already registered in the context that is a ColorSource is returned; anything
			// else falls through.
			String buffer = str.trim();
			String url = buffer.substring( 4,buffer.length()-1).trim();
			if ( url.startsWith("#") ) {
				Reference target =  context.getReference( url.substring(1) );
				if ( target instanceof ColorSource ){
					return (ColorSource)target;
				}
			}else{
				System.err.printf("SVG : Not supported parameter %s\t\t\t\t\t@@SVGColor\n", str );
			}	
		}

	
	
		// 基本色
		String h = str.toLowerCase();
		Integer color = NamedColors.colors.get( h );
		if( color != null ){
			return new ConstantColorSource( color );
		}
		context.addMessage( "Not supported color type  : " + str );
		return new ConstantColorSource( 0xffff0000 );
	}
	
	
	/**
	 * Returns data.length when only separators remain, which the caller uses to stop.
	 */
	static int skipSeparators( char[] data,int nextIndex) {
		while ( nextIndex < data.length && " \t,\n".indexOf( data[nextIndex] ) >= 0){
			nextIndex++;
		}
		return nextIndex;
	}
	
	/**
	 * Returns a mixed list: a Double for each number and a one-character String for every other
	 * non-separator character. Example: "M10,20L-5 .5" gives ["M", 10.0, 20.0, "L", -5.0, 0.5]. A
	 * lone sign or '.' makes Double.parseDouble throw, and that exception reaches the caller.
	 */
	public static ArrayList<Object> parsePathData( String str ){
		ArrayList<Object> result = new ArrayList<Object>();
		char[] data = str.toCharArray();
		
		int l = data.length;
		for ( int i = 0 ; i < l ; i++ ){
			i = skipSeparators( data, i );
			if ( i >= l )break;
			char next = data[i];

			// A number ends at any character other than a digit, its first '.' or 'e'; the character after
			// 'e' is skipped, which allows a sign there. A second '-' starts the next number, so
			// "1-2" gives 1 and -2.
			if ( '0' <= next && next <= '9' || next == '-' || next == '+' || next == '.' ){
				int j;
				boolean dot = next == '.';
				for ( j = i + 1 ; j < l ; ++j) {
					char c = data[j];
					if ('0' <= c && c <= '9') {
						continue;
					}else if (c == '.' && !dot) {
						dot = true;
						continue;
					}else if (c == 'e') {
						// Marking dot here stops a '.' from being accepted inside the exponent.
						dot = true;
						++j;
						continue;
					}
					break;
				}
				String value = new String( data , i , j-i );
				result.add( Double.parseDouble( value ) );
				// Set to one before the end of the number, because the loop's i++ then lands on j.
				i=j-1;
			}else{
				result.add(""+next);
			}
		}
		return result;
	}
}
