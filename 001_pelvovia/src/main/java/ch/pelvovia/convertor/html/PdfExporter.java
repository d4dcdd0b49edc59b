/*
 * Builds an HTML page from the document's title and rendered content and parses it leniently into
 * a DOM. An identity transform does the parsing into the DOM, and Flying Saucer's ITextRenderer
 * then lays the DOM out and writes it as PDF. Any failure along the way is rethrown as an
 * XWikiException that names the document.
 */
package ch.pelvovia.convertor.html;

import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.XWikiException;
import com.xpn.xwiki.doc.XWikiDocument;

import java.io.OutputStream;
import java.io.StringReader;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.sax.SAXSource;

import org.apache.commons.io.output.CloseShieldOutputStream;
import org.apache.commons.lang.StringEscapeUtils;
import org.htmlunit.cyberneko.parsers.SAXParser;
import org.w3c.dom.Document;
import org.xhtmlrenderer.pdf.ITextRenderer;
import org.xml.sax.InputSource;

/**
 * Exports a document as PDF.
 */
public class PdfExporter {

  /**
   * Writes the document as PDF (type 0) to out and leaves out open.
   */
  public void export(XWikiDocument doc, OutputStream out, int type, XWikiContext context)
      throws XWikiException {
    try {
      // The title is escaped once and reused in both the title and h1 elements, so characters such
      // as < or & in it cannot break the markup.
      String title = StringEscapeUtils.escapeXml(doc.getTitle());
      String html = "<html><head><title>" + title + "</title></head><body><h1>" + title
          + "</h1>" + context.getWiki().getRenderingEngine().renderText(doc.getContent(), doc,
              context) + "</body></html>";
      // the rendered content may be tag soup: it is parsed leniently into a well-formed DOM
      SAXParser htmlParser = new SAXParser();
      // CyberNeko upper-cases element names by default, while the renderer matches lower-case
      // XHTML names.
      htmlParser.setProperty("http://cyberneko.org/html/properties/names/elems", "lower");
      DOMResult dom = new DOMResult();
      // The identity transformer replays the parser's SAX events into the DOMResult.
      TransformerFactory.newInstance().newTransformer().transform(new SAXSource(htmlParser,
          new InputSource(new StringReader(html))), dom);
      ITextRenderer renderer = new ITextRenderer();
      renderer.setDocument((Document) dom.getNode(), null);
      // Layout has to run before createPDF, which writes the laid-out pages.
      renderer.layout();
      // The shield keeps the caller's stream open even if the renderer closes the stream it writes
      // to.
      renderer.createPDF(CloseShieldOutputStream.wrap(out));
    } catch (Exception exp) {
      throw new XWikiException(0, 0, "Failed to export [" + doc.getFullName() + "] as PDF.",
          exp);
    }
  }

}
