/*
 * Parses XHTML strings into JDOM documents with external DTD and entity loading turned off, then
 * rewrites them or inspects them. parseWithDescendingHeaderValues strips the doctype and sdfield
 * tags, parses the result, and removes formatting markup in a fixed order. When a style map is
 * given, it then renames each h1–h6 and p element to its mapped name before writing the result to
 * the stream. getImportedDocumentFontStyles collects the same kinds of elements, keeps one per
 * font size, and returns them largest first; FontElement.getMatchingName supplies the keys that
 * link the two passes. The fontElements list is instance state that each rewrite resets, so
 * concurrent calls on one instance would share it.
 */
package ch.pelvovia.parser;

import ch.pelvovia.PelvoviaException;
import ch.pelvovia.util.xml.ElementFilter;
import ch.pelvovia.util.xml.XmlUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

public class XhtmlParsing {
	private static final int HEADING_COUNT = 6;


	/**
	 * Filled by findFontTags and cleared at the start of each rewrite that has styles to apply.
	 */
	private List<FontElement> fontElements = new ArrayList<FontElement>();

	/**
	 * Holds "h1" to "h6" and "p". isSuitableElement matches these case-sensitively, so "H1" or "P"
	 * are not picked up.
	 */
	private List < String > tagsForMatchingList = createMatchingTagList();

    private XmlUtils xmlUtils = new XmlUtils();

    private static Log mLogger = LogFactory.getFactory().getInstance(XhtmlParsing.class);


	private List < String > createMatchingTagList() {
		List < String > matchingTags = new ArrayList < String > ();
		for (int i=1; i<=HEADING_COUNT; i++)
		{
			StringBuffer sb = new StringBuffer();
			sb.append("h").append(String.valueOf(i));
			matchingTags.add(sb.toString());
		}

		matchingTags.add("p");
		return matchingTags;
	}

	public XhtmlParsing() {


	}

	/**
	 * An empty style map still runs every cleanup step and writes the document out, but it skips
	 * renaming.
	 */
	@SuppressWarnings("unchecked")
    public void parseWithDescendingHeaderValues(String inputXhtml, OutputStream outputStream, Map < String, String > matchedStyles) throws JDOMException, IOException{
		mLogger.debug(String.format("Input XHTML for replacing font styles: %s", inputXhtml));

		// This removes any existing doctype, so the parse always sees the Strict doctype that
		// buildDocumentObject prepends.
		inputXhtml = cleanup(inputXhtml);

		Document document = buildDocumentObject(inputXhtml);

		if (document != null)
		{
		    deleteStyleElements(document);

		    removeLangSpanElements(document);

		    removeParagraphsWithinListItems(document);

		    // Font tags are unwrapped before matching, which leaves their content directly inside
		    // the heading and paragraph elements that get renamed later.
		    removeFontElements(document);

		    removeFontSizeStyleAttributes(document);

		    removeZeroWidthTableCells(document);

		    if (matchedStyles.size()>0)
		    {
		        fontElements.clear();
		        findFontTags(document.getRootElement());
		        mLogger.debug(String.format("Found %s font elements: %s", fontElements.size(), fontElements));

		        processFontTags(fontElements, matchedStyles);
		    }

		    saveXHTMLtoStream(document, outputStream);
        }

	}

	private void deleteStyleElements(Document document)
    {
        List<Element> elements = getStyleElements(document);
        mLogger.debug(String.format("Found %s style elements: %s", elements.size(), elements));

        for (Element element : elements)
        {
            // Deletes the element together with all its content, unlike removeElement, which keeps
            // the content.
            element.getParent().removeContent(element);
        }
    }

	List<Element> getStyleElements(Document document) {
        return xmlUtils.findElements(document, new ElementFilter()
	    {
            @Override
            public boolean accept(Element element)
            {
                return element.getName().equals("style");
            }
	    });
    }

    private void removeLangSpanElements(Document doc)
	{
		// The search starts below the root, so the root itself is never matched. Only spans whose
		// sole attribute is lang are unwrapped, inner ones first, as in removeFontElements.
		List < Element > spanElements = findAllLangSpanElements(doc.getRootElement().getChildren());
		mLogger.debug(String.format("Found %s span elements: %s", spanElements.size(), spanElements));
		Collections.reverse(spanElements);
		removeElements(spanElements);
	}

