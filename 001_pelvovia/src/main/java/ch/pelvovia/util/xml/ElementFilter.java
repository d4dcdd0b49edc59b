/*
 * Callback that decides whether an XML element is kept during a search.
 */
package ch.pelvovia.util.xml;

import org.jdom.Element;

public interface ElementFilter {

	public boolean accept(Element element);
	
}
