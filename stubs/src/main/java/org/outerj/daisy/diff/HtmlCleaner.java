// Stand-in for DaisyDiff's HtmlCleaner: HTML tag soup parsed to SAX events.
package org.outerj.daisy.diff;

import java.io.IOException;

import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Parses HTML as it comes and hands it on as SAX events.
 */
public class HtmlCleaner
{
    /**
     * Parses the HTML and feeds it to the consumer.
     */
    public void cleanAndParse(InputSource is, ContentHandler consumer)
        throws IOException, SAXException
    {
        throw new UnsupportedOperationException("J17 compare versions");
    }
}