	private List < Element > findAllLangSpanElements(List < Element > elements)
	{
		List < Element > spanElements = new ArrayList < Element > ();

		findAllLangSpanElements(elements, spanElements);

		return spanElements;
	}

	private void findAllLangSpanElements(List < Element > elements, List < Element > foundElements)
	{
		for (Element e : elements)
		{
			// A span qualifies only when lang is its single attribute, so a span with lang and
			// class stays. The recursion still descends into matched spans, so nested ones are
			// found too.
			if (e.getName().equalsIgnoreCase("span") && e.getAttributes().size() == 1 && e.getAttribute("lang") != null)
			{
				foundElements.add(e);
			}

			findAllLangSpanElements(e.getChildren(), foundElements);
		}
	}

	@SuppressWarnings("unchecked")
    private void removeParagraphsWithinListItems(Document doc)
	{
	    List<Element> elements = xmlUtils.findElements(doc, new ElementFilter()
	    {
            @Override
            public boolean accept(Element element)
            {
                // The p is unwrapped rather than deleted, so its text stays inside the li.
                return element.getParentElement().getName().equalsIgnoreCase("li") && element.getName().equalsIgnoreCase("p");
            }
	    });

	    removeElements(elements);
    }

	private void removeFontElements(Document document)
	{
	    List<Element> fontElements = getFontElements(document);

	    // Later-found elements are handled first. removeElement puts clones of the children in
	    // place of the element, so a listed element nested inside one that was already unwrapped
	    // would no longer be attached to the document.
	    Collections.reverse(fontElements);
        removeElements(fontElements);
	}

	@SuppressWarnings("unchecked")
    private List<Element> getFontElements(Document document)
    {
        return xmlUtils.findElements(document, new ElementFilter()
        {
            @Override
            public boolean accept(Element element)
            {
                return element.getName().equalsIgnoreCase("font");
            }
        });
    }

    /**
     * "font-size: 12pt" leaves nothing, so the style attribute is dropped. "font-size: 12pt;
     * color: red" keeps "color: red".
     */
    void removeFontSizeStyleAttributes(Document document)
    {
        List<Element> elements = getAllElements(document);

        for (Element element : elements)
        {
            String style = element.getAttributeValue("style");

            if (style == null)
            {
                continue;
            }

            if (style.contains("font-size"))
            {
                // A declaration written with a space before the colon passes the contains check
                // but does not match the pattern, so it is written back unchanged.
                style = removeStyleAttribute(style, "font-size");

                if (style.trim().length() == 0)
                {
                    element.removeAttribute("style");
                }
                else {
                    element.setAttribute("style", style);
                }
            }
        }
    }

    /**
     * The value runs to the next semicolon or whitespace. "font-size: 12pt; color: red" and
     * "font-size:12pt;color:red" give "color: red" and "color:red".
     */
    String removeStyleAttribute(String style, String attributeName)
    {
        return style.replaceAll(String.format("%s:\\s*[^;\\s]+\\s*(;\\s*)?", attributeName), "").trim();
    }

    private void removeZeroWidthTableCells(Document document)
    {
        List<Element> elements = xmlUtils.findElements(document, new ElementFilter()
        {
            @Override
            public boolean accept(Element element)
            {
                // Only the exact value "0" counts, so "0px" or "0%" cells stay. Matching cells are
                // unwrapped, which moves their content up into the row.
                return element.getName().equals("td") && "0".equals(element.getAttributeValue("width"));
            }
        });

        removeElements(elements);

    }

    @SuppressWarnings("unchecked")
    List<Element> getAllElements(Document document)
    {
        return xmlUtils.findElements(document, new ElementFilter()
        {
            @Override
            public boolean accept(Element element)
            {
                return true;
            }
        });
    }

    private void removeElements(List<Element> elements) {
        for (Element e : elements)
		{
		    removeElement(e);
		}
    }

    // Replaces the element by its own content at the same position
    public static void removeElement(Element element)
    {
        Element parent = element.getParentElement();
        // The index is read before removal so the content lands where the element was.
        int index = parent.indexOf(element);
        parent.removeContent(element);
        // Copies of the children are inserted, and the originals stay with the detached element.
        parent.addContent(index, element.cloneContent());
    }

