/*
 * Collects, in depth-first pre-order, every descendant element an ElementFilter accepts; the
 * public overloads narrow a document or element to a child list that feeds one private recursive
 * walk appending matches to a shared result list.
 */
package ch.pelvovia.util.xml;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;

public class XmlUtils {

	public List<Element> findElements(Document document, ElementFilter filter) {
		return findElements(document.getRootElement(), filter);
	}
	
	/**
	 * Only descendants are tested, never the given element itself.
	 */
	public List<Element> findElements(Element element, ElementFilter filter) {
		return findElements(element.getChildren(), filter);
	}
	
	public List<Element> findElements(List<Element> elements, ElementFilter filter) {
		List<Element> foundElements = new ArrayList<Element>();
		findElements(elements, foundElements, filter);
		return foundElements;
	}
	
	private void findElements(List<Element> elements, List<Element> foundElements, ElementFilter filter) {
		for (Element element : elements) {
			if (filter.accept(element)) {
				foundElements.add(element);
			}
			findElements(element.getChildren(), foundElements, filter);
		}
	}
	
}
