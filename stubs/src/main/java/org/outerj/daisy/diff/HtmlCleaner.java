// Stand-in for DaisyDiff's HtmlCleaner: HTML tag soup parsed to SAX events.
package org.outerj.daisy.diff;

import java.io.IOException;

import org.htmlunit.cyberneko.parsers.SAXParser;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Parses HTML as it comes and hands it on as SAX events.
 */
public class HtmlCleaner
{
    /**
     * Parses the HTML with NekoHTML, which balances the tags and adds html and body where they
     * are missing, and feeds it to the consumer with lower-case element names.
     */
    public void cleanAndParse(InputSource is, ContentHandler consumer)
        throws IOException, SAXException
    {
        SAXParser parser = new SAXParser();
        parser.setProperty("http://cyberneko.org/html/properties/names/elems", "lower");
        parser.setContentHandler(consumer);
        parser.parse(is);
    }
}