    /**
     * Runs no cleanup, so sdfield tags stay and an existing doctype is kept by
     * addDocTypeDeclaration.
     */
    public List<FontElement> getImportedDocumentFontStyles(String inputXhtml) throws JDOMException, IOException {

    	mLogger.debug("Trying to build Document from XHTML: \n" + inputXhtml);
    	Document doc = buildDocumentObject(inputXhtml);

    	if (doc != null)
    	{
    		List < FontElement > fontElements = getTagsForMatching(doc.getRootElement());
    		mLogger.debug(String.format("Tags to be matched: %s", fontElements));
    		// HashSet uses FontElement.equals, so for each font-size string the first element in
    		// document order survives and later ones are dropped.
    		removeDuplicates(fontElements);
    		// Largest first. h1 (24) comes before h2 (18). h4 and p both have 12 points, and h4
    		// comes first because its digit 4 is higher than p's -1.
    		sortAndReverseList(fontElements);
    		return fontElements;
    	}
    	else {
    		return null;
    	}
    }

    private void removeDuplicates(List<FontElement> fontElements)
    {
    	Set < FontElement > fontSet = new HashSet < FontElement >(fontElements);
    	fontElements.clear();
    	fontElements.addAll(fontSet);
    }

	/**
	 * Example: an element with matching name "h2" and a map of {"h2": "h1"} is renamed to "H1".
	 * Without an entry, the element keeps its own name in upper case.
	 */
	private void processFontTags(List < FontElement > list, Map < String, String > matchedStyles) {

		sortAndReverseList(list);

		for (FontElement fontElement: list)
		{
			String matchingName = fontElement.getMatchingName();
			mLogger.debug("matching name: " + matchingName);

			String matchedStyle = matchedStyles.get(String.valueOf(matchingName));
			mLogger.debug("matched style: " + matchedStyle);
			if (matchedStyle == null)
			{
				mLogger.warn("No matching style for " + matchingName);
				matchedStyle = matchingName;
			}

			String headerTag = matchedStyle.toUpperCase();
			mLogger.debug(String.format("CREATED <H> : %s", headerTag));

			fontElement.getFontTag().setName(headerTag);
			// Every attribute except align is removed, including any remaining style. The align
			// value then becomes the only style.
			removeElementAttributes(fontElement.getFontTag());
			convertAlignAttributesToStyle(fontElement.getFontTag());

			// isHeading reads the new upper-case name. A heading with no direct text takes the
			// concatenated text of its descendants, and setText replaces all of its content, which
			// drops the child elements.
			if (fontElement.isHeading() && fontElement.getFontText().equals(""))
			{
			    String text = fontElement.extractTextFromAllChildren();
			    fontElement.getFontTag().setText(text);
			}
		}
	}

    private void sortAndReverseList(List<FontElement> list)
    {
        Collections.sort(list);
		Collections.reverse(list);
    }

	private void removeElementAttributes(Element element)
    {
    	@SuppressWarnings("unchecked") List<Attribute> attributes = element.getAttributes();

        // Iterates over a copy because removeAttribute changes the live attribute list.
        for (Attribute attribute : new ArrayList<Attribute>(attributes))
        {
            if (attribute.getName().equals("align"))
            {
            	continue;
            }
            element.removeAttribute(attribute);
        }
    }

    private void convertAlignAttributesToStyle(Element element) {
		if (element.getAttribute("align") != null)
        {
			// align="center" becomes style="text-align: center;".
			element.setAttribute("style", String.format("text-align: %s;", element.getAttributeValue("align")));
			element.removeAttribute("align");
        }
	}

    /**
     * Pre-order walk that also collects matches nested inside other matches, appending to the
     * instance list, which the caller clears first.
     */
    @SuppressWarnings("unchecked")
	private void findFontTags(Element element){

		if (isSuitableElement(element))
		{
			fontElements.add(new FontElement(element));
		}

		List < Element > children = element.getChildren();

    	for (Iterator < Element > it = children.iterator(); it.hasNext();){
    	    Element e = it.next();

    		findFontTags(e);
    	}
    }


