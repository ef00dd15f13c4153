/*
 * Checks a .dfw XML document against its stored MD5. The tree's attribute values and text are
 * joined into one string with newlines turned into CRLF, written to a temporary file, and that
 * file's MD5 is compared with the given value, ignoring case. treeWalk and addNodeText build the
 * string and use the static list l so each node's text is added once. testMD5 clears l after each
 * check.
 */
package it.smart.hhr.upfirmware;

import it.smart.swing.updater.MD5Util;
import it.smart.util.FileUtil;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Category;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

public class XMLMD5 {

  static Category log = Category.getInstance ( XMLMD5.class.getName () );

  public static boolean testMD5 ( Document document,String md5 ) throws Exception {
			StringBuffer sb = new StringBuffer ( 20000 );
			treeWalk ( document,sb );
			char []d0a = new char[1];
			d0a [0] = '\n';
			String newline = new String ( d0a );
			char []dda = new char[2];
			dda [0] = '\r';
			dda [1] = '\n';
			String crlf = new String ( dda );
			// Each \n becomes \r\n, so "a\nb" is hashed as "a\r\nb".
			String text = StringUtils.replace ( sb.toString (), newline, crlf );
			File out = FileUtil.tmpFile ( "md5.txt" );
			FileUtil.writeEntireFile ( out,text );
			String calculated = MD5Util.MD5File ( out );
			// Resets the shared list so the next check starts with no node marked.
			l = new ArrayList ();
			log.debug ( "md5 nel file dfw: " + md5 );
			log.debug ( "md5 calcolato   : " + calculated );
			return calculated.equalsIgnoreCase ( md5 );
  }

  public static void main ( String []args ) throws Exception {
    String xml = "C:\\temp\\aladdin\\md5\\easy_usb.dfw";
				// Looks the path up on the class path first and falls back to the file system.
				ClassLoader loader =  Thread.currentThread ().getContextClassLoader ();
				URL url = loader.getResource ( xml );
				if ( url == null ) {
					url = new File ( xml ).toURI ().toURL ();
      }
      SAXReader reader = new SAXReader ();
			Document document = reader.read ( url );
      String md5Ok = "E4DA790B088EEA356F1ED27ACCF7034A";
      boolean ok = testMD5 ( document,md5Ok );
			System.out.println ( "md5 test: " + ok );
  }

	// nodes already added to the checksum text
	public static List l = new ArrayList ();

	/**
	 * Starts at the root with addText true, so text nodes directly under the root are included.
	 */
	public static void treeWalk ( Document document,StringBuffer sb ) {
		treeWalk ( document.getRootElement (),sb,true );
	}

	/**
	 * Skips nodes already in l and records the rest. An element named md5 adds no text; any other
	 * node adds its trimmed text.
	 */
	public static void addNodeText ( Node node,StringBuffer sb ) {
			if ( l.contains ( node ) ) return ;
			l.add ( node );
			String name = node.getName ();
			if ( "md5".equals ( name ) ){
				// the md5 element is not part of the checksum text
			} else if ( "hex".equals ( name ) ){
				String text = node.getText ();
				sb.append ( text.trim () );
			} else {
				String text = node.getText ();
				sb.append ( text.trim () );
			}
	}

	/**
	 * For each child element, its trimmed attribute values go first, then its own text, then its
	 * children with addText false. Text nodes below the root are therefore taken only through
	 * their parent's getText. For example, <a x=" 1 ">hi<b>yo</b></a> under the root adds "1",
	 * "hi", then "yo".
	 */
	public static void treeWalk ( Element element,StringBuffer sb,boolean addText ) {
		int size = element.nodeCount ();
		for ( int i = 0,size1 = size;i < size1;i++ ){
			Node node = element.node ( i );
			if ( node instanceof Element ){
				Iterator attrIt = ( ( Element ) node ).attributeIterator ();
				while ( attrIt.hasNext () ){
					// Qui metto attributi in StringBiffer
					Attribute attribute = ( Attribute ) attrIt.next ();
					sb.append ( attribute.getValue ().trim () );
				}
				addNodeText (node,sb );
				treeWalk ( ( Element ) node,sb,false );
			} else {
				if ( addText )
					addNodeText (node,sb);
			}
		}
	}
}