    /**
     * Pre-order and including nested matches. An element is kept only when its aggregated text is
     * not empty, and a new FontElement is stored for it.
     */
    private List < FontElement > getTagsForMatching(Element element) {
		List < FontElement > globalList = new ArrayList < FontElement > ();

		if (isSuitableElement(element)) {
			mLogger.debug("Found suitable element for matching with pelvovia styles");
			mLogger.debug("Element name is: " + element.getName());

			FontElement fontElement = new FontElement(element);

			String extractedText = fontElement.extractTextFromAllChildren();
			mLogger.debug("Extracted text from matching element: " + extractedText);
			if (!extractedText.equals("")) {
				mLogger.debug("Adding matching element to list. " + element.getName());
				globalList.add(new FontElement(element));
			}
		}

		for (Element childElement: (List<Element>) element.getChildren())
		{
			globalList.addAll(getTagsForMatching(childElement));
		}

		return globalList;
	}

    private boolean isSuitableElement(Element element) {
		return tagsForMatchingList.contains(element.getName());
	}

	public static Document buildDocumentObject(String inputXhtml) {
    	// The false argument builds a non-validating parser.
    	SAXBuilder sax = new SAXBuilder(false);
 
    	disabeExternalDtdLoading(sax);

    	try
    	{
    		// A doctype is prepended when it is missing. Any parse error comes back as
    		// IllegalArgumentException carrying the whole input.
    		Document doc = sax.build(new StringReader(addDocTypeDeclaration(inputXhtml)));
    		mLogger.debug("Built document: " + doc);
    		return doc;
    	}
    	catch (Exception e) {
    	    throw new IllegalArgumentException("Failed to build document: " + inputXhtml, e);
    	}
    }

    // Neither the external DTD nor external entities are loaded
    private static void disabeExternalDtdLoading(SAXBuilder sax)
    {
        sax.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        sax.setFeature("http://xml.org/sax/features/external-general-entities", false);
        sax.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    }

	private static String addDocTypeDeclaration(String html)
	{
		// Any case-sensitive occurrence of "<!DOCTYPE" in the text counts, even one that is not at
		// the start.
		if ( html.contains("<!DOCTYPE"))
		{
			return html;
		}
		else {
			// The doctype is joined to the content with the platform line separator.
			return "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\">" + System.getProperty("line.separator") + html;
		}
	}

	public static void saveXHTMLtoStream(Document document, OutputStream outputStream) {

		XMLOutputter out = new XMLOutputter();
		try {
			// The stream is not closed here, so the caller keeps ownership of it.
			out.output(document, outputStream);

		} catch (IOException e) {
			mLogger.error("Failed to write " + document, e);
			throw new PelvoviaException("Failed to write " + document, e);
		}
	}

	public static String saveXmlDocumentToString(Document document) {

		XMLOutputter out = new XMLOutputter();
		try {
		    Writer writer = new StringWriter();
		    // Same output as saveXHTMLtoStream, but collected in memory as a string.
		    out.output(document, writer);
			return writer.toString();
		} catch (IOException e) {
			mLogger.error("Failed to write " + document, e);
			throw new PelvoviaException("Failed to write " + document, e);
		}
	}

	public static String cleanup(String xhtml)
    {
        return removeOpenOfficeProprietaryTags(removeDocTypeDeclaration(xhtml));
    }

    public static String removeDocTypeDeclaration(String xhtml)
    {
        // Case-sensitive, and it ends at the first ">" after "<!DOCTYPE".
        return xhtml.replaceAll("<\\!DOCTYPE.*?>", "").trim();
    }

    public static String removeXmlDeclaration(String xhtml)
    {
        // cleanup does not call this, so an XML declaration survives cleanup.
        return xhtml.replaceAll("<\\?xml.*?>", "").trim();
    }

    private static String removeOpenOfficeProprietaryTags(String xhtml){

        // Removes only the tags themselves and keeps the text between them. Only all-lower-case
        // and all-upper-case spellings are matched.
        return xhtml.replaceAll("<sdfield.*?>", "")
                .replaceAll("</sdfield>", "")
                .replaceAll("<SDFIELD.*?>", "")
                .replaceAll("</SDFIELD>", "");
    }


}
